/*
 * Event naming a non-null server id and the non-null list of agent ids whose connections it
 * reports as gone.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.List;
import java.util.Objects;

public class RemoteAgentConnectionDestructionEvent {
    private final ServerId serverId;
    private final List<AgentId> agentIds;

    public RemoteAgentConnectionDestructionEvent(ServerId serverId, List<AgentId> agentIds) {
        Objects.requireNonNull(serverId);
        Objects.requireNonNull(agentIds);

        this.serverId = serverId;
        // Keeps the list reference as passed; getAgentIds returns that same list, so changes made
        // by the caller after construction show through.
        this.agentIds = agentIds;
    }

    public ServerId getServerId() {
        return this.serverId;
    }
    
    public List<AgentId> getAgentIds() {
        return this.agentIds;
    }
    
    @Override
    public String toString() {
        return String.format("%s{id=%s, agents=%s}", getClass().getSimpleName(), getServerId(), agentIds);
    }
}
