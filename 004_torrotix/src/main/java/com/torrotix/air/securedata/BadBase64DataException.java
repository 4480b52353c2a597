package com.torrotix.air.securedata;

import java.security.GeneralSecurityException;

/**
 * Text that should hold Base64 data does not.
 */
public class BadBase64DataException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public BadBase64DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
