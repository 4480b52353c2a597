package com.torrotix.air.devilfish.agentcomm;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Formatting helpers shared by the agent communication log lines.
 */
public final class ACLoggers {

    /**
     * Formats an address for a log line. An IP socket address gives "host:port" with the host as
     * given (no name lookup), e.g. "10.0.0.5:7919"; an IPv6 host is bracketed. Null gives "none".
     */
    public static String formatSocketAddress(SocketAddress address) {
        if (address == null) {
            return "none";
        }
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            String host = inet.getHostString();
            if (host.indexOf(':') >= 0) {
                host = "[" + host + "]";
            }
            return host + ":" + inet.getPort();
        }
        return address.toString();
    }

    private ACLoggers() {
    }
}
