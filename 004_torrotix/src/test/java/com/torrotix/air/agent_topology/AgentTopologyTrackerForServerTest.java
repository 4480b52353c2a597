/*
 * An integration test that wires the topology tracker to an in-memory Derby database and an
 * embedded ActiveMQ broker. It then connects and closes one client connection, checking for each
 * step both the listener event and the Server2Agent row count.
 */
package com.torrotix.air.agent_topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.agent_topology.hibernate.AgentTopologyHibernateConfig;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategyEmbedded;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

/**
 * An agent connecting to the server's broker is stored in the topology and reported, and its
 * disconnection removes it again.
 */
public class AgentTopologyTrackerForServerTest {

    @Test
    public void agentConnectionIsTrackedUntilItCloses() throws Exception {
        // Sends Derby's error log to System.err rather than to a file in the working directory.
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
        Configuration config = new Configuration();
        new AgentTopologyHibernateConfig().configure(config);
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        // An in-memory database created on first connection, so no files are left behind.
        config.setProperty("hibernate.connection.url", "jdbc:derby:memory:topologytest;create=true");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        // Builds the schema from the topology mappings when the session factory starts.
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        SessionFactory sessionFactory = config.buildSessionFactory();
        TxManager txman = new TxManager(sessionFactory);

        SocketFactoryStrategySecure sockets = new SocketFactoryStrategySecure(null, null, false);
        // The broker is neither persistent nor exposed over JMX; create=false stops the vm
        // transport from starting a broker of its own, so it must reach the broker that was
        // already started.
        ConnectionStrategyJmsActiveMQ connector = new ConnectionStrategyJmsActiveMQ(sockets,
            new BrokerStrategyEmbedded(sockets, "broker:()?persistent=false&useJmx=false"),
            "vm://server-b1?async=false&create=false", "server-b1");
        connector.start();
        AgentTopologyTrackerForServer tracker = new AgentTopologyTrackerForServer(txman, new ServerId("server-b1"));
        // The listener may be called on another thread, so events go through a blocking queue that
        // the test polls with a timeout.
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        tracker.addListener(new AgentListener() {
            public void agentConnect(AgentEvent event) {
                events.add("connect " + event.getAgentId().getEndpointId());
            }
            public void agentDisconnect(AgentEvent event) {
                events.add("disconnect " + event.getAgentId().getEndpointId());
            }
            public void agentConnectBatch(Collection<AgentEvent> batch) {
            }
            public void agentDisconnectBatch(Collection<AgentEvent> batch) {
            }
        });
        try {
            tracker.removeRecords();
            tracker.registerWithJMS(connector.getConnection());

            // The client ID agent-a1 is expected to be reported with the endpoint id a1.
            Connection agent = new ActiveMQConnectionFactory("vm://server-b1?create=false").createConnection();
            agent.setClientID("agent-a1");
            agent.start();
            // Waits up to 5 seconds; a missing event makes poll return null and the assertion
            // fail.
            assertEquals("connect a1", events.poll(5, TimeUnit.SECONDS));
            assertEquals(1, countAgentRows(txman, "server-b1", "a1"));

            agent.close();
            assertEquals("disconnect a1", events.poll(5, TimeUnit.SECONDS));
            assertEquals(0, countAgentRows(txman, "server-b1", "a1"));
            // this server's own connection is not an agent
            assertTrue(events.isEmpty());
        }
        finally {
            // Stops things in reverse order of starting: tracker, then broker connection, then
            // database.
            tracker.close();
            connector.stop();
            sessionFactory.close();
        }
    }

    private int countAgentRows(TxManager txman, String serverId, String endpointId) {
        txman.forceBegin();
        try {
            // count(*) comes back as some Number type, so it is cast to Number and not to a
            // specific class; the agent id is bound as an AgentId object, not as a string.
            return ((Number) txman.getSession().createQuery(
                "select count(*) from Server2Agent where fromServerId = :s and toAgentId = :a")
                .setParameter("s", serverId)
                .setParameter("a", new AgentId(endpointId))
                .uniqueResult()).intValue();
        }
        finally {
            // Ends the transaction that forceBegin opened, also when the query fails.
            txman.forceEnd();
        }
    }
}
