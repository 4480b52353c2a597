/*
 * Starts an embedded broker and a JMS connection to it through ConnectionStrategyJmsActiveMQ,
 * sends a text message to a queue, and reads it back within five seconds; the connector is stopped
 * in a finally block.
 */
package com.torrotix.air.net.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torrotix.air.net.SocketFactoryStrategySecure;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

/**
 * The server's JMS connection on its embedded broker, reached over the vm transport.
 */
public class ConnectionStrategyJmsActiveMQTest {

    @Test
    public void embeddedBrokerCarriesMessageFromProducerToConsumer() throws Exception {
        // no TLS connector, so no key store is read
        SocketFactoryStrategySecure sockets = new SocketFactoryStrategySecure(null, null, false);
        // The broker URI declares no transport connectors and turns off persistence and JMX, so
        // nothing is written to disk or exposed outside the JVM.
        BrokerStrategyEmbedded broker = new BrokerStrategyEmbedded(sockets,
            "broker:()?persistent=false&useJmx=false");
        // create=false keeps the vm transport from starting a broker of its own, so the connection
        // can reach only the broker named server-test that the strategy started.
        ConnectionStrategyJmsActiveMQ connector = new ConnectionStrategyJmsActiveMQ(sockets, broker,
            "vm://server-test?async=false&create=false", "server-test");
        connector.start();
        try {
            assertEquals("server-test", broker.getBrokerService().getBrokerName());

            Session session = connector.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("serverQueue");
            MessageConsumer consumer = session.createConsumer(queue);
            MessageProducer producer = session.createProducer(queue);
            producer.send(session.createTextMessage("hello"));

            TextMessage received = (TextMessage) consumer.receive(5000);
            assertNotNull(received);
            assertEquals("hello", received.getText());
            session.close();
        }
        finally {
            connector.stop();
        }
    }
}
