package com.torrotix.license;

/**
 * A signed licence file that is malformed or whose signature does not verify.
 */
public class LicenseValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseValidationException(String message) {
        super(message);
    }
}
