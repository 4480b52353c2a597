package com.torrotix.security.rest;

/**
 * Constants shared by the REST parameter classes and resources.
 */
public interface RestConstants {
    
    /** HTTP header indicating error message */
    String HEADER_ERROR_MESSAGE = "Error-Message";

}
