/*
 * Supplies the three runtime caches: snapshots, application process requests and applications.
 */
package com.torrotix.ds.subsys.deploy.runtime;

public interface RuntimeCacheProvider {

    public SnapshotCache getSnapshotCache();

    public ApplicationProcessRequestCache getApplicationProcessRequestCache();

    public ApplicationCache getApplicationCache();

}
