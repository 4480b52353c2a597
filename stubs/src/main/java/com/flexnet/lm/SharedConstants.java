/*
 * Stand-in for the licence-server client library of this package, which no reachable registry
 * serves. Only the members the project calls are here. No licence server is reachable through it:
 * every licence request fails, whatever key, setting or date is given.
 */
package com.flexnet.lm;

/**
 * Constants of capability requests.
 */
public final class SharedConstants {

    private SharedConstants() {
    }

    /**
     * Units of a borrow interval.
     */
    public enum ExpirationUnits {
        SECOND
    }

    /**
     * What a capability request asks the server to do.
     */
    public enum RequestOperation {
        /** List the features the server offers without checking any out. */
        PREVIEW
    }
}
