/*
 * Unchecked exception carrying a message and an optional cause, with nothing added beyond
 * RuntimeException.
 */
package com.torrotix.ds.web.util;

public class TextareaWrappedException extends RuntimeException {

    private static final long serialVersionUID = -226625606387376380L;
    
    public TextareaWrappedException(String msg) {
        super(msg);
    }
    
    public TextareaWrappedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
