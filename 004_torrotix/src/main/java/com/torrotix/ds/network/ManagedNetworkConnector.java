package com.torrotix.ds.network;

import java.util.UUID;

import org.apache.activemq.network.NetworkConnector;

/**
 * Associates a network relay ID, host and port with the JMS network connector
 * created for it, so the connector can be found again to be replaced or
 * removed.
 */
class ManagedNetworkConnector {

    final UUID id;
    final String host;
    final int port;
    final NetworkConnector connector;

    ManagedNetworkConnector(UUID id, String host, int port, NetworkConnector connector) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.connector = connector;
    }

    UUID getId() {
        return id;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    NetworkConnector getNetworkConnector() {
        return connector;
    }

    /**
     * Tests if the network relay associated with this managed connector  
     * has changed.
     *
     * A change is found if the host or port is different.
     *
     * @param networkRelay the network relay that is to be compared to
     *        this managed network connector.
     * @return true if the host or port is different.  
     */
    boolean hasChanged(NetworkRelay networkRelay) {
        return 
                !this.getHost().equalsIgnoreCase(networkRelay.getHost()) ||
                this.getPort() != networkRelay.getPort();
    }
}
