/*
 * Hibernate entity for a directed server-to-server edge in top_server2server; both ids are plain
 * strings and both columns are non-null.
 */
package com.torrotix.air.agent_topology.domain;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A peer server connected to a server; what the peer reaches, the server reaches through it.
 */
@Entity
@Table(name = "top_server2server")
public class Server2Server implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Same generated-UUID key as the other topology entities, replaced by the stored value when a
     * row is loaded.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = "from_server_id", nullable = false)
    private String fromServerId;

    @Column(name = "to_server_id", nullable = false)
    private String toServerId;

    protected Server2Server() {
    }

    /**
     * The argument order sets the edge's direction; the reverse link is a separate row with the
     * two ids swapped.
     */
    public Server2Server(String fromServerId, String toServerId) {
        this.fromServerId = fromServerId;
        this.toServerId = toServerId;
    }

    public String getFromServerId() {
        return fromServerId;
    }

    public String getToServerId() {
        return toServerId;
    }
}
