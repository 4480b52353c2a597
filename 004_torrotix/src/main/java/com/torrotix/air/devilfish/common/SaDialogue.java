package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * One conversation between an app on this server and an agent: a request and the messages that
 * answer it. The dialogue keeps the listener to tell about its events and named attributes that
 * the app records as the conversation goes on. It is kept in a dialogue store until deleted.
 */
public class SaDialogue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID dialogueId;
    private final String app;
    private final String endpointId;
    private final SaDialogueEventListener listener;
    private final HashMap<String, Serializable> attributes = new HashMap<String, Serializable>();

    private transient SaDialogueStore store;

    /**
     * @param endpointId the endpoint id of the agent
     * @param listener may be null
     */
    public SaDialogue(UUID dialogueId, String app, String endpointId, SaDialogueEventListener listener) {
        dialogueId.getClass();
        app.getClass();
        endpointId.getClass();

        this.dialogueId = dialogueId;
        this.app = app;
        this.endpointId = endpointId;
        this.listener = listener;
    }

    public UUID getDialogueId() {
        return dialogueId;
    }

    public String getApp() {
        return app;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public SaDialogueEventListener getListener() {
        return listener;
    }

    public synchronized Serializable getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Sets the attribute and saves the dialogue in its store.
     */
    public void setAttribute(String name, Serializable value) {
        synchronized (this) {
            attributes.put(name, value);
        }
        save();
    }

    public void save() {
        requireStore().saveDialogue(this);
    }

    /**
     * Removes the dialogue from its store; later messages for it are answered DIALOGUE_NOT_FOUND.
     */
    public void delete() {
        requireStore().removeDialogue(dialogueId);
    }

    /**
     * Binds the dialogue to the store that holds it. Stores call this when they save or load a
     * dialogue.
     */
    void setStore(SaDialogueStore store) {
        this.store = store;
    }

    private SaDialogueStore requireStore() {
        if (store == null) {
            throw new IllegalStateException("dialogue is not in a store: " + dialogueId);
        }
        return store;
    }

    @Override
    public String toString() {
        return String.format("SaDialogue{id=%s, app=%s, endpoint=%s}", dialogueId, app, endpointId);
    }
}
