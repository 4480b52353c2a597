/*
 * Builds the three runtime caches once, in static initializers, and returns the same shared
 * instances from every provider object. Only the snapshot cache capacity comes from a system
 * property, falling back to the default. The other two caches use the fixed default capacity of
 * 10.
 */
package com.torrotix.ds.subsys.deploy.runtime;

public class RuntimeCacheProviderImpl implements RuntimeCacheProvider {
    
    private static final String SNAPSHOT_CACHE_SIZE_KEY = "com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheProvider.snapshotCacheSize";
    
    private static final int SNAPSHOT_CACHE_SIZE_DEFAULT = 10;
    
    private static SnapshotCache snapshotCache;
    
    private static ApplicationProcessRequestCache applicationProcessRequestCache;
    
    private static ApplicationCache applicationCache;
    
    static {
        int capacity = getSnapshotCacheSizeSystemSetting();
        snapshotCache = new SnapshotCache(capacity);
    }
    
    static {
        int capacity = SNAPSHOT_CACHE_SIZE_DEFAULT;
        applicationProcessRequestCache = new ApplicationProcessRequestCache(capacity);
    }
    
    static {
        int capacity = SNAPSHOT_CACHE_SIZE_DEFAULT;
        applicationCache = new ApplicationCache(capacity);
    }
    
    private static int getSnapshotCacheSizeSystemSetting() {
        // Integer.getInteger falls back to the default when the property is absent or not a valid
        // integer. A value of 0 or -5 is also replaced with 10, because the base cache requires a
        // positive capacity.
        int setting = Integer.getInteger(SNAPSHOT_CACHE_SIZE_KEY, SNAPSHOT_CACHE_SIZE_DEFAULT);
        // Set to default if not positive
        if (setting <= 0) {
            setting = SNAPSHOT_CACHE_SIZE_DEFAULT;
        }
        return setting;
    }
    
    @Override
    public SnapshotCache getSnapshotCache() {
        return snapshotCache;
    }

    @Override
    public ApplicationProcessRequestCache getApplicationProcessRequestCache() {
        return applicationProcessRequestCache;
    }

    @Override
    public ApplicationCache getApplicationCache() {
        return applicationCache;
    }

}
