/*
 * Carries server-agent messages over JMS. start opens a send session with a non-persistent
 * producer on the send topic, and a receive session whose queue consumer passes each message to
 * deliver. send turns an SaOutgoingMsg into a MapMessage, with header fields as JMS properties and
 * the message's own properties as map entries; toIncoming does the reverse. The receiver must be
 * set before start, and send works only between start and stop. The legacy topic listener reuses
 * deliver and close, so both receive paths parse and clean up alike.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaMessageReceiver.IncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorServer;
import com.torrotix.air.net.jms.ConnectionStrategy;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * The server's JMS transport: receives from the server queue and sends to the agent topic, where
 * each agent selects the messages addressed to it.
 * <p>
 * A message is a JMS MapMessage whose entries are the message's properties, with these string
 * properties: destination (endpoint id it is addressed to), source (sender's endpoint id),
 * messageId, dialogueId, app and type.
 */
public class JmsServerQueueSaTransport implements SaTransport {
    private static final Logger log = Logger.getLogger(JmsServerQueueSaTransport.class);

    /**
     * These are JMS string property names read by toIncoming. The destination name comes from
     * EndpointIdSelectorServer, so the sender and the selectors use the same name.
     */
    static final String SOURCE = "source";
    static final String MESSAGE_ID = "messageId";
    static final String DIALOGUE_ID = "dialogueId";
    static final String APP = "app";
    static final String TYPE = "type";

    private final ConnectionStrategy connector;
    private final String receiveQueueName;
    private final String sendTopicName;
    private final String endpointId;

    private SaMessageReceiver receiver;
    private Session receiveSession;
    private Session sendSession;
    private MessageProducer producer;
    /**
     * volatile so isStarted, which takes no lock, sees the value written by start and stop.
     */
    private volatile boolean started;

    /**
     * @param endpointId the server's endpoint id, the source of what it sends
     */
    public JmsServerQueueSaTransport(ConnectionStrategy connector, String receiveQueueName,
            String sendTopicName, String endpointId) {
        connector.getClass();
        receiveQueueName.getClass();
        sendTopicName.getClass();
        endpointId.getClass();

        this.connector = connector;
        this.receiveQueueName = receiveQueueName;
        this.sendTopicName = sendTopicName;
        this.endpointId = endpointId;
    }

    @Override
    public void setMessageReceiver(SaMessageReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public synchronized void start() {
        // The check comes before any session is opened, so a missing receiver fails without JMS
        // resources to undo.
        if (receiver == null) {
            throw new IllegalStateException("no message receiver set");
        }
        try {
            sendSession = connector.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = sendSession.createProducer(sendSession.createTopic(sendTopicName));
            // With non-persistent delivery, the JMS provider may lose these messages if it fails
            // before they are delivered.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            receiveSession = connector.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = receiveSession.createConsumer(receiveSession.createQueue(receiveQueueName));
            // The lambda reads the receiver field at each delivery, so a later setMessageReceiver
            // changes where messages go.
            consumer.setMessageListener(m -> deliver(m, receiver));
            // This is set only after both sessions and the consumer exist, so a partly failed
            // start never reports started.
            started = true;
        }
        catch (JMSException e) {
            // stop closes whichever sessions were already created and clears the fields before the
            // exception is rethrown.
            stop();
            throw new IllegalStateException("cannot start JMS transport on " + receiveQueueName, e);
        }
    }

    @Override
    public synchronized void stop() {
        // This is cleared first, so isStarted stops reporting the transport as usable before its
        // sessions close.
        started = false;
        close(receiveSession);
        close(sendSession);
        receiveSession = null;
        sendSession = null;
        producer = null;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void send(SaOutgoingMsg message) throws JMSException {
        // producer is non-null only between a successful start and stop. send, start and stop
        // share this lock, so send never uses a session while stop is closing it.
        if (producer == null) {
            throw new IllegalStateException("JMS transport is not started");
        }
        MapMessage m = sendSession.createMapMessage();
        // Header fields become JMS properties, which selectors can filter on. For example,
        // destination "a1" lets an agent with endpoint id a1 pick this message off the shared
        // topic.
        m.setStringProperty(EndpointIdSelectorServer.DESTINATION_PROPERTY, message.getDestination());
        m.setStringProperty(SOURCE, endpointId);
        m.setStringProperty(MESSAGE_ID, message.getId().toString());
        m.setStringProperty(DIALOGUE_ID, message.getDialogueId().toString());
        m.setStringProperty(APP, message.getApp());
        m.setStringProperty(TYPE, message.getType());
        for (Map.Entry<String, String> e : message.getProperties().entrySet()) {
            m.setString(e.getKey(), e.getValue());
        }
        producer.send(m);
    }

    /**
     * Hands a received JMS message to the receiver; a message that is not a server-agent message
     * is logged and dropped.
     */
    static void deliver(Message m, SaMessageReceiver receiver) {
        IncomingMsg incoming;
        try {
            // Wrong message kinds, missing properties, bad UUIDs and JMS read errors all end in a
            // warning. An exception thrown by receiveMessage itself is not caught here.
            incoming = toIncoming(m);
        }
        catch (JMSException | RuntimeException e) {
            log.warn("Dropping malformed JMS message: " + m, e);
            return;
        }
        receiver.receiveMessage(incoming);
    }

    static IncomingMsg toIncoming(Message m) throws JMSException {
        if (!(m instanceof MapMessage)) {
            throw new IllegalArgumentException("not a map message");
        }
        MapMessage map = (MapMessage) m;
        Map<String, String> props = new LinkedHashMap<String, String>();
        // getString converts non-string entries as JMS allows; an entry it cannot convert throws,
        // and the message is dropped.
        for (Enumeration<?> names = map.getMapNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            props.put(name, map.getString(name));
        }
        // UUID.fromString throws IllegalArgumentException on a malformed id, which deliver treats
        // as a malformed message.
        return new IncomingMsg(
                UUID.fromString(required(m, MESSAGE_ID)),
                UUID.fromString(required(m, DIALOGUE_ID)),
                required(m, SOURCE),
                required(m, APP),
                required(m, TYPE),
                props);
    }

    private static String required(Message m, String name) throws JMSException {
        // An empty string counts as present; only an absent property is rejected.
        String value = m.getStringProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("missing property " + name);
        }
        return value;
    }

    /**
     * This accepts null and only logs close errors, so stop works on a partly started or already
     * stopped transport.
     */
    static void close(Session session) {
        if (session != null) {
            try {
                session.close();
            }
            catch (JMSException e) {
                log.warn("Error closing JMS session", e);
            }
        }
    }
}
