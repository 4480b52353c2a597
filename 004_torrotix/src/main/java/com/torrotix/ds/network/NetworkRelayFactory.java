package com.torrotix.ds.network;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;

public class NetworkRelayFactory extends DatabaseFactory {

    @Deprecated
    public static NetworkRelayFactory getInstance() {
        return FactoryLookup.getNetworkRelayFactory();
    }
    

    /**
     * Creates a new network relay instance.
     *
     * @param name the relay name.
     * @param host the host to connect to.
     * @param port the port to connect to.
     * @param active whether the relay's network connector should be active.
     * @return the saved network relay.
     */
    public NetworkRelay createNetworkRelay(String name, String host, int port, boolean active) {
        NetworkRelay relay = null;
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        SecuritySchemaHelper.getInstance().assertAction("Edit Network Settings");

        relay = new NetworkRelay(name, host, port);
        relay.setActive(active);
        getSession().save(relay);

        return relay;
    }
    
    public NetworkRelay createOrUpdateNetworkRelay(UUID existingId, String name, String host, int port, boolean active) {
        NetworkRelay relay = null;
        if (existingId == null) {
            relay = this.createNetworkRelay(name, host, port, active);
        }
        else {
            relay = this.getNetworkRelayForId(existingId);
            SecuritySchemaHelper.getInstance().assertAction("Edit Network Settings");
            relay.setName(name);
            relay.setHost(host);
            relay.setPort(port);
            relay.setActive(active);
        }
        return relay;
    }
    
    public boolean resourceExists(String name) {
        return entityExistsWithName(NetworkRelay.class, name);
    }

    /**
     * Get the specified network relay object.
     *
     * @param name the relay name
     * @return the specified network relay object.
     */
    public NetworkRelay getNetworkRelayForName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        return (NetworkRelay) getEntityForName(NetworkRelay.class, name);
    }

    /**
     * Get the specified network relay object.
     *
     * @param id the object ID
     * @return the specified network relay object.
     */
    public NetworkRelay getNetworkRelayForId(UUID id) {
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        return (NetworkRelay) getEntityForId(NetworkRelay.class, id, "network relay");
    }

    /**
     * Get all the network relay objects.
     *
     * @return all the network relay objects.
     */
    public List<NetworkRelay> getAllNetworkRelays() {
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        List<NetworkRelay> result = new ArrayList<NetworkRelay>();

        Criteria criteria = getSession().createCriteria(NetworkRelay.class);
        criteria.addOrder(Order.asc("name").ignoreCase());

        result.addAll(criteria.list());

        return result;
    }
    
    /**
     * Delete the specified network relay.
     *
     * @param networkRelay the network relay
     */
    public void deleteNetworkRelay(NetworkRelay networkRelay) {
        SecuritySchemaHelper.getInstance().assertAction("Edit Network Settings");
        getSession().delete(networkRelay);
    }
}
