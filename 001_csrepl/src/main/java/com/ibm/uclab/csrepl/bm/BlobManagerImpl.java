package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The blob manager of one node over its blob store. This node is the only holder of its blobs,
 * so openBlob reads the local store.
 */
public class BlobManagerImpl implements BlobManager {

    private static final Logger log = Logger.getLogger(BlobManagerImpl.class);

    private final UUID id;
    private final BlobStore store;

    /**
     * @param id the ID of this node
     */
    public BlobManagerImpl(UUID id, BlobStore store) {
        this.id = id;
        this.store = store;
    }

    @Override
    public InputStream openBlob(UUID blobId) throws IOException {
        return openBlobLocal(blobId);
    }

    @Override
    public InputStream openBlobLocal(UUID blobId) throws IOException {
        InputStream in = store.open(blobId);
        if (in == null && log.isDebugEnabled()) {
            log.debug(this + ": no such blob: " + blobId);
        }
        return in;
    }

    @Override
    public UUID addBlob(InputStream in) throws IOException {
        return store.add(in);
    }

    @Override
    public long getBlobLength(UUID blobId) {
        return store.length(blobId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
