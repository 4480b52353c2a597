/*
 * Holds a snapshot's id, version, application id and the per-path configuration versions as a
 * fixed value. It can be built from raw parts or from a Snapshot. Lookups of unrecorded paths
 * return -1 instead of null.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.commons.util.Check;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ImmutableReadableSnapshot implements ReadableSnapshot {

    private final UUID id;
    private final long version;
    private final Map<String, Integer> path2version;
    private final UUID appId;
    
    public ImmutableReadableSnapshot(UUID id, long version, UUID appId, Map<String, Integer> path2version) {
        this.id = id;
        this.version = version;
        // The map is copied into a new HashMap before it is wrapped, so later changes to the
        // caller's map do not reach this object.
        this.path2version = Collections.unmodifiableMap(new HashMap<String, Integer>(path2version));
        this.appId = appId;
        Check.nonNull(id);
        Check.allNonNull(this.path2version);
        Check.nonNull(appId);
    }
    
    /**
     * Copies the Snapshot's current state, so later changes to that snapshot are not reflected
     * here.
     */
    public ImmutableReadableSnapshot(Snapshot snapshot) {
        this.id = snapshot.getId();
        this.version = snapshot.getVersion();
        this.path2version = Collections.unmodifiableMap(new HashMap<String, Integer>(snapshot.getPath2version()));
        this.appId = snapshot.getApplicationId();
        Check.nonNull(id);
        Check.allNonNull(path2version);
        Check.nonNull(appId);
    }
    
    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public Long getVersion() {
        return this.version;
    }

    @Override
    public Integer getConfigurationVersionForPath(String path) {
        // A path with no recorded version yields -1. SnapshotConfigurationBuilder likewise treats
        // -1 as a path the snapshot does not lock.
        Integer version = path2version.get(path);
        if (version == null) {
            version = -1;
        }
        return version;
    }

    /**
     * Counts the paths that have a recorded version.
     */
    public int getConfigurationVersionCount() {
        return path2version.size();
    }

    @Override
    public UUID getApplicationId() {
        return appId;
    }
    
}
