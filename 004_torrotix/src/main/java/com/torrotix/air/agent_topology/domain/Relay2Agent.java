/*
 * Hibernate entity for one relay-to-agent edge of the stored topology, one row of top_relay2agent;
 * the relay and agent ids are stored as text through RelayIdType and AgentIdType, and the server
 * id as a plain string.
 */
package com.torrotix.air.agent_topology.domain;

import com.torrotix.air.devilfish.agentcomm.AgentId;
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
 * An agent connected to a relay, as the relay reported it to a server. A null server means the
 * row holds for every server the relay is connected to.
 */
@Entity
@Table(name = "top_relay2agent")
public class Relay2Agent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each new instance gets a fresh UUID at construction; for a row loaded from the database the
     * stored value replaces it. Hibernate's uuid-char type stores it as a character string.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = "from_relay_id", nullable = false)
    @Type(type = "com.torrotix.air.agent_topology.hibernate.RelayIdType")
    private RelayId fromRelayId;

    @Column(name = "to_agent_id", nullable = false)
    @Type(type = "com.torrotix.air.agent_topology.hibernate.AgentIdType")
    private AgentId toAgentId;

    /**
     * The only column here without nullable = false, which is what allows the rows that hold for
     * every server.
     */
    @Column(name = "from_server_id")
    private String fromServerId;

    protected Relay2Agent() {
    }

    public Relay2Agent(RelayId fromRelayId, AgentId toAgentId, String fromServerId) {
        this.fromRelayId = fromRelayId;
        this.toAgentId = toAgentId;
        this.fromServerId = fromServerId;
    }

    public RelayId getFromRelayId() {
        return fromRelayId;
    }

    public AgentId getToAgentId() {
        return toAgentId;
    }

    public String getFromServerId() {
        return fromServerId;
    }
}
