package com.torrotix.air.services.event;

import org.apache.activemq.broker.BrokerService;

/**
 * The embedded JMS broker that distributed events travel through.
 */
public class Broker {

    private final BrokerService brokerService;

    public Broker(BrokerService brokerService) {
        this.brokerService = brokerService;
    }

    /**
     * Stops the broker and waits until it has stopped.
     */
    public void stop() throws Exception {
        brokerService.stop();
        brokerService.waitUntilStopped();
    }
}
