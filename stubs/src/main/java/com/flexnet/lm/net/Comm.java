/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.lm.net;

import com.flexnet.lm.FlxException;

/**
 * Sends capability requests to a licence server. No server can be reached: getHttpInstance always
 * fails.
 */
public abstract class Comm {

    protected Comm() {
    }

    public static Comm getHttpInstance(String uri) throws FlxException {
        throw new FlxException("No licence server is reachable at " + uri);
    }

    public abstract byte[] sendBinaryMessage(byte[] request) throws FlxException;
}
