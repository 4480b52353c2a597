/*
 * Reports an unreadable journal record as an IOException, so existing I/O error handling also
 * catches it.
 */
package com.torrotix.ds.repl.journal;

import java.io.IOException;

/**
 * A journal record that cannot be read.
 */
public class ParseException extends IOException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
