/*
 * Read access to a snapshot's identity, owning application and per-path configuration versions.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.UUID;

public interface ReadableSnapshot {

    public UUID getId();

    public Long getVersion();

    public Integer getConfigurationVersionForPath(String path);

    public UUID getApplicationId();
}
