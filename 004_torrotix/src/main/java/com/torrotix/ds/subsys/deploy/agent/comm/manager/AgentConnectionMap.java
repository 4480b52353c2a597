/*
 * Maps each agent ID to its local connections. One connection is stored bare, and a
 * CopyOnWriteArrayList is used once there are two or more. Every change runs inside
 * ConcurrentHashMap.compute, so the switch between the two forms is atomic per ID. Reads return
 * unmodifiable views.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AgentConnectionMap provides ID to agent connection mappings and is thread-safe.
 */
public class AgentConnectionMap {
    /**
     * Each value is either an AgentConnection or a List of them. An emptied list is replaced by
     * null, which removes the entry.
     */
    private final ConcurrentHashMap<AgentId, Object> id2connections;
    
    public AgentConnectionMap() {
        id2connections = new ConcurrentHashMap<AgentId, Object>(); 
    }
    
    /**
     * @return Unmodifiable view of the agent IDs, backed by the map.
     */
    public Set<AgentId> getAgentIds() {
        return Collections.unmodifiableSet(id2connections.keySet());
    }
    
    /**
     * @return Unmodifiable (though mutating backing map is allowed) list of agent connections.
     */
    @SuppressWarnings("unchecked")
    public List<AgentConnection> getAgentConnections(AgentId id) {
        Object conns = id2connections.get(id);
        if (conns == null) {
            return Collections.emptyList();
        }
        else if (conns instanceof AgentConnection) {
            return Collections.<AgentConnection>singletonList((AgentConnection) conns);
        }
        else {
            // The wrapper is over the live list, so later changes show through. Its snapshot
            // iterators do not throw on concurrent change.
            return Collections.unmodifiableList((List<AgentConnection>) conns);
        }
    }
    
    /**
     * @return true if this is the first agent connection 
     */
    public boolean addAgentConnection(AgentConnection conn) {
        // For example, the first connection is stored bare and returns true. A second one turns
        // the value into a two-element list and returns false. Later connections are appended, and
        // the same connection added twice is stored twice.
        Object conns = id2connections.compute(conn.getAgentId(), (id, val) -> {
            if (val == null) {
                val = conn;
            }
            else if (val instanceof AgentConnection) {
                AgentConnection[] array = new AgentConnection[] { (AgentConnection) val, conn}; 
                val = new CopyOnWriteArrayList<AgentConnection>(array);
            }
            else {
                @SuppressWarnings("unchecked")
                List<AgentConnection> list = (List<AgentConnection>) val;
                list.add(conn);
            }
            
            return val;
        });
        
        return conns instanceof AgentConnection;
    }
    
    /**
     * @return true if this was the last agent connection
     */
    public boolean removeAgentConnection(AgentConnection conn) {
        // A list that shrinks to one element stays a list. For example, after adding A1 and A2 and
        // removing A2, the list holds A1. Removing A1 then yields null and returns true. A bare
        // value is removed only if it is the identical object.
        Object conns = id2connections.compute(conn.getAgentId(), (id, val) -> {
            if (val == conn) {
                val = null;
            }
            else if (val instanceof List) {
                @SuppressWarnings("unchecked")
                List<AgentConnection> list = (List<AgentConnection>) val;
                list.remove(conn);
                
                if (list.isEmpty()) {
                    val = null;
                }
            }
            
            return val; 
        });

        // The result is also null when the ID had no entry at all, so in that case this returns
        // true.
        return conns == null;
    }
}
