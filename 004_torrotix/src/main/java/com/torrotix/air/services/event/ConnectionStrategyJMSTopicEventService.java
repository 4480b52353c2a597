package com.torrotix.air.services.event;

import com.torrotix.air.net.jms.ConnectionStrategy;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Sends events as JSON text messages to a JMS topic of the broker the connection strategy reaches,
 * and delivers the events read from that topic, from this server and from the others, to the
 * registered listeners on the JMS session's thread.
 */
public class ConnectionStrategyJMSTopicEventService extends EventService {

    private static final Logger log = Logger.getLogger(ConnectionStrategyJMSTopicEventService.class);

    /**
     * The message property that names the server a distributed event came from.
     */
    public static final String SENDER_PROPERTY = "senderId";

    private final ConnectionStrategy connector;
    private final String senderId;
    private final String topicName;

    private Session producerSession;
    private MessageProducer producer;
    private Session consumerSession;
    private MessageConsumer consumer;

    /**
     * @param connector the started connection strategy whose connection is used
     * @param senderId the id of this server, put on every event it sends
     * @param topicName the topic the events travel on
     */
    public ConnectionStrategyJMSTopicEventService(ConnectionStrategy connector, String senderId,
            String topicName) {
        this.connector = connector;
        this.senderId = senderId;
        this.topicName = topicName;
    }

    /**
     * Subscribes to the topic and readies the sender.
     */
    @Override
    public synchronized void start() throws JMSException {
        producerSession = connector.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = producerSession.createTopic(topicName);
        producer = producerSession.createProducer(topic);
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        consumerSession = connector.createSession(false, Session.AUTO_ACKNOWLEDGE);
        consumer = consumerSession.createConsumer(consumerSession.createTopic(topicName));
        consumer.setMessageListener(new MessageListener() {
            @Override
            public void onMessage(Message message) {
                receive(message);
            }
        });
        log.info("Distributed events on topic " + topicName + " for " + senderId);
    }

    /**
     * Publishes the event's properties. An event that cannot be sent is logged and dropped.
     *
     * @throws IllegalStateException if the service has not been started
     */
    @Override
    public synchronized void sendEvent(Event event) {
        if (producer == null) {
            throw new IllegalStateException("The JMS event service on " + topicName + " is not started");
        }
        try {
            TextMessage message = producerSession.createTextMessage(event.getProperties().toString());
            message.setStringProperty(SENDER_PROPERTY, senderId);
            producer.send(message);
        }
        catch (JMSException e) {
            log.error("Could not send " + event + " to " + topicName, e);
        }
    }

    void receive(Message message) {
        try {
            if (message instanceof TextMessage) {
                Event event = new Event(new JSONObject(((TextMessage) message).getText()));
                if (log.isDebugEnabled()) {
                    log.debug("Received from " + message.getStringProperty(SENDER_PROPERTY) + ": " + event);
                }
                deliver(event);
            }
            else {
                log.warn("Ignored a message on " + topicName + " that is not text: " + message);
            }
        }
        catch (JMSException e) {
            log.error("Could not read a message on " + topicName, e);
        }
        catch (JSONException e) {
            log.error("Ignored a message on " + topicName + " that is not a JSON event", e);
        }
    }

    /**
     * Closes the subscription and the sender; the connection belongs to the connection strategy
     * and stays open.
     */
    @Override
    public synchronized void waitForShutdown() {
        try {
            if (consumerSession != null) {
                consumer.close();
                consumerSession.close();
            }
            if (producerSession != null) {
                producer.close();
                producerSession.close();
            }
        }
        catch (JMSException e) {
            log.error("Closing the JMS event service on " + topicName, e);
        }
        finally {
            consumer = null;
            consumerSession = null;
            producer = null;
            producerSession = null;
        }
    }
}
