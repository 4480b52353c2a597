package com.ibm.uclab.csrepl.bm;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Reads and writes the blobs of this node.
 */
public interface BlobManager {

    /**
     * The content of a blob, or null when it is not known.
     */
    InputStream openBlob(UUID blobId) throws IOException;

    /**
     * The content of a blob held on this node, or null.
     */
    InputStream openBlobLocal(UUID blobId) throws IOException;

    /**
     * Stores a blob and returns its ID; a stream that fails (CorruptStreamException) stores
     * nothing.
     */
    UUID addBlob(InputStream in) throws IOException;

    /**
     * The size in bytes of a blob held on this node, or -1.
     */
    long getBlobLength(UUID blobId);
}
