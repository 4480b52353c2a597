package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.IOException;
import java.util.UUID;

/**
 * The way to a remote artifact set manager.
 */
public interface AsmConnector {

    /**
     * The remote blob ID of an artifact set, or null when the remote has none.
     *
     * @param localId the ID of the calling node
     */
    UUID getBlobId(UUID localId, UUID artifactSetId) throws IOException;

    /**
     * All of the remote's mappings; the caller closes the reader.
     *
     * @param localId the ID of the calling node
     */
    IDMappingReader getMappingReader(UUID localId) throws IOException;

    void start();

    void stop();
}
