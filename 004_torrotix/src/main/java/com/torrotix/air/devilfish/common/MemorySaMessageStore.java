/*
 * Holds messages in memory by id. The LinkedHashMap keeps first-insertion order, so getMessages
 * returns them oldest first, and putting an id again replaces its message but keeps its place.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A message store in memory; its messages are lost when the server stops.
 */
public class MemorySaMessageStore implements SaMessageStore {

    private final Map<UUID, Serializable> messages = new LinkedHashMap<UUID, Serializable>();

    @Override
    public synchronized void put(UUID messageId, Serializable message) {
        messages.put(messageId, message);
    }

    @Override
    public synchronized void remove(UUID messageId) {
        messages.remove(messageId);
    }

    @Override
    public synchronized List<Serializable> getMessages() {
        // Returns a copy, so callers can remove messages while looping over the result.
        return new ArrayList<Serializable>(messages.values());
    }
}
