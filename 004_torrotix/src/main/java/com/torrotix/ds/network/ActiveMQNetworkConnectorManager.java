package com.torrotix.ds.network;

import com.torrotix.commons.service.ServiceRegistry;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkConnector;
import org.apache.log4j.Logger;

public class ActiveMQNetworkConnectorManager {

    private static final Logger log = Logger.getLogger(ActiveMQNetworkConnectorManager.class);

    private static final String ENABLE_DUPLEX_KEY = "com.torrotix.ds.network.ActiveMQNetworkConnectorManager.enableDuplex";
    private static final String ENABLE_DUPLEX_DEFAULT = "true";

    /**
     * The network time-to-live used when creating the network connectors.
     */
    private final int networkTTL;

    /**
     * The prefetch size used when creating the network connectors.
     */
    private final int prefetchSize;

    /**
     * The username used when creating the network connectors.
     */
    private final String username;

    /**
     * The password used when creating the network connectors.
     */
    private final String password;

    /**
     * The map of network relay IDs to their matching network connectors.
     */
    private final Map<UUID, ManagedNetworkConnector> networkConnectorMap;

    /**
     * Set to false to prevent duplex connectors from being created.
     */
    private final boolean enableDuplex;

    /**
     * Constructor.
     *
     * @param networkTTL the network time-to-live used when creating the network
     *        connectors.
     * @param prefetchSize the prefetch size used when creating the network
     *        connectors.
     * @param username the username used when creating the network connectors.
     * @param password the password used when creating the network connectors.
     */
    public ActiveMQNetworkConnectorManager(int networkTTL, int prefetchSize, String username, String password) {
        this.networkTTL = networkTTL;
        this.prefetchSize = prefetchSize;
        this.username = username;
        this.password = password;

        networkConnectorMap = new HashMap<UUID, ManagedNetworkConnector>();

        enableDuplex =
                Boolean.parseBoolean(System.getProperty(ENABLE_DUPLEX_KEY, ENABLE_DUPLEX_DEFAULT));
    }
    
    /**
     * Activates a configured network connector. 
     *
     * Will activate a new network connector if one does not already exist.
     * If one does exist, there is a check to see if the host or port has changed. 
     * If either has changed, it will stop and remove the old connector and
     * create and start a new one.
     */
    public void activateNetworkConnector(NetworkRelay networkRelay) throws Exception {
        synchronized (networkConnectorMap) {
            ManagedNetworkConnector managedConnector = networkConnectorMap.get(networkRelay.getId());
            if (managedConnector != null) {
                // no need to udpate if the host and port are still the same
                if (managedConnector.hasChanged(networkRelay)) {
                    stopAndRemoveNetworkConnector(managedConnector.getNetworkConnector());
                    createAndStartNetworkConnector(networkRelay.getId(), networkRelay.getHost(), networkRelay.getPort());
                }
            }
            else {
                createAndStartNetworkConnector(networkRelay.getId(), networkRelay.getHost(), networkRelay.getPort());
            }
        }
    }

    /**
     * Stops and removes the network connector that was created for a network
     * relay.
     *
     * @param networkRelay the network relay being deactivated.
     */
    public void deactivateNetworkConnector(NetworkRelay networkRelay) throws Exception {
        synchronized (networkConnectorMap) {
            ManagedNetworkConnector managedConnector = networkConnectorMap.remove(networkRelay.getId());
            if (managedConnector != null) {
                stopAndRemoveNetworkConnector(managedConnector.getNetworkConnector());
            }
            else {
                log.debug("No connector found for deactivate relay " + networkRelay.getId() + " in " + this);
            }
        }
    }

    /**
     * Stops the given network connector and removes it from the manager's
     * embedded ActiveMQ broker service.
     *
     * @param connector the network connector to stop and remove.
     */
    protected void stopAndRemoveNetworkConnector(NetworkConnector connector) throws Exception {
        log.debug("Stopping JMS network connector '" + connector.getName() + "' to "
                + connector.getLocalUri());
        try {
            connector.stop();
        }
        finally {
            BrokerService brokerService = getBrokerService();
            brokerService.removeNetworkConnector(connector);
        }
    }

    /**
     * Creates a new network connector for the given host and port.  Maps the
     * new network connector to its corresponding network relay.
     *
     * @param id the ID of the network relay.
     * @param host the hostname/IP of the network relay.
     * @param port the port number of the network relay.
     */
    protected void createAndStartNetworkConnector(UUID id, String host, int port) throws Exception {
        String endpointId = "NetworkRelay_" + id;
        URI uri = new URI("static:(tcp://" + host + ":" + port + ")");
        BrokerService brokerService = getBrokerService();
        NetworkConnector connector = new DiscoveryNetworkConnector(uri);
        try {
            connector.setBrokerName(brokerService.getBrokerName());
            connector.setName(endpointId);
            connector.setPrefetchSize(this.prefetchSize);
            connector.setUserName(this.username);
            connector.setPassword(this.password);
            connector.setDuplex(enableDuplex);
            connector.setNetworkTTL(this.networkTTL);
            
            // Avoid duplicate subscriptions across the network of brokers.
            connector.setSuppressDuplicateQueueSubscriptions(true);
            connector.setSuppressDuplicateTopicSubscriptions(true);
            
            connector.setDecreaseNetworkConsumerPriority(true);
            
            // add the network connector before starting it so it gets cleaned up
            // on the catch block below if an error occurs.
            brokerService.addNetworkConnector(connector);
            log.debug("Starting JMS network connector '" + connector.getName() + "' to " + uri);
            connector.start();
        }
        catch (Exception e) {
            // clean out the bad network connector
            brokerService.removeNetworkConnector(connector);
            log.error("Error starting network connector", e);
            throw e;
        }
        
        ManagedNetworkConnector managedConnector = new ManagedNetworkConnector(id, host, port, connector);
        networkConnectorMap.put(id, managedConnector);
        log.debug("Mapping network connector to agent relay " + id + " in " + this);
    }

    protected BrokerService getBrokerService() {
        return ServiceRegistry.getInstance().getInstance(BrokerService.class);
    }
 }
