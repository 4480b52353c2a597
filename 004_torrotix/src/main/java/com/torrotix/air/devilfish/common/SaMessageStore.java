package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * Messages that are waiting: received but not yet handled, or to be sent but not yet sent.
 */
public interface SaMessageStore {

    void put(UUID messageId, Serializable message);

    void remove(UUID messageId);

    /**
     * @return the waiting messages, oldest first
     */
    List<Serializable> getMessages();
}
