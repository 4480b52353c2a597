/*
 * Immutable value holding a relay's self-reported host details; it reaches listeners inside a
 * RelayInfoEvent, whose toString embeds this class's toString.
 */
package com.torrotix.air.agent_topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a relay reports about itself.
 */
public class RelayInfo {

    private final String name;
    private final String version;
    private final String hostname;
    private final String hostIpAddress;
    private final int jmsPort;
    private final List<RelayNetworkInterface> networkInterfaces;

    public RelayInfo(String name, String version, String hostname, String hostIpAddress, int jmsPort,
            List<RelayNetworkInterface> networkInterfaces) {
        this.name = name;
        this.version = version;
        this.hostname = hostname;
        this.hostIpAddress = hostIpAddress;
        this.jmsPort = jmsPort;
        // Copies the given list before wrapping it, so later changes to the caller's list never
        // show here and the list the getter returns rejects changes with
        // UnsupportedOperationException; a null list throws NullPointerException from the
        // ArrayList copy.
        this.networkInterfaces = Collections.unmodifiableList(
            new ArrayList<RelayNetworkInterface>(networkInterfaces));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getHostname() {
        return hostname;
    }

    public String getHostIpAddress() {
        return hostIpAddress;
    }

    /**
     * @return the port the relay's broker takes JMS connections on, -1 if unknown
     */
    public int getJmsPort() {
        return jmsPort;
    }

    public List<RelayNetworkInterface> getNetworkInterfaces() {
        return networkInterfaces;
    }

    @Override
    public String toString() {
        return "RelayInfo{name=" + name + " version=" + version + " hostname=" + hostname + " ip="
            + hostIpAddress + " jmsPort=" + jmsPort + " interfaces=" + networkInterfaces + "}";
    }
}
