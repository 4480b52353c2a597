/*
 * License error that passes its message, optional cause and message arguments straight to
 * TranslatableException.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.air.i18n.TranslatableException;

public class UCDLicenseException extends TranslatableException {
    /**
     * Fixed serial version for this serializable exception type.
     */
    private static final long serialVersionUID = 1L;

    public UCDLicenseException(String message, Object... args) {
        super(message, args);
    }

    public UCDLicenseException(String message, Throwable cause, Object... args) {
        super(message, cause, args);
    }
}
