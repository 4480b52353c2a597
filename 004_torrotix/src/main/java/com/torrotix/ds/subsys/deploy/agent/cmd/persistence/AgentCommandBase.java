/*
 * Holds the columns shared by the full and thin mappings of a command row: identity,
 * optimistic-lock version, state with its own counter, outcome, type, agent and log streaming
 * flag. Subclasses add their own mappings, and the thin one reads these columns alone.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

/**
 * Persists agent requests sent from Server out to the agent.
 */
@MappedSuperclass
public abstract class AgentCommandBase {
    /**
     * Stored as a character UUID string. No generator is declared, so the caller assigns the id.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * Managed by the persistence provider for optimistic locking and has no setter; an update
     * based on a stale version fails instead of overwriting the row.
     */
    @Version
    @Column(name = "version")
    private long version;
    
    /**
     * Enums in these columns are stored by constant name, so renaming a constant breaks rows
     * already stored.
     */
    @NotNull
    @Column(name = "command_state")
    @Enumerated(EnumType.STRING)
    private CommandState state;
    
    /**
     * A counter separate from version that changes only through setStateVersion or
     * setStateAndIncrementStateVersion.
     */
    @NotNull
    @Column(name = "command_state_version")
    private int stateVersion;
    
    @NotNull
    @Column(name = "command_outcome")
    @Enumerated(EnumType.STRING)
    private CommandOutcome outcome;
    
    @NotNull
    @Column(name = "command_type")
    @Enumerated(EnumType.STRING)
    private AgentCommandType type;
    
    @NotNull
    @Column(name = "agent_id")
    private AgentId agentId;
    
    /**
     * Stored through Hibernate's yes_no type as Y or N.
     */
    @NotNull
    @Column(name = "log_streaming_mode")
    @Type(type = "yes_no")
    private boolean logStreamingMode;
    
    
    protected AgentCommandBase() {
    }
    

    public UUID getId() {
        return id;
    }

    
    public void setId(UUID id) {
        this.id = id;
    }

    
    public long getVersion() {
        return version;
    }

    
    public CommandState getState() {
        return state;
    }

    
    public void setState(CommandState state) {
        this.state = state;
    }

    
    /**
     * Changes the state and bumps the counter together, so a call at stateVersion 2 leaves it at
     * 3; setState alone leaves the counter unchanged.
     */
    public void setStateAndIncrementStateVersion(CommandState state) {
        this.state = state;
        this.stateVersion++;
    }


    public int getStateVersion() {
        return stateVersion;
    }

    
    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }

    
    public CommandOutcome getOutcome() {
        return outcome;
    }

    
    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    
    public AgentCommandType getType() {
        return type;
    }

    
    public void setType(AgentCommandType type) {
        this.type = type;
    }

    
    public AgentId getAgentId() {
        return agentId;
    }

    
    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }
    

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    
    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }

    
}
