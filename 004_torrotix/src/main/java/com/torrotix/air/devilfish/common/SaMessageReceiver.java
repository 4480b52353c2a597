/*
 * Defines where messages from agents are handed after they arrive. The JMS transport turns each
 * network message into an IncomingMsg and passes it to receiveMessage. IncomingMsg holds the
 * message and dialogue ids, the sender's endpoint, the app, the type and its own copy of the
 * string properties. It is serializable so it can be kept while it waits to be handled.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Takes the messages that arrive from agents.
 */
public interface SaMessageReceiver {

    /**
     * Called once for each message that converts cleanly; messages that fail conversion are
     * dropped before this call.
     */
    void receiveMessage(IncomingMsg message);

    /**
     * A message from an agent: the app and dialogue it belongs to, its type and its string
     * properties.
     */
    public static class IncomingMsg implements Serializable {
        private static final long serialVersionUID = 1L;

        private final UUID id;
        private final UUID dialogueId;
        private final String source;
        private final String app;
        private final String type;
        private final LinkedHashMap<String, String> properties;

        /**
         * @param source the endpoint id of the sending agent
         */
        public IncomingMsg(UUID id, UUID dialogueId, String source, String app, String type,
                Map<String, String> properties) {
            // Each getClass() call throws NullPointerException on a null argument, so every field
            // but properties is non-null; a null properties map just means no properties.
            id.getClass();
            dialogueId.getClass();
            source.getClass();
            app.getClass();
            type.getClass();

            this.id = id;
            this.dialogueId = dialogueId;
            this.source = source;
            this.app = app;
            this.type = type;
            // The entries are copied into a new map in the given map's order, so later changes to
            // the caller's map do not show here.
            this.properties = new LinkedHashMap<String, String>();
            if (properties != null) {
                this.properties.putAll(properties);
            }
        }

        public UUID getId() {
            return id;
        }

        public UUID getDialogueId() {
            return dialogueId;
        }

        public String getSource() {
            return source;
        }

        public String getApp() {
            return app;
        }

        public String getType() {
            return type;
        }

        public String getProperty(String name) {
            return properties.get(name);
        }

        public Map<String, String> getProperties() {
            // Callers get a read-only view, so the message's properties cannot be changed after it
            // is built.
            return Collections.unmodifiableMap(properties);
        }

        @Override
        public String toString() {
            return String.format("IncomingMsg{id=%s, dialogue=%s, src=%s, app=%s, type=%s}",
                    id, dialogueId, source, app, type);
        }
    }
}
