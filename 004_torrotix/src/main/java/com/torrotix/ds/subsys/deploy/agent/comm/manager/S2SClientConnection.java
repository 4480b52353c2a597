/*
 * Wraps one server-to-server channel and turns collections of agent ids into connect and
 * disconnect messages, which it hands to the SendHelper built for that channel. Callers pass a
 * collection to agentConnect or agentDisconnect. A batch larger than ID_LIMIT is first cut into
 * ordered chunks by partition. Each batch or chunk is copied into a new list and placed in its own
 * message, so no message carries more than ID_LIMIT ids.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentDisconnectMessage;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class S2SClientConnection {
    /**
     * Largest number of ids put in one message. A batch of exactly 1000 ids still goes out as a
     * single message.
     */
    static final int ID_LIMIT = 1000;
    
    //*************************************************************************
    // Members
    //*************************************************************************
    
    private final ServerId remoteId;
    private final Channel channel;
    private final SendHelper sender;
    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    public S2SClientConnection(
            final ServerId remoteId,
            final Channel channel,
            final SendHelper sender) {
        // getClass() on a null argument throws NullPointerException, so these three lines reject
        // null when the object is built rather than on first use.
        remoteId.getClass();
        channel.getClass();
        sender.getClass();
        
        this.remoteId = remoteId;
        this.channel = channel;
        this.sender = sender;
    }
    
    //*************************************************************************
    // Getters
    //*************************************************************************
    
    public ServerId getRemoteId() {
        return remoteId;
    }
    
    public Channel getChannel() {
        return channel;
    }
    
    //*************************************************************************
    // Actions
    //*************************************************************************
    
    public void agentConnect(Collection<AgentId> ids) {
        // Example: 2500 ids go out as three messages holding 1000, 1000 and 500 ids, in the
        // collection's iteration order.
        if (ids.size() <= ID_LIMIT) {
            sender.send(createConnect(ids));
        }
        else {
            for (Iterable<AgentId> part : partition(ids, ID_LIMIT)) {
                sender.send(createConnect(part));
            }
        }
    }
    
    public void agentDisconnect(Collection<AgentId> ids) {
        if (ids.size() <= ID_LIMIT) {
            sender.send(createDisconnect(ids));
        }
        else {
            for (Iterable<AgentId> part : partition(ids, ID_LIMIT)) {
                sender.send(createDisconnect(part));
            }
        }
    }
    
    /**
     * The message gets a new ArrayList filled from ids, so the same builder works for a caller's
     * collection and for a partition chunk.
     */
    private AgentConnectMessage createConnect(Iterable<AgentId> ids) {
        final List<AgentId> list = new ArrayList<>();
        ids.forEach(list::add);
        final AgentConnectMessage msg = new AgentConnectMessage();
        msg.setAgentIds(list);
        return msg;
    }
    
    private AgentDisconnectMessage createDisconnect(Iterable<AgentId> ids) {
        final List<AgentId> list = new ArrayList<>();
        ids.forEach(list::add);
        final AgentDisconnectMessage msg = new AgentDisconnectMessage();
        msg.setAgentIds(list);
        return msg;
    }
    
    /**
     * Returns the elements of itr as consecutive chunks of size elements, keeping their order. A
     * full chunk is a fixed-size list over its own array. The trailing chunk is a subList of the
     * first i slots, so unused array slots never show up. An empty itr gives an empty result.
     * Example with size 3 and five elements: [a,b,c], then [d,e].
     */
    private <T> Iterable<Iterable<T>> partition(Iterable<T> itr, int size) {
        final List<Iterable<T>> result = new ArrayList<>();
        Object[] part = null;
        int i = 0;
        for (final T t : itr) {
            if (part == null) {
                part = new Object[size];
                i = 0;
            }
            part[i] = t;
            ++i;
            // Once a chunk is full, part is set to null. The next element then starts a fresh
            // array, and after the loop a null part means no partial chunk is left over.
            if (i >= size) {
                @SuppressWarnings("unchecked")
                T[] casted = (T[]) part;
                result.add(Arrays.asList(casted));
                part = null;
            }
        }
        if (part != null) {
            @SuppressWarnings("unchecked")
            T[] casted = (T[]) part;
            result.add(Arrays.asList(casted).subList(0, i));
        }
        return result;
    }
}
