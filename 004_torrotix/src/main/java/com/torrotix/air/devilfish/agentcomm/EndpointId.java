package com.torrotix.air.devilfish.agentcomm;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity of one end of an agent communication channel: an agent, a relay or a server. Two ids
 * are equal only when they are of the same kind and carry the same text. In messages an id is
 * written as its plain text.
 */
public abstract class EndpointId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    protected EndpointId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    /**
     * @return the full text of the id
     */
    @JsonValue
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null
                && obj.getClass() == getClass()
                && ((EndpointId) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
