/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.lm;

/**
 * A licensing operation that failed.
 */
public class FlxException extends Exception {

    private static final long serialVersionUID = 1L;

    public FlxException(String message) {
        super(message);
    }
}
