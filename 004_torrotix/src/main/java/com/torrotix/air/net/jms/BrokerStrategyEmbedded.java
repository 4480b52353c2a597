package com.torrotix.air.net.jms;

import com.torrotix.air.net.SocketFactoryStrategy;

import java.net.URI;
import java.security.SecureRandom;

import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.broker.TransportConnector;
import org.apache.log4j.Logger;

/**
 * An ActiveMQ broker inside the server's process, built from a broker configuration URI
 * ("broker:(ssl://0.0.0.0:7916)?persistent=false", "properties:...", or "xbean:activemq.xml",
 * which needs the ActiveMQ Spring support on the class path). TLS connectors get their keys and
 * trust from the socket factory strategy, and require client certificates when it asks for mutual
 * authentication.
 */
public class BrokerStrategyEmbedded {

    private static final Logger log = Logger.getLogger(BrokerStrategyEmbedded.class);

    private final SocketFactoryStrategy socketFactoryStrategy;
    private final String brokerConfigUrl;
    private BrokerService brokerService;

    public BrokerStrategyEmbedded(SocketFactoryStrategy socketFactoryStrategy, String brokerConfigUrl) {
        this.socketFactoryStrategy = socketFactoryStrategy;
        this.brokerConfigUrl = brokerConfigUrl;
    }

    /**
     * Builds and starts the broker.
     *
     * @param brokerName the name clients reach it by on the vm transport, or null to keep the name
     *        the configuration gives
     */
    public synchronized void start(String brokerName) throws Exception {
        if (brokerService != null) {
            return;
        }
        BrokerService broker = BrokerFactory.createBroker(new URI(brokerConfigUrl), false);
        if (brokerName != null) {
            broker.setBrokerName(brokerName);
        }

        boolean ssl = false;
        for (TransportConnector connector : broker.getTransportConnectors()) {
            URI uri = connector.getUri();
            if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("ssl")) {
                ssl = true;
                if (socketFactoryStrategy.isMutualAuth()) {
                    connector.setUri(new URI(uri.toString() + (uri.getQuery() == null ? "?" : "&") + "needClientAuth=true"));
                }
            }
        }
        if (ssl) {
            broker.setSslContext(new SslContext(socketFactoryStrategy.getKeyManagers(),
                socketFactoryStrategy.getTrustManagers(), new SecureRandom()));
        }

        broker.start();
        broker.waitUntilStarted();
        brokerService = broker;
        log.info("Embedded JMS broker " + broker.getBrokerName() + " started");
    }

    public synchronized void stop() throws Exception {
        BrokerService broker = brokerService;
        brokerService = null;
        if (broker != null) {
            broker.stop();
            broker.waitUntilStopped();
        }
    }

    /**
     * @return the started broker, or null when it is not running
     */
    public synchronized BrokerService getBrokerService() {
        return brokerService;
    }
}
