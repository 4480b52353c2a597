/*
 * Immutable pair of an interface name and its address strings, held in RelayInfo's interface list.
 */
package com.torrotix.air.agent_topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One network interface of a relay's host, with its addresses.
 */
public class RelayNetworkInterface {

    private final String name;
    private final List<String> addresses;

    public RelayNetworkInterface(String name, List<String> addresses) {
        this.name = name;
        this.addresses = Collections.unmodifiableList(new ArrayList<String>(addresses));
    }

    public String getName() {
        return name;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    @Override
    public String toString() {
        return name + addresses;
    }
}
