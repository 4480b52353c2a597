package com.torrotix.air.devilfish.common;

/**
 * Sends messages to agents.
 */
public interface SaMessageSender {

    /**
     * Sends the message, or keeps it to send once the sender is started.
     */
    void sendMessage(SaOutgoingMsg message);
}
