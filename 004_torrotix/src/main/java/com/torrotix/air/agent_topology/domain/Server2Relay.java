/*
 * Hibernate entity for a server-to-relay edge, one row of top_server2relay; unlike Server2Agent,
 * its constructor takes the server id already as text.
 */
package com.torrotix.air.agent_topology.domain;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A relay connected to a server.
 */
@Entity
@Table(name = "top_server2relay")
public class Server2Relay implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The generated UUID is the row key, so two rows may link the same server and relay; nothing
     * in this class rejects such a pair.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = "from_server_id", nullable = false)
    private String fromServerId;

    /**
     * Both columns are non-null, and the relay id goes through RelayIdType, which writes
     * RelayId.getId() into a varchar.
     */
    @Column(name = "to_relay_id", nullable = false)
    @Type(type = "com.torrotix.air.agent_topology.hibernate.RelayIdType")
    private RelayId toRelayId;

    protected Server2Relay() {
    }

    public Server2Relay(String fromServerId, RelayId toRelayId) {
        this.fromServerId = fromServerId;
        this.toRelayId = toRelayId;
    }

    public String getFromServerId() {
        return fromServerId;
    }

    public RelayId getToRelayId() {
        return toRelayId;
    }
}
