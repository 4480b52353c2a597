/*
 * Wires the receiver into the transport and then starts the receiver, the sender, the transport
 * and the extra startables, in that order. stop() walks the same parts backwards. Both methods are
 * synchronized, so a start and a stop never interleave. A component that throws while stopping is
 * logged and skipped. An exception during start propagates, and the parts started before it keep
 * running.
 */
package com.torrotix.air.devilfish.common;

import org.apache.log4j.Logger;

/**
 * The server-agent message container: apps, dialogue store, receiver, sender and transport,
 * started together (transport last, so nothing arrives before the receiver is ready) and stopped
 * in the opposite order. Further startables (such as listeners on other destinations) start after
 * the transport.
 */
public class SaContainer {
    private static final Logger log = Logger.getLogger(SaContainer.class);

    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageReceiver messageReceiver;
    private final SaMessageSender messageSender;
    private final SaTransport transport;
    private final SaStartable[] startables;

    public SaContainer(SaAppRegistry appRegistry, SaDialogueStore dialogueStore,
            SaMessageReceiver messageReceiver, SaMessageSender messageSender,
            SaTransport transport, SaStartable[] startables) {
        appRegistry.getClass();
        dialogueStore.getClass();
        messageReceiver.getClass();
        messageSender.getClass();
        transport.getClass();

        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageReceiver = messageReceiver;
        this.messageSender = messageSender;
        this.transport = transport;
        // A null array means no extra startables. Cloning the array keeps the caller's later
        // changes to it from altering what is started and stopped.
        this.startables = (startables == null) ? new SaStartable[0] : startables.clone();
    }

    public SaAppRegistry getAppRegistry() {
        return appRegistry;
    }

    public synchronized void start() {
        // The receiver is attached before anything starts, so the transport already has somewhere
        // to deliver messages when it starts.
        transport.setMessageReceiver(messageReceiver);
        // The receiver and sender are started only if they implement SaStartable; otherwise they
        // are used as they are.
        startIf(messageReceiver);
        startIf(messageSender);
        transport.start();
        for (SaStartable s : startables) {
            s.start();
        }
        log.info("Message container started");
    }

    public synchronized void stop() {
        // Stops the extra startables in reverse order, so the one started last stops first.
        for (int i = startables.length - 1; i >= 0; i--) {
            stopQuietly(startables[i]);
        }
        stopQuietly(transport);
        if (messageSender instanceof SaStartable) {
            stopQuietly((SaStartable) messageSender);
        }
        if (messageReceiver instanceof SaStartable) {
            stopQuietly((SaStartable) messageReceiver);
        }
        log.info("Message container stopped");
    }

    private static void startIf(Object o) {
        if (o instanceof SaStartable) {
            ((SaStartable) o).start();
        }
    }

    /**
     * Catching here lets a failing stop leave the remaining components to be stopped anyway.
     */
    private static void stopQuietly(SaStartable s) {
        try {
            s.stop();
        }
        catch (RuntimeException e) {
            log.error("Failed to stop " + s, e);
        }
    }
}
