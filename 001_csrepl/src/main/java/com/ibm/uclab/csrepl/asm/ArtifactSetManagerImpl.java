package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.asm.security.AsmSecurity;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Keeps which blob holds the current content of each artifact set. With replication enabled and
 * a remote manager connected, a background thread copies the remote's mappings that this node
 * lacks, and a lookup that finds nothing here asks the remote; a remote mapping is taken over
 * once the blob manager can read the blob it points at.
 */
public class ArtifactSetManagerImpl {

    private static final Logger log = Logger.getLogger(ArtifactSetManagerImpl.class);

    /** Time between two synchronizations with the remote manager. */
    static final long SYNC_INTERVAL_MILLIS = 60 * 1000L;

    private final UUID id;
    private final PtrStore ptr;
    private final BlobManager bm;
    private final Lifecycle lifecycle;

    private volatile boolean replicationEnabled;
    private volatile AsmSecurity security;
    private volatile AsmConnector connector;
    private Thread synchronizer;

    /**
     * @param id the ID of this node
     */
    public ArtifactSetManagerImpl(UUID id, PtrStore ptr, BlobManager bm) {
        this.id = id;
        this.ptr = ptr;
        this.bm = bm;
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }
            @Override
            public void onStop() {
                stop0();
            }
        });
    }

    public void setReplicationEnabled(boolean replicationEnabled) {
        this.replicationEnabled = replicationEnabled;
    }

    public void setSecurity(AsmSecurity security) {
        this.security = security;
    }

    /**
     * The remote manager to replicate from; used only with replication enabled.
     */
    public void setConnector(AsmConnector connector) {
        this.connector = connector;
    }

    /**
     * The blob holding the artifact set's content, or null when there is none.
     */
    public UUID getBlobId(UUID artifactSetId) throws IOException {
        UUID blobId = ptr.get(artifactSetId);
        AsmConnector remote = getRemote();
        if (blobId == null && remote != null) {
            blobId = remote.getBlobId(id, artifactSetId);
            if (blobId != null) {
                if (!isReadable(blobId)) {
                    return null;
                }
                ptr.put(artifactSetId, blobId);
            }
        }
        return blobId;
    }

    public void setBlobId(UUID artifactSetId, UUID blobId) throws IOException {
        ptr.put(artifactSetId, blobId);
    }

    /**
     * @return false when the artifact set had no content
     */
    public boolean removeArtifactSet(UUID artifactSetId) throws IOException {
        return ptr.remove(artifactSetId);
    }

    /**
     * All mappings of this node, for a peer; checked against the security set on this manager.
     */
    public IDMappingReader getMappings() throws IOException {
        AsmSecurity sec = security;
        if (sec != null) {
            sec.assertCanGetMappings();
        }
        return ptr.openMappingReader();
    }

    /**
     * Copies the remote's mappings that this node does not have.
     *
     * @throws com.ibm.uclab.csrepl.lifecycle.LifecycleStoppedException when stopped
     */
    void synchronizeWithRemote() throws IOException {
        lifecycle.checkRunning();
        AsmConnector remote = getRemote();
        if (remote == null) {
            return;
        }
        int added = 0;
        IDMappingReader rd = remote.getMappingReader(id);
        try {
            while (rd.next()) {
                lifecycle.checkRunning();
                if (ptr.get(rd.getArtifactSetId()) == null && isReadable(rd.getBlobId())) {
                    ptr.put(rd.getArtifactSetId(), rd.getBlobId());
                    added++;
                }
            }
        }
        finally {
            rd.close();
        }
        if (log.isDebugEnabled()) {
            log.debug(this + ": synchronized, " + added + " new mappings");
        }
    }

    public void start() {
        lifecycle.start();
    }

    public void stop() {
        lifecycle.stop();
    }

    /**
     * A mapping is taken over only when this node can read the blob it points at.
     */
    private boolean isReadable(UUID blobId) throws IOException {
        InputStream in = bm.openBlob(blobId);
        if (in == null) {
            if (log.isDebugEnabled()) {
                log.debug(this + ": blob not readable yet: " + blobId);
            }
            return false;
        }
        in.close();
        return true;
    }

    private AsmConnector getRemote() {
        return replicationEnabled ? connector : null;
    }

    private synchronized void start0() {
        ptr.start();
        AsmSecurity sec = security;
        if (sec != null) {
            sec.start();
        }
        AsmConnector remote = getRemote();
        if (remote != null) {
            remote.start();
            synchronizer = new Thread(new BackgroundSynchronizer(this, SYNC_INTERVAL_MILLIS));
            synchronizer.setDaemon(true);
            synchronizer.start();
        }
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }

    private synchronized void stop0() {
        if (synchronizer != null) {
            synchronizer.interrupt();
            synchronizer = null;
        }
        AsmConnector remote = getRemote();
        if (remote != null) {
            remote.stop();
        }
        AsmSecurity sec = security;
        if (sec != null) {
            sec.stop();
        }
        ptr.stop();
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
