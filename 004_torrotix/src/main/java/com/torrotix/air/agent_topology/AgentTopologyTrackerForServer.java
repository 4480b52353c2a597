/*
 * Mirrors the broker's live connections and relay reports into topology rows that belong to this
 * server. JMS callbacks feed onConnectionAdvisory and onTopologyMessage, and each change runs in
 * its own transaction through inTx, deleting matching rows and saving new ones as needed.
 * Listeners are told only after that transaction returns. A separate single daemon thread runs an
 * optional periodic Synchronizer. Events arrive only after registerWithJMS, synchronizeNow works
 * only after runSynchronizer, and close ends both.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.agent_topology.domain.Relay2Agent;
import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.agent_topology.domain.Server2Relay;
import com.torrotix.air.agent_topology.domain.Server2Server;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.DataStructure;
import org.apache.activemq.command.RemoveInfo;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Keeps this server's part of the agent topology tables (top_server2agent, top_server2relay,
 * top_server2server, top_relay2agent) up to date with what is connected to its JMS broker, and
 * tells its listeners ({@link AgentListener}, {@link RelayAgentListener}, {@link RelayListener},
 * {@link ServerListener}) of each change once it is stored.
 * <p>
 * Connections are followed through the broker's connection advisories, by JMS client id:
 * "agent-&lt;endpoint id&gt;" is an agent, "relay-&lt;endpoint id&gt;" a relay, and
 * "server-&lt;broker id&gt;" a peer server; other clients, this server's own connection among them,
 * are not part of the topology. Relays report themselves and their agents as JSON text messages
 * on the topic {@link #TOPOLOGY_TOPIC}:
 * <pre>
 * {"type": "relayInfo", "relayId": "...", "name": "...", "version": "...", "hostname": "...",
 *  "hostIpAddress": "...", "jmsPort": 7916, "networkInterfaces": [{"name": "eth0", "addresses": ["..."]}]}
 * {"type": "relayAgentConnect" | "relayAgentDisconnect", "relayId": "...", "agentIds": ["...", ...]}
 * </pre>
 */
public class AgentTopologyTrackerForServer {

    private static final Logger log = Logger.getLogger(AgentTopologyTrackerForServer.class);

    /**
     * Relays publish their JSON reports on this topic name, which registerWithJMS subscribes to.
     */
    public static final String TOPOLOGY_TOPIC = "topology";
    /**
     * A client id is classified by these prefixes; the rest of the id is the endpoint id, for
     * example "agent-42" gives AgentId("42").
     */
    public static final String AGENT_CLIENT_PREFIX = "agent-";
    public static final String RELAY_CLIENT_PREFIX = "relay-";
    public static final String SERVER_CLIENT_PREFIX = "server-";

    /**
     * A pass over the topology that runs in the tracker's transaction.
     */
    public static interface Synchronizer {
        public void synchronize(TxManager txman);
    }

    private final TxManager txman;
    private final String serverId;
    /**
     * Holds plain Objects and dispatches by instanceof, so one listener can take several kinds of
     * event. A copy-on-write list lets addListener run while JMS threads iterate over a snapshot.
     */
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    /** client ids of the connections seen on the broker, by connection */
    private final Map<ConnectionId, String> clients = new HashMap<ConnectionId, String>();
    /**
     * A single thread runs scheduled and on-demand synchronizations one after another, never at
     * the same time; being a daemon, it does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor;
    /**
     * Written by runSynchronizer and read by synchronizeNow from other threads, hence volatile.
     */
    private volatile Runnable syncTask;
    private Session jmsSession;

    public AgentTopologyTrackerForServer(TxManager txman, ServerId serverId) {
        this.txman = txman;
        this.serverId = serverId.toString();
        this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "agent-topology-sync");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * @return this server's id, as the topology tables hold it
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * Adds a listener; it is told of the kinds of change whose listener interfaces it implements.
     */
    public void addListener(Object listener) {
        listeners.add(listener);
    }

    /**
     * Deletes every topology row this server wrote.
     */
    public void removeRecords() {
        inTx(new Runnable() {
            public void run() {
                // Each delete is filtered by fromServerId, so rows written by other servers stay.
                for (String entity : new String[] { "Server2Agent", "Server2Relay", "Server2Server", "Relay2Agent" }) {
                    txman.getSession().createQuery("delete from " + entity + " where fromServerId = :fromServerId")
                        .setParameter("fromServerId", serverId)
                        .executeUpdate();
                }
            }
        });
    }

    /**
     * Starts following connections on the broker of the given connection, and the relays' reports.
     */
    public synchronized void registerWithJMS(Connection connection) throws JMSException {
        // The session is non-transacted with auto-acknowledge; because both listeners catch their
        // exceptions, onMessage always returns normally and every message is acknowledged,
        // including those whose handling failed.
        jmsSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        jmsSession.createConsumer(AdvisorySupport.getConnectionAdvisoryTopic()).setMessageListener(
            new MessageListener() {
                public void onMessage(Message message) {
                    try {
                        onConnectionAdvisory(message);
                    }
                    catch (RuntimeException e) {
                        // Catching here keeps one bad advisory from escaping into the JMS
                        // provider; the next message is handled as usual.
                        log.error("Handling connection advisory failed: " + message, e);
                    }
                }
            });
        jmsSession.createConsumer(jmsSession.createTopic(TOPOLOGY_TOPIC)).setMessageListener(
            new MessageListener() {
                public void onMessage(Message message) {
                    try {
                        // onTopologyMessage throws checked JMSException and JSONException, so this
                        // catch is wider than the advisory one; malformed JSON ends up logged
                        // here.
                        onTopologyMessage(message);
                    }
                    catch (Exception e) {
                        log.error("Handling topology message failed: " + message, e);
                    }
                }
            });
    }

    /**
     * Runs the synchronizer every period, in a transaction of its own, on the tracker's thread.
     */
    public void runSynchronizer(long period, final Synchronizer synchronizer) {
        // The wrapper catches runtime failures because a scheduleWithFixedDelay task that throws
        // is never run again.
        syncTask = new Runnable() {
            public void run() {
                try {
                    inTx(new Runnable() {
                        public void run() {
                            synchronizer.synchronize(txman);
                        }
                    });
                }
                catch (RuntimeException e) {
                    log.error("Agent topology synchronization failed", e);
                }
            }
        };
        // With a fixed delay, the first run comes period ms after this call, and each later run
        // comes period ms after the previous one ends.
        executor.scheduleWithFixedDelay(syncTask, period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the synchronizer soon, besides its regular runs; does nothing before runSynchronizer.
     */
    public void synchronizeNow() {
        Runnable task = syncTask;
        // The shutdown check avoids submitting to an executor that close has shut down, which
        // would reject the task.
        if (task != null && !executor.isShutdown()) {
            executor.execute(task);
        }
    }

    /**
     * Stops the synchronizer and stops following the broker.
     */
    public synchronized void close() {
        // shutdownNow interrupts a synchronization in progress and drops queued ones.
        executor.shutdownNow();
        if (jmsSession != null) {
            try {
                jmsSession.close();
            }
            catch (JMSException e) {
                log.warn("Closing the topology session failed", e);
            }
            // Cleared so that a second close does nothing more.
            jmsSession = null;
        }
    }

    /**
     * A ConnectionInfo advisory carries the client id, but a RemoveInfo carries only the
     * connection id, so the clients map filled on connect is how a disconnect is tied back to its
     * client id.
     */
    void onConnectionAdvisory(Message message) {
        if (!(message instanceof ActiveMQMessage)) {
            return;
        }
        DataStructure data = ((ActiveMQMessage) message).getDataStructure();
        String clientId;
        boolean connected;
        if (data instanceof ConnectionInfo) {
            ConnectionInfo info = (ConnectionInfo) data;
            clientId = info.getClientId();
            connected = true;
            synchronized (clients) {
                clients.put(info.getConnectionId(), clientId);
            }
        }
        else if (data instanceof RemoveInfo && ((RemoveInfo) data).getObjectId() instanceof ConnectionId) {
            synchronized (clients) {
                clientId = clients.remove(((RemoveInfo) data).getObjectId());
            }
            connected = false;
        }
        else {
            return;
        }
        // A null result covers a connection without a client id and a removal whose connect was
        // never seen, for example one made before registerWithJMS.
        if (clientId == null) {
            return;
        }

        // The length check skips a bare prefix such as "agent-" with an empty id.
        if (clientId.startsWith(AGENT_CLIENT_PREFIX) && clientId.length() > AGENT_CLIENT_PREFIX.length()) {
            agentChanged(new AgentId(clientId.substring(AGENT_CLIENT_PREFIX.length())), connected);
        }
        else if (clientId.startsWith(RELAY_CLIENT_PREFIX) && clientId.length() > RELAY_CLIENT_PREFIX.length()) {
            relayChanged(new RelayId(clientId.substring(RELAY_CLIENT_PREFIX.length())), connected);
        }
        else if (clientId.startsWith(SERVER_CLIENT_PREFIX) && clientId.length() > SERVER_CLIENT_PREFIX.length()
                && !clientId.equals(serverId)) {
            serverChanged(clientId, connected);
        }
    }

    void onTopologyMessage(Message message) throws JMSException, JSONException {
        if (!(message instanceof TextMessage)) {
            return;
        }
        // A missing type or relayId makes getString throw JSONException. relayId is read before
        // the type is checked, so even unknown types must carry one.
        JSONObject json = new JSONObject(((TextMessage) message).getText());
        String type = json.getString("type");
        RelayId relayId = new RelayId(json.getString("relayId"));
        if ("relayInfo".equals(type)) {
            relayInfoReceived(relayId, readRelayInfo(json));
        }
        else if ("relayAgentConnect".equals(type) || "relayAgentDisconnect".equals(type)) {
            JSONArray ids = json.getJSONArray("agentIds");
            List<AgentId> agentIds = new ArrayList<AgentId>();
            for (int i = 0; i < ids.length(); i++) {
                agentIds.add(new AgentId(ids.getString(i)));
            }
            // A single flag drives both kinds of message: true for relayAgentConnect, false for
            // relayAgentDisconnect.
            relayAgentsChanged(relayId, agentIds, "relayAgentConnect".equals(type));
        }
        else {
            log.warn("Unknown topology message type: " + type);
        }
    }

    /**
     * networkInterfaces and addresses are optional and yield empty lists when absent; name,
     * version, hostname, hostIpAddress and each interface name are required; jmsPort defaults to
     * -1.
     */
    private RelayInfo readRelayInfo(JSONObject json) throws JSONException {
        List<RelayNetworkInterface> interfaces = new ArrayList<RelayNetworkInterface>();
        JSONArray nics = json.optJSONArray("networkInterfaces");
        for (int i = 0; nics != null && i < nics.length(); i++) {
            JSONObject nic = nics.getJSONObject(i);
            List<String> addresses = new ArrayList<String>();
            JSONArray addrs = nic.optJSONArray("addresses");
            for (int j = 0; addrs != null && j < addrs.length(); j++) {
                addresses.add(addrs.getString(j));
            }
            interfaces.add(new RelayNetworkInterface(nic.getString("name"), addresses));
        }
        return new RelayInfo(json.getString("name"), json.getString("version"), json.getString("hostname"),
            json.getString("hostIpAddress"), json.optInt("jmsPort", -1), interfaces);
    }

    /**
     * The delete runs before the save, so repeated connects leave one row per agent; a disconnect
     * only deletes. If the transaction throws, the exception propagates and no listener is called.
     */
    private void agentChanged(final AgentId agentId, final boolean connected) {
        inTx(new Runnable() {
            public void run() {
                deleteRows("Server2Agent", "toAgentId", agentId);
                if (connected) {
                    // Qualified because the unqualified ServerId in the constructor is this
                    // package's type, and the row needs the agentcomm one.
                    txman.getSession().save(new Server2Agent(
                        new com.torrotix.air.devilfish.agentcomm.ServerId(serverId), agentId));
                }
            }
        });
        AgentListener.AgentEvent event = new AgentListener.AgentEvent(agentId);
        for (Object listener : listeners) {
            if (listener instanceof AgentListener) {
                if (connected) {
                    ((AgentListener) listener).agentConnect(event);
                }
                else {
                    ((AgentListener) listener).agentDisconnect(event);
                }
            }
        }
    }

    /**
     * On disconnect, the relay's Relay2Agent rows are deleted together with its Server2Relay row,
     * so its agents leave this server's topology with it.
     */
    private void relayChanged(final RelayId relayId, final boolean connected) {
        inTx(new Runnable() {
            public void run() {
                deleteRows("Server2Relay", "toRelayId", relayId);
                if (connected) {
                    txman.getSession().save(new Server2Relay(serverId, relayId));
                }
                else {
                    deleteRows("Relay2Agent", "fromRelayId", relayId);
                }
            }
        });
        RelayListener.RelayEvent event = new RelayListener.RelayEvent(relayId);
        for (Object listener : listeners) {
            if (listener instanceof RelayListener) {
                if (connected) {
                    ((RelayListener) listener).relayConnect(event);
                }
                else {
                    ((RelayListener) listener).relayDisconnect(event);
                }
            }
        }
    }

    private void serverChanged(final String peerId, final boolean connected) {
        inTx(new Runnable() {
            public void run() {
                deleteRows("Server2Server", "toServerId", peerId);
                if (connected) {
                    txman.getSession().save(new Server2Server(serverId, peerId));
                }
            }
        });
        ServerListener.ServerEvent event = new ServerListener.ServerEvent(peerId);
        for (Object listener : listeners) {
            if (listener instanceof ServerListener) {
                if (connected) {
                    ((ServerListener) listener).serverConnect(event);
                }
                else {
                    ((ServerListener) listener).serverDisconnect(event);
                }
            }
        }
    }

    /**
     * Unlike the other handlers, this one adds a Server2Relay row only when none exists and never
     * deletes one; listeners get relayInfo whether or not a row was added.
     */
    private void relayInfoReceived(final RelayId relayId, RelayInfo info) {
        // a relay bridged to this broker reports itself without a client connection of its own
        inTx(new Runnable() {
            public void run() {
                Number count = (Number) txman.getSession().createQuery(
                    "select count(*) from Server2Relay where fromServerId = :fromServerId and toRelayId = :relayId")
                    .setParameter("fromServerId", serverId)
                    .setParameter("relayId", relayId)
                    .uniqueResult();
                // count(*) comes back as a Number whose exact type depends on Hibernate, hence the
                // cast to Number rather than Long.
                if (count.intValue() == 0) {
                    txman.getSession().save(new Server2Relay(serverId, relayId));
                }
            }
        });
        RelayListener.RelayInfoEvent event = new RelayListener.RelayInfoEvent(relayId, info);
        for (Object listener : listeners) {
            if (listener instanceof RelayListener) {
                ((RelayListener) listener).relayInfo(event);
            }
        }
    }

    private void relayAgentsChanged(final RelayId relayId, final List<AgentId> agentIds, final boolean connected) {
        inTx(new Runnable() {
            public void run() {
                // Each agent is handled the same way as in agentChanged: delete its row for this
                // relay, then save one again on connect.
                for (AgentId agentId : agentIds) {
                    txman.getSession().createQuery("delete from Relay2Agent where fromServerId = :fromServerId "
                        + "and fromRelayId = :relayId and toAgentId = :agentId")
                        .setParameter("fromServerId", serverId)
                        .setParameter("relayId", relayId)
                        .setParameter("agentId", agentId)
                        .executeUpdate();
                    if (connected) {
                        txman.getSession().save(new Relay2Agent(relayId, agentId, serverId));
                    }
                }
            }
        });
        // A single event list is built once and passed to every listener.
        List<RelayAgentListener.RelayAgentEvent> events = new ArrayList<RelayAgentListener.RelayAgentEvent>();
        for (AgentId agentId : agentIds) {
            events.add(new RelayAgentListener.RelayAgentEvent(relayId, agentId));
        }
        for (Object listener : listeners) {
            if (listener instanceof RelayAgentListener) {
                RelayAgentListener relayAgentListener = (RelayAgentListener) listener;
                // Exactly one agent goes to the single-event method and more than one to the batch
                // method; an empty agentIds array produces no listener call, although the empty
                // transaction still runs.
                if (events.size() == 1) {
                    if (connected) {
                        relayAgentListener.relayAgentConnect(events.get(0));
                    }
                    else {
                        relayAgentListener.relayAgentDisconnect(events.get(0));
                    }
                }
                else if (events.size() > 1) {
                    if (connected) {
                        relayAgentListener.relayAgentConnectBatch(events);
                    }
                    else {
                        relayAgentListener.relayAgentDisconnectBatch(events);
                    }
                }
            }
        }
    }

    /**
     * Deletes this server's rows of the entity whose property holds the value.
     */
    private void deleteRows(String entity, String property, Object value) {
        // entity and property are concatenated into the HQL, and every caller passes fixed literal
        // names; the value itself is bound as a parameter.
        txman.getSession().createQuery("delete from " + entity + " where fromServerId = :fromServerId and "
            + property + " = :value")
            .setParameter("fromServerId", serverId)
            .setParameter("value", value)
            .executeUpdate();
    }

    /**
     * commit is reached only when work returns normally; forceEnd runs either way, and any
     * exception goes on to the caller.
     */
    private void inTx(Runnable work) {
        txman.forceBegin();
        try {
            work.run();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }
}
