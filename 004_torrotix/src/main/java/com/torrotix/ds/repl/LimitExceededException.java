/*
 * Unchecked marker exception that carries no message or cause of its own.
 */
package com.torrotix.ds.repl;

public class LimitExceededException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
