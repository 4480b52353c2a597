/*
 * Security exception that hands its message, optional cause and argument array straight to
 * TranslatableException and is marked with the SecurityException interface.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;

public class AirSecurityException extends TranslatableException 
    implements SecurityException {

    // Constants ----------------------------------------------------------------------------------

    private static final long serialVersionUID = 8533327167249241490L;


    // Initialization -----------------------------------------------------------------------------

    public AirSecurityException(String message) {
        // An empty array stands for no arguments to the message.
        super(message, new Object[0]);
    }
    
    /**
     * A call with a message and a Throwable resolves here rather than to the (String, Object...)
     * form, so the Throwable becomes the cause, not a message argument.
     */
    public AirSecurityException(String message, Throwable cause) {
        super(message, cause, new Object[0]);
    }

    public AirSecurityException(String message, Object... arguments) {
        super(message, arguments);
    }
    
    public AirSecurityException(String message, Throwable cause, Object... arguments) {
        super(message, cause, arguments);
    }
}
