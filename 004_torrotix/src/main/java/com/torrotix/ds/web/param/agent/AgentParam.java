/*
 * Resolves a request parameter to an Agent. parse reads the text as a UUID and looks the agent up
 * by id, falls back to a lookup by name when the text is not a UUID, and hands a missing result to
 * throwNotFoundException.
 */
package com.torrotix.ds.web.param.agent;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class AgentParam extends AbstractParam<Agent> {
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();
    
    
    public AgentParam(Agent value) {
        super(value);
    }


    public AgentParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }


    public AgentParam(String param) throws WebApplicationException {
        super(param);
    }


    @Override
    protected Agent parse(String param) throws Throwable {
        Agent result;
        try {
            final UUID id = UUID.fromString(param);
            result = agentFactory.getAgentForId(id);
        }
        catch (IllegalArgumentException e) {
            // Reached when UUID.fromString rejects the text, such as "build-1". An
            // IllegalArgumentException thrown by getAgentForId would also land here and retry the
            // lookup by name.
            result = agentFactory.getAgentForName(param);
        }
        
        if (result == null) {
            throwNotFoundException("No agent with id/name " + param);
        }
        return result;
    }
}
