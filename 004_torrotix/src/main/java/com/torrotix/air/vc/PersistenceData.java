package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;

import java.io.Serializable;

/**
 * The versioning state of one {@link Persistent}: its path, the version and commit it was read at,
 * how many versions its path has, and whether it is deleted or has changes not yet committed.
 * A new object has version 0, version count 0 and commit 0.
 */
public class PersistenceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Persistent owner;
    private boolean dirty;
    private boolean deleted;
    private String path;
    private int relativeVersion;
    private int versionCount;
    private long commit;
    private transient Commit commitObject;

    /**
     * No interceptor runs here: the owner is still being built.
     */
    public PersistenceData(Persistent owner, boolean dirty) {
        this.owner = owner;
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Marking an object changed first runs the registered dirty interceptors, which may refuse it;
     * a new object, dirty since it was built and never written, runs none (its owner may not be
     * saved yet). A changed object that its session tracks is written as a new version when the
     * transaction commits.
     */
    public void setDirty(boolean dirty) {
        if (dirty && !(this.dirty && commit == 0)) {
            InterceptorRegistry.getInstance().interceptDirty(owner);
        }
        this.dirty = dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * A deletion is a change, written as a new version that is marked deleted. The dirty
     * interceptors see the object as it was before the deletion and after an undeletion.
     */
    public void setDeleted(boolean deleted) {
        if (deleted != this.deleted) {
            if (deleted) {
                setDirty(true);
                this.deleted = true;
            }
            else {
                this.deleted = false;
                setDirty(true);
            }
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRelativeVersion() {
        return relativeVersion;
    }

    public int getVersionCount() {
        return versionCount;
    }

    /**
     * @return the id of the commit the object was read at or last written in, 0 for a new object
     */
    public long getCommit() {
        return commit;
    }

    /**
     * @return the commit the object was read at or last written in, null for a new object
     */
    public Commit getCommitObject() {
        return commitObject;
    }

    /**
     * Sets the state of an object just read from the given record. It is clean afterwards.
     */
    void restored(PersistentRecord record, int versionCount) {
        this.path = record.getPath();
        this.relativeVersion = record.getRelativeVersion();
        this.versionCount = versionCount;
        this.commitObject = record.getCommit();
        this.commit = commitObject.getId();
        this.deleted = record.isDeleted();
        this.dirty = false;
    }

    /**
     * Sets the state of an object just written as the given record, now its latest version.
     */
    void written(PersistentRecord record) {
        restored(record, record.getRelativeVersion());
    }
}
