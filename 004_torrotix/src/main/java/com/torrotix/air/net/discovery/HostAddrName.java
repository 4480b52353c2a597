package com.torrotix.air.net.discovery;

/**
 * A host found by a scan: its address and its name.
 */
public class HostAddrName {

    private final String address;
    private final String name;

    public HostAddrName(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * @return the host's name, or its address when it has no name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + address + ")";
    }
}
