package com.torrotix.security;

/**
 * A general security runtime exception.
 */
public class SecurityRuntimeException extends RuntimeException {
    /**
     * A fixed serial version keeps serialized instances readable while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Create an exception with the given cause
     * @param e the underlying cause
     */
    public SecurityRuntimeException(Throwable e) {
        super(e);
    }
    
    /**
     * Creates a runtime exception with the given message and cause
     * @param message the exception message
     * @param cause the underlying cause
     */
    public SecurityRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
