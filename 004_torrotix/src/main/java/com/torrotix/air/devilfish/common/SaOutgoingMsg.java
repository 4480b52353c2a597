package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A message to an agent: the app and dialogue it belongs to, its type and its string
 * properties. Each message has its own id, so a resent message can be recognised by the agent.
 * Messages are serializable so that they can be stored for resending.
 */
public class SaOutgoingMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final UUID dialogueId;
    private final String destination;
    private final String app;
    private final String type;
    private final LinkedHashMap<String, String> properties;

    /**
     * @param destination the endpoint id of the agent
     */
    public SaOutgoingMsg(UUID dialogueId, String destination, String app, String type,
            Map<String, String> properties) {
        dialogueId.getClass();
        destination.getClass();
        app.getClass();
        type.getClass();

        this.id = UUID.randomUUID();
        this.dialogueId = dialogueId;
        this.destination = destination;
        this.app = app;
        this.type = type;
        this.properties = new LinkedHashMap<String, String>();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /**
     * The endpoint id of the agent at this URI: "jms://" followed by the agent's endpoint id.
     */
    public static String endpointId(URI agentUri) {
        String id = agentUri.getAuthority();
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("no endpoint id in agent URI " + agentUri);
        }
        return id;
    }

    public UUID getId() {
        return id;
    }

    public UUID getDialogueId() {
        return dialogueId;
    }

    public String getDestination() {
        return destination;
    }

    public String getApp() {
        return app;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public String toString() {
        return String.format("SaOutgoingMsg{id=%s, dialogue=%s, dst=%s, app=%s, type=%s}",
                id, dialogueId, destination, app, type);
    }
}
