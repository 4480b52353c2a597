package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;
import java.util.UUID;

/**
 * Maps artifact set IDs to the blob IDs of their current content.
 */
public interface PtrStore {

    /**
     * The blob ID for an artifact set, or null.
     */
    UUID get(UUID id) throws IOException;

    void put(UUID id, UUID blobId) throws IOException;

    /**
     * @return false when there was no mapping
     */
    boolean remove(UUID id) throws IOException;

    /**
     * Every mapping, in no particular order.
     */
    IDMappingReader openMappingReader() throws IOException;

    void start();

    void stop();
}
