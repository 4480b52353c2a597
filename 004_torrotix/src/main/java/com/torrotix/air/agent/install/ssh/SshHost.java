/*
 * An immutable host name and port pair that can serve as a map key and prints as name:port.
 */
package com.torrotix.air.agent.install.ssh;

/**
 * A host to reach over SSH. Two hosts are equal when name and port are.
 */
public class SshHost {

    private final String hostname;
    private final int port;

    public SshHost(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SshHost)) {
            return false;
        }
        SshHost other = (SshHost) obj;
        // Two null names count as equal.
        return port == other.port && (hostname == null ? other.hostname == null : hostname.equals(other.hostname));
    }

    @Override
    public int hashCode() {
        // Consistent with equals; for example, host "a" with port 22 gives 31*97+22 = 3029, and a
        // null name contributes 0.
        return 31 * (hostname == null ? 0 : hostname.hashCode()) + port;
    }

    @Override
    public String toString() {
        return hostname + ":" + port;
    }
}
