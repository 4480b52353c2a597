/*
 * Hibernate entity for a direct server-to-agent edge, one row of top_server2agent, with both ends
 * required.
 */
package com.torrotix.air.agent_topology.domain;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An agent connected straight to a server.
 */
@Entity
@Table(name = "top_server2agent")
public class Server2Agent implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = "from_server_id", nullable = false)
    private String fromServerId;

    @Column(name = "to_agent_id", nullable = false)
    @Type(type = "com.torrotix.air.agent_topology.hibernate.AgentIdType")
    private AgentId toAgentId;

    /**
     * No-argument constructor that Hibernate uses when it loads a row; application code uses the
     * public one.
     */
    protected Server2Agent() {
    }

    public Server2Agent(ServerId fromServerId, AgentId toAgentId) {
        // Keeps only the server id's text, so getFromServerId returns a String rather than the
        // ServerId given here; a null server id throws NullPointerException.
        this.fromServerId = fromServerId.getId();
        this.toAgentId = toAgentId;
    }

    public String getFromServerId() {
        return fromServerId;
    }

    public AgentId getToAgentId() {
        return toAgentId;
    }
}
