/*
 * Immutable row summary that getMissedCommands builds through a constructor expression in its
 * query, carrying the id, state, state counter and agent of a command.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.UUID;

public class MissedAgentCommandTuple {
    
    private final UUID id;
    private final CommandState state;
    private final int stateVersion;
    private final AgentId agentId;
    
    
    /**
     * The parameter order has to match the select list in that query: id, state, stateVersion,
     * agentId.
     */
    public MissedAgentCommandTuple(UUID id, CommandState state, int stateVersion, AgentId agentId) {
        super();
        this.id = id;
        this.state = state;
        this.stateVersion = stateVersion;
        this.agentId = agentId;
    }

    
    public UUID getId() {
        return id;
    }

    
    public CommandState getState() {
        return state;
    }

    
    public int getStateVersion() {
        return stateVersion;
    }


    public AgentId getAgentId() {
        return agentId;
    }
}
