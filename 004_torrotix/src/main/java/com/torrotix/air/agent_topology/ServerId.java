package com.torrotix.air.agent_topology;

/**
 * The id a server is known by in the agent topology, "server-" followed by its broker id.
 */
public class ServerId {

    private final String id;

    public ServerId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServerId && ((ServerId) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
