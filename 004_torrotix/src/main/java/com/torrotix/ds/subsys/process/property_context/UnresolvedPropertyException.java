/*
 * Unchecked exception, built with or without a message, so callers need not declare it.
 */
package com.torrotix.ds.subsys.process.property_context;

public class UnresolvedPropertyException extends RuntimeException {
    
    private static final long serialVersionUID = -2130051773440294694L;

    public UnresolvedPropertyException() {
        super();
    }
    
    public UnresolvedPropertyException(String message) {
        super(message);
    }
}
