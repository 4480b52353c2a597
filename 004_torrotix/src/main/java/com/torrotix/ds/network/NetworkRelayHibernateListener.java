package com.torrotix.ds.network;

import org.apache.log4j.Logger;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;

public class NetworkRelayHibernateListener implements PostInsertEventListener, PostUpdateEventListener,  PostDeleteEventListener {

    private static final long serialVersionUID = 1L;

    /**
     * The logging facility.
     */
    private static final Logger log = Logger.getLogger(NetworkRelayHibernateListener.class);

    /** 
     * The network connector manager.
     */
    final ActiveMQNetworkConnectorManager connectionManager;

    /**
     * Constructor.
     *
     * @param connectionManager the JMS network connector manager.
     */
    public NetworkRelayHibernateListener(ActiveMQNetworkConnectorManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    // Functions
    //**********************************************************************************************

    /* (non-Javadoc)
     * @see org.hibernate.event.PostInsertEventListener#onPostInsert(org.hibernate.event.PostInsertEvent)
     */
    @Override
    public void onPostInsert(PostInsertEvent event) {
        if (event.getEntity() instanceof NetworkRelay) {
            NetworkRelay networkRelay = (NetworkRelay) event.getEntity();
            if (networkRelay.isActive()) {
                updateNetworkConnector(networkRelay, true);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.hibernate.event.PostDeleteEventListener#onPostDelete(org.hibernate.event.PostDeleteEvent)
     */
    @Override
    public void onPostDelete(PostDeleteEvent event) {
        if (event.getEntity() instanceof NetworkRelay) {
            // Always disconnect on relay delete regardless of active state
            NetworkRelay networkRelay = (NetworkRelay) event.getEntity();
            updateNetworkConnector(networkRelay, false);
        }
    }

    /* (non-Javadoc)
     * @see org.hibernate.event.PostUpdateEventListener#onPostUpdate(org.hibernate.event.PostUpdateEvent)
     */
    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        if (event.getEntity() instanceof NetworkRelay) {
            NetworkRelay networkRelay = ((NetworkRelay) event.getEntity());
            updateNetworkConnector(networkRelay, networkRelay.isActive());
        }
    }

    /**
     * Updates the network connector for the given network relay.  This will
     * activate the network connector for the relay if <code>active</code>
     * is <code>true</code>; otherwise it will attempt to stop and remove the
     * network connector for the relay.
     *
     * @param networkRelay the network relay being updated.
     * @param active true if the network connector should be activated,
     *      otherwise false.
     */
    protected void updateNetworkConnector(NetworkRelay networkRelay, boolean active) {
        try {
            if (active) {
                connectionManager.activateNetworkConnector(networkRelay);
               
            }
            else {
                connectionManager.deactivateNetworkConnector(networkRelay);
            }
        }
        catch (Exception e) {
            log.error("Error managing JMS network connector", e);
        }
    }
 }
