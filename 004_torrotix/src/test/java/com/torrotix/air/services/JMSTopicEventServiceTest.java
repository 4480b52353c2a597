/*
 * Tests that an event sent through one JMS topic event service reaches a listener registered on
 * another. Two VmConnection objects each open their own connection to the same in-process broker,
 * standing in for two servers. The sender and receiver services carry different server names but
 * share the topic DistributedEvents, so the event travels only through the broker. The finally
 * block shuts both services down before closing their connections.
 */
package com.torrotix.air.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.services.event.ConnectionStrategyJMSTopicEventService;

import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * Distributed events travel between servers through a topic of an embedded ActiveMQ broker.
 */
public class JMSTopicEventServiceTest {

    /**
     * A connection to an in-process broker that holds nothing on disk.
     */
    static class VmConnection implements ConnectionStrategy {
        /**
         * This is set only by start, so stop and createSession need start to have run first.
         */
        private Connection connection;

        public void start() throws Exception {
            // The vm transport starts an in-process broker named eventtest on the first
            // connection, and the second connection joins that same broker.
            // broker.persistent=false keeps messages in memory, and broker.useJmx=false turns off
            // JMX.
            connection = new ActiveMQConnectionFactory(
                "vm://eventtest?broker.persistent=false&broker.useJmx=false").createConnection();
            // A JMS connection does not deliver messages to its consumers until start is called.
            connection.start();
        }

        public void stop() throws Exception {
            connection.close();
        }

        public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
            return connection.createSession(transacted, acknowledgeMode);
        }
    }

    @Test
    public void eventSentByOneServerReachesListenerOfAnother() throws Exception {
        // Two separate connection strategies let the sender and receiver each use their own
        // connection, as two servers would.
        VmConnection serverA = new VmConnection();
        VmConnection serverB = new VmConnection();
        serverA.start();
        serverB.start();
        ConnectionStrategyJMSTopicEventService sender =
            new ConnectionStrategyJMSTopicEventService(serverA, "server-A", "DistributedEvents");
        ConnectionStrategyJMSTopicEventService receiver =
            new ConnectionStrategyJMSTopicEventService(serverB, "server-B", "DistributedEvents");
        try {
            sender.start();
            receiver.start();
            EventServiceTest.Recorder listener = new EventServiceTest.Recorder(new String[] { "DistributedEvent" });
            receiver.registerEventListener(listener);

            // The event is sent only through the sender's service, so the receiver's listener can
            // get it only by way of the topic.
            sender.sendEvent(EventServiceTest.event("DistributedEvent", "id", "test-42"));

            // Delivery crosses the broker asynchronously, so the test waits up to ten seconds for
            // the latch.
            assertTrue(listener.received.await(10, TimeUnit.SECONDS));
            assertEquals("test-42", listener.events.get(0).getString("id"));
        }
        finally {
            // The services are shut down before the connections their sessions come from are
            // closed.
            sender.waitForShutdown();
            receiver.waitForShutdown();
            serverA.stop();
            serverB.stop();
        }
    }
}
