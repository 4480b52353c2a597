package com.torrotix.air.devilfish.common;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Sends through a transport. A message is kept in the outbound store until the transport has
 * taken it; messages given before the sender is started wait there and, with retryOnStart, go out
 * when it starts (without it they are dropped at start). A message the transport refuses is
 * logged and dropped; the app's own resending (for example the exec request resender) covers it.
 */
public class DefaultSaMessageSender implements SaMessageSender, SaStartable {
    private static final Logger log = Logger.getLogger(DefaultSaMessageSender.class);

    private final SaMessageStore outboundStore;
    private final SaTransport transport;
    private final boolean retryOnStart;
    private volatile boolean started;

    public DefaultSaMessageSender(SaMessageStore outboundStore, SaTransport transport, boolean retryOnStart) {
        outboundStore.getClass();
        transport.getClass();

        this.outboundStore = outboundStore;
        this.transport = transport;
        this.retryOnStart = retryOnStart;
    }

    @Override
    public void sendMessage(SaOutgoingMsg message) {
        boolean sendNow;
        synchronized (this) {
            outboundStore.put(message.getId(), message);
            sendNow = started;
        }
        if (sendNow) {
            transmit(message);
        }
    }

    @Override
    public synchronized void start() {
        started = true;
        for (Serializable waiting : outboundStore.getMessages()) {
            SaOutgoingMsg message = (SaOutgoingMsg) waiting;
            if (retryOnStart) {
                transmit(message);
            }
            else {
                log.warn("Dropping message given before start: " + message);
                outboundStore.remove(message.getId());
            }
        }
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    private void transmit(SaOutgoingMsg message) {
        try {
            transport.send(message);
            if (log.isDebugEnabled()) {
                log.debug("Sent " + message);
            }
        }
        catch (Exception e) {
            log.error("Failed to send " + message, e);
        }
        finally {
            outboundStore.remove(message.getId());
        }
    }
}
