package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

/**
 * The content of a stream does not match the digest that came with it, or the stream ended
 * before its digest.
 */
public class CorruptStreamException extends IOException {
    private static final long serialVersionUID = 1L;

    public CorruptStreamException(String message) {
        super(message);
    }
}
