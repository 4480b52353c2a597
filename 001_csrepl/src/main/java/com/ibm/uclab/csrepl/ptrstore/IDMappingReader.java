package com.ibm.uclab.csrepl.ptrstore;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Reads mappings of artifact set IDs to blob IDs one at a time.
 */
public interface IDMappingReader extends Closeable {

    /**
     * Moves to the next mapping; false at the end.
     */
    boolean next() throws IOException;

    UUID getArtifactSetId();

    UUID getBlobId();
}
