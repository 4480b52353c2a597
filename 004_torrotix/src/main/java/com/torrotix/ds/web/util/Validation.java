/*
 * Request checks that turn a null value into an HTTP 400 response by throwing
 * WebApplicationException with a plain-text message. require reports a missing field, and
 * assertResolved reports a given value that could not be resolved.
 */
package com.torrotix.ds.web.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class Validation {

    public static void require(Object value, String field) {
        if (value == null) {
            throwBadRequest("The required field \"" + field + "\" was not provided in the request.");
        }
    }
    
    public static void assertResolved(Object value, String field, Object requestedValue) {
        if (value == null) {
            throwBadRequest("The value given for \"" + field + "\" (" + requestedValue + ") could not be resolved.");
        }
    }
    
    public static void throwBadRequest(String message) {
        throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( message ).build());
    }
}
