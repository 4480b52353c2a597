/*
 * Read access to an application's id, version and component ids.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.Set;
import java.util.UUID;

public interface ReadableApplication {

    public UUID getId();

    public Long getVersion();

    public Set<UUID> getComponentIdSet();

}
