/*
 * Resolves a request parameter to an AgentPool, trying the text first as a UUID id and then as a
 * pool name. When neither lookup finds one, the not-found path is taken.
 */
package com.torrotix.ds.web.param.agent;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class AgentPoolParam extends AbstractParam<AgentPool> {
    private final AgentPoolFactory agentPoolFactory = FactoryLookup.getAgentPoolFactory();
    
    
    public AgentPoolParam(AgentPool value) {
        super(value);
    }


    /**
     * The UUID is turned back into text, so it runs through the same string path as any other
     * parameter.
     */
    public AgentPoolParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }


    public AgentPoolParam(String param) throws WebApplicationException {
        super(param);
    }


    @Override
    protected AgentPool parse(String param) throws Throwable {
        AgentPool result;
        try {
            final UUID id = UUID.fromString(param);
            result = agentPoolFactory.getAgentPoolForId(id);
        }
        catch (IllegalArgumentException e) {
            // Reached when the text is not UUID-shaped or when getAgentPoolForId throws
            // IllegalArgumentException.
            result = agentPoolFactory.getAgentPoolForName(param);
        }
        
        if (result == null) {
            throwNotFoundException("No resource with id/name " + param);
        }
        return result;
    }
}
