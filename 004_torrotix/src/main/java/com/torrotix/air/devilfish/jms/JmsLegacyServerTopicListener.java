/*
 * Listens on a JMS topic for messages whose destination property is this server's endpoint id and
 * hands each one to the current receiver, using the same conversion as the queue transport. start
 * opens a session and a consumer with the selector. stop closes the session, which ends its
 * consumer. isStarted reports whether a session is open. The receiver can be set or changed at any
 * time, apart from start and stop.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorServer;
import com.torrotix.air.net.jms.ConnectionStrategy;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Receives the messages that older agents send to the server topic instead of the server queue:
 * those addressed to this server's endpoint id, in the same form as on the queue.
 */
public class JmsLegacyServerTopicListener implements SaStartable {
    private static final Logger log = Logger.getLogger(JmsLegacyServerTopicListener.class);

    private final ConnectionStrategy connector;
    private final String topicName;
    private final EndpointIdSelectorServer selector;

    /**
     * volatile because the JMS listener thread reads it without the lock that guards session.
     */
    private volatile SaMessageReceiver receiver;
    private Session session;

    public JmsLegacyServerTopicListener(ConnectionStrategy connector, String topicName, String endpointId) {
        connector.getClass();
        topicName.getClass();

        this.connector = connector;
        this.topicName = topicName;
        // The selector's constructor rejects a null endpointId, and any quotes in the id are
        // doubled in the selector text.
        this.selector = new EndpointIdSelectorServer(endpointId);
    }

    /**
     * Messages that arrive while no receiver is set are dropped.
     */
    public void setSaMessageReceiver(SaMessageReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public synchronized void start() {
        try {
            session = connector.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createTopic(topicName), selector.getSelector());
            consumer.setMessageListener(m -> {
                // The field is read once into a local, so a concurrent setSaMessageReceiver(null)
                // between the check and the call cannot cause a NullPointerException.
                SaMessageReceiver r = receiver;
                if (r == null) {
                    log.warn("Dropping legacy topic message, no receiver set");
                    return;
                }
                JmsServerQueueSaTransport.deliver(m, r);
            });
        }
        catch (JMSException e) {
            // stop closes a half-opened session, so a failed start leaves isStarted false.
            stop();
            throw new IllegalStateException("cannot listen on topic " + topicName, e);
        }
    }

    @Override
    public synchronized void stop() {
        JmsServerQueueSaTransport.close(session);
        session = null;
    }

    @Override
    public synchronized boolean isStarted() {
        return session != null;
    }
}
