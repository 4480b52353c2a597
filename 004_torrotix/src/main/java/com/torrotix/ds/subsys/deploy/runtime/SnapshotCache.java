/*
 * Caches immutable read-only copies of snapshots on top of the capacity-bounded,
 * least-recently-used base cache, keyed by snapshot id plus version. A snapshot is stored only
 * when its configuration version count reaches a threshold read from a system property. Smaller
 * snapshots are rebuilt on every call and never kept. Each cache event is logged at debug level
 * through the base class hooks.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.deploy.config.ImmutableReadableSnapshot;
import com.torrotix.ds.subsys.deploy.config.ReadableSnapshot;
import com.torrotix.ds.subsys.deploy.config.Snapshot;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Cache of immutable snapshot representations, keyed by snapshot id and version.
 * <P>
 * K: SnapshotCache.SnapshotKey
 * <P>
 * RT: ReadableSnapshot
 * <P>
 * T: Snapshot
 */
public class SnapshotCache extends RuntimeCache<SnapshotCache.SnapshotKey, ReadableSnapshot, Snapshot> {

    private static final Logger log = Logger.getLogger(SnapshotCache.class);
    
    /**
     * Because a null version is stored as 0, an unversioned snapshot and a version-0 snapshot
     * share the same key and cache entry.
     */
    public static final class SnapshotKey {
        private final UUID id;
        private final long version;

        public SnapshotKey(ReadableSnapshot snapshot) {
            this.id = snapshot.getId();
            Long version = snapshot.getVersion();
            if (version != null) {
                this.version = version;
            }
            else {
                this.version = 0;
            }
            // The id is checked after the fields are assigned, so a snapshot with a null id fails
            // here instead of later in equals or hashCode.
            Check.nonNull(this.id);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SnapshotKey) {
                SnapshotKey rhs = (SnapshotKey) obj;
                return this.id.equals(rhs.id) && this.version == rhs.version;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 13;
            result = 31 * result + id.hashCode();
            // Folds the 64-bit version into 32 bits by XOR-ing its high and low halves, the same
            // way Long.hashCode does. For version 1 the term is 1.
            result = 31 * result + (int) (version ^ (version >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return String.format("Snapshot-%s:%d", id, Long.valueOf(version));
        }
        
        /**
         * Matches a snapshot against this key without building a new key, treating a null version
         * as 0 just like the constructor. A snapshot with a null id never matches.
         */
        public boolean isKeyFor(final ReadableSnapshot snapshot) {
            final UUID snapshotId = snapshot.getId();
            if (this.id == snapshotId || this.id.equals(snapshotId)) {
                final Long otherVersion = snapshot.getVersion();
                if (otherVersion == null) {
                    return this.version == 0;
                }
                return this.version == otherVersion.longValue();
            }
            return false;
        }
        
    }
    
    /**
     * System property holding the minimum number of configuration items required before a snapshot is cached.
     * 
     */
    private static final String MIN_CONFIG_TO_CACHE_KEY = "com.torrotix.ds.subsys.deploy.runtime.SnapshotCache.minConfigToCache";
    
    /**
     * The default value when the system property is not specified or negative.
     * 
     */
    static final int MIN_CONFIG_TO_CACHE_DEFAULT = 10000;
    
    /**
     * The value is read once per cache instance, so changing the property later has no effect on
     * an existing cache.
     */
    final int minConfigToCache;

    public SnapshotCache(int capacity) {
        super(capacity);
        this.minConfigToCache = getMinConfigToCacheSystemSetting();
    }

    @Override
    public synchronized ReadableSnapshot getCached(Snapshot object) {
        // A rejected snapshot is still returned, as a fresh ImmutableReadableSnapshot. It is not
        // stored, so the next call builds it again.
        return super.getCached(object);
    }

    @Override
    public synchronized ReadableSnapshot getCachedByKey(SnapshotKey key) {
        return super.getCachedByKey(key);
    }

    @Override
    protected ReadableSnapshot createRT(Snapshot object) {
        return new ImmutableReadableSnapshot(object);
    }

    @Override
    protected SnapshotKey getKey(ReadableSnapshot robject) {
        // On lookup the base class passes the raw Snapshot here, which it can do because Snapshot
        // is a ReadableSnapshot. The key therefore comes from the source object's id and version,
        // before any conversion.
        return new SnapshotKey(robject);
    }

    @Override
    protected boolean acceptRT(ReadableSnapshot robject) {
        //
        // If the minimum has been set to zero, then
        // there is no lower limit to the configuration
        // items in the snapshot that is cached. If
        // the minimum has been set to any positive
        // integer, then only choose to cache the snapshot
        // if the snapshot equals or exceeds that value.
        //
        if (this.minConfigToCache == 0) {
            return true;
        }
        // Only ImmutableReadableSnapshot exposes a count, and createRT always builds one. With the
        // default minimum of 10000, a snapshot holding 9999 configuration versions is rejected and
        // one holding 10000 is stored.
        if (robject instanceof ImmutableReadableSnapshot) {
            final ImmutableReadableSnapshot snapshot = (ImmutableReadableSnapshot) robject;
            if (snapshot.getConfigurationVersionCount() >= this.minConfigToCache) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onAdd(ReadableSnapshot robject) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache add: snapshot=%s version=%d", robject.getId(), robject.getVersion()));
        }
    }

    @Override
    protected void onEvict(ReadableSnapshot robject) {        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache evict: snapshot=%s version=%d", robject.getId(), robject.getVersion()));
        }
    }

    @Override
    protected void onHit(ReadableSnapshot robject) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache hit: snapshot=%s version=%d", robject.getId(), robject.getVersion()));
        }
    }

    @Override
    protected void onMiss(final SnapshotKey key) {
        super.onMiss(key);
        if (log.isDebugEnabled()) {
            // The key's fields are read directly, so a lookup for an unversioned snapshot logs
            // version 0.
            log.debug(String.format("Cache miss: snapshot=%s version=%d", key.id, key.version));
        }
    }

    @Override
    protected void onReject(ReadableSnapshot robject) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache reject: snapshot=%s version=%d", robject.getId(), robject.getVersion()));
        }
    }

    private int getMinConfigToCacheSystemSetting() {
        // A value of 0 is kept and means every snapshot is cached. A negative, missing or
        // unparseable value falls back to 10000.
        int setting = Integer.getInteger(MIN_CONFIG_TO_CACHE_KEY, MIN_CONFIG_TO_CACHE_DEFAULT);
        // Set to default if negative
        if (setting < 0) {
            setting = MIN_CONFIG_TO_CACHE_DEFAULT;
        }
        return setting;
    }

}
