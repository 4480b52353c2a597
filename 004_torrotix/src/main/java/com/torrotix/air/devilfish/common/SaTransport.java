package com.torrotix.air.devilfish.common;

/**
 * Carries messages between the server and its agents.
 */
public interface SaTransport extends SaStartable {

    /**
     * Sets where the messages that arrive are handed; called before start.
     */
    void setMessageReceiver(SaMessageReceiver receiver);

    /**
     * @throws Exception when the message could not be handed to the network
     */
    void send(SaOutgoingMsg message) throws Exception;
}
