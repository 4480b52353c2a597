package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

/**
 * AgentRequestRecord is a mapping of requestId -> agent id so we have a reverse lookup of
 * what agents are running which requests.
 */
@Entity
@Table(name = "ds_agent_request_record")
public class AgentRequestRecord extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164741897L;

    /**
     * The id is assigned on construction rather than by the database, so it is known before the
     * record is saved.
     */
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * One row per agent and request pairing. Nothing in this mapping stops the same pair from
     * being stored twice.
     */
    @NotNull
    @Column(name = "request_id")
    @Type(type="uuid-char")
    private UUID requestId;

    @NotNull
    @Column(name = "agent_id")
    @Type(type="uuid-char")
    private UUID agentId;

    /**
     * Default CTOR
     */
    public AgentRequestRecord() {
    }

    /**
     * CTOR
     * @param agentId id of an {@link Agent} that is handling the given request.
     * @param requestId UUID representing some request that gets handled by a given Agent
     */
    public AgentRequestRecord(UUID agentId, UUID requestId) {
        this.agentId = agentId;
        this.requestId = requestId;
    }

    /**
     * @return id of the {@link Agent} that is handling the given request.
     */
    public UUID getAgentId() {
        return agentId;
    }

    /**
     * @return UUID representing some request that gets handled by a given Agent
     */
    public UUID getRequestId() {
        return requestId;
    }

    @Override
    public UUID getId() {
        return this.id;
    }
}
