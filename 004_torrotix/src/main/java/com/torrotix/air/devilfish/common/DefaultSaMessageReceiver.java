package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Hands each arriving message to the app of its dialogue. A message is kept in the inbound store
 * until it has been handled; messages that arrive before the receiver is started wait there and,
 * with retryOnStart, are handled when it starts (without it they are dropped at start). A message
 * for a dialogue this server does not know is answered with a "status" message carrying
 * DIALOGUE_NOT_FOUND, unless it is such an answer itself.
 */
public class DefaultSaMessageReceiver implements SaMessageReceiver, SaStartable {
    private static final Logger log = Logger.getLogger(DefaultSaMessageReceiver.class);

    /**
     * Type and property of the message that reports how a peer handled a dialogue.
     */
    public static final String STATUS_TYPE = "status";
    public static final String STATUS_PROPERTY = "status";

    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageSender messageSender;
    private final SaMessageStore inboundStore;
    private final boolean retryOnStart;
    private volatile boolean started;

    public DefaultSaMessageReceiver(SaAppRegistry appRegistry, SaDialogueStore dialogueStore,
            SaMessageSender messageSender, SaMessageStore inboundStore, boolean retryOnStart) {
        appRegistry.getClass();
        dialogueStore.getClass();
        messageSender.getClass();
        inboundStore.getClass();

        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
        this.inboundStore = inboundStore;
        this.retryOnStart = retryOnStart;
    }

    @Override
    public void receiveMessage(IncomingMsg message) {
        boolean dispatchNow;
        synchronized (this) {
            inboundStore.put(message.getId(), message);
            dispatchNow = started;
        }
        if (dispatchNow) {
            dispatch(message);
        }
    }

    @Override
    public synchronized void start() {
        started = true;
        for (Serializable waiting : inboundStore.getMessages()) {
            IncomingMsg message = (IncomingMsg) waiting;
            if (retryOnStart) {
                dispatch(message);
            }
            else {
                log.warn("Dropping message received before start: " + message);
                inboundStore.remove(message.getId());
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

    private void dispatch(IncomingMsg message) {
        try {
            SaDialogue dialogue = dialogueStore.getDialogue(message.getDialogueId());
            if (dialogue == null) {
                log.info("Message for unknown dialogue: " + message);
                if (!STATUS_TYPE.equals(message.getType())) {
                    messageSender.sendMessage(new SaOutgoingMsg(message.getDialogueId(), message.getSource(),
                            message.getApp(), STATUS_TYPE,
                            Collections.singletonMap(STATUS_PROPERTY, StatusCode.DIALOGUE_NOT_FOUND.name())));
                }
                return;
            }
            SaAppRegistry.SaApp app = appRegistry.getApp(dialogue.getApp());
            if (app == null) {
                log.error("No app " + dialogue.getApp() + " for " + message);
                return;
            }
            app.messageReceived(dialogue, message);
        }
        catch (RuntimeException e) {
            log.error("Failed to handle " + message, e);
        }
        finally {
            inboundStore.remove(message.getId());
        }
    }
}
