package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Content-addressed storage of blobs: a blob's ID is derived from the digest of its content, so
 * the same content is kept once.
 */
public interface BlobStore {

    /**
     * Stores the stream's content and returns its ID. If reading the stream fails (for example
     * with a CorruptStreamException) nothing is stored.
     */
    UUID add(InputStream in) throws IOException;

    /**
     * The content of a blob, or null when there is no such blob.
     */
    InputStream open(UUID blobId) throws IOException;

    boolean contains(UUID blobId);

    /**
     * The size of a blob in bytes, or -1 when there is no such blob.
     */
    long length(UUID blobId);
}
