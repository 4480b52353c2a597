package com.torrotix.air.net.jms;

import com.torrotix.air.net.SocketFactoryStrategy;

import java.net.URI;
import java.security.SecureRandom;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;

/**
 * Starts the embedded broker and opens the server's connection to it. On the vm transport the
 * broker is given the name the URL names, so the connection reaches that broker and not a new
 * one; on ssl the connection uses the socket factory strategy's keys and trust.
 */
public class ConnectionStrategyJmsActiveMQ implements ConnectionStrategy {

    private final SocketFactoryStrategy socketFactoryStrategy;
    private final BrokerStrategyEmbedded brokerStrategy;
    private final String brokerUrl;
    private final String clientId;
    private volatile Connection connection;

    /**
     * @param clientId the JMS client id of the connection
     */
    public ConnectionStrategyJmsActiveMQ(SocketFactoryStrategy socketFactoryStrategy,
            BrokerStrategyEmbedded brokerStrategy, String brokerUrl, String clientId) {
        this.socketFactoryStrategy = socketFactoryStrategy;
        this.brokerStrategy = brokerStrategy;
        this.brokerUrl = brokerUrl;
        this.clientId = clientId;
    }

    public synchronized void start() throws Exception {
        URI uri = new URI(brokerUrl);
        String scheme = uri.getScheme();
        brokerStrategy.start("vm".equals(scheme) ? uri.getHost() : null);

        ActiveMQConnectionFactory factory;
        if (scheme != null && scheme.startsWith("ssl")) {
            ActiveMQSslConnectionFactory sslFactory = new ActiveMQSslConnectionFactory(brokerUrl);
            sslFactory.setKeyAndTrustManagers(socketFactoryStrategy.getKeyManagers(),
                socketFactoryStrategy.getTrustManagers(), new SecureRandom());
            factory = sslFactory;
        }
        else {
            factory = new ActiveMQConnectionFactory(brokerUrl);
        }
        Connection c = factory.createConnection();
        try {
            c.setClientID(clientId);
            c.start();
        }
        catch (JMSException e) {
            c.close();
            throw e;
        }
        connection = c;
    }

    public synchronized void stop() throws Exception {
        Connection c = connection;
        connection = null;
        try {
            if (c != null) {
                c.close();
            }
        }
        finally {
            brokerStrategy.stop();
        }
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return getConnection().createSession(transacted, acknowledgeMode);
    }

    /**
     * @return the started connection
     * @throws IllegalStateException before start or after stop
     */
    public Connection getConnection() {
        Connection c = connection;
        if (c == null) {
            throw new IllegalStateException("JMS connection not started");
        }
        return c;
    }
}
