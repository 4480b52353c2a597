package com.torrotix.ds.subsys.deploy.runtime;

/**
 * Serves as a globally accessible provider of various object caches in the runtime data access layer.
 */
public class RuntimeCacheLookup {

    /**
     * Static and non-final, so the provider can be replaced. Every getter reads it at call time.
     */
    protected static RuntimeCacheProvider provider = new RuntimeCacheProviderImpl();

    /**
     * @return Cache for CS snapshots
     */
    public static SnapshotCache getSnapshotCache() {
        return provider.getSnapshotCache();
    }

    /**
     * @return Cache for application process requests
     */
    public static ApplicationProcessRequestCache getApplicationProcessRequestCache() {
        return provider.getApplicationProcessRequestCache();
    }

    /**
     * @return Cache for applications
     */
    public static ApplicationCache getApplicationCache() {
        return provider.getApplicationCache();
    }
    
}
