/*
 * Holds timeout constants for HTTP and WebSocket connections, all expressed in milliseconds.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

public final class TimeOuts {

    /**
     * Milliseconds per second, so for example 60 * S is 60000 ms.
     */
    private static final int S = 1000;

    public static final long HTTP_KEEP_ALIVE        = 60 * S;
    public static final long HTTP_FIRST_REQUEST     = 15 * S;
    public static final long WS_AGENT_READ_IDLE     = 90 * S;
    public static final long WS_AGENT_WRITE_IDLE    = 30 * S;
    public static final long WS_SERVER_READ_IDLE    = 30    * S;
    public static final long WS_SERVER_WRITE_IDLE   = 10   * S;
    public static final long LONG_WRITE             = 30 * S;
    public static final long LOG_UPLOAD_READ        = 30 * S;

    private TimeOuts() {
    }
}
