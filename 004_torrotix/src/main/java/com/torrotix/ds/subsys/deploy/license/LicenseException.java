/*
 * Defines a license error type whose constructors pass a message, optional cause and format
 * arguments unchanged to TranslatableException.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.air.i18n.TranslatableException;

public class LicenseException extends TranslatableException {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message, Object ...arguments) {
        super(message, arguments);
    }

    /**
     * Also records the underlying cause.
     */
    public LicenseException(String message, Throwable cause, Object ...arguments) {
        super(message, cause, arguments);
    }
}
