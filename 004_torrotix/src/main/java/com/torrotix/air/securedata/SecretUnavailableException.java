/*
 * Checked exception, a GeneralSecurityException, that SecretContainer.getSecret throws when it
 * cannot give out a secret's bytes.
 */
package com.torrotix.air.securedata;

import java.security.GeneralSecurityException;

/**
 * A secret cannot be given out.
 */
public class SecretUnavailableException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public SecretUnavailableException(String message) {
        super(message);
    }
}
