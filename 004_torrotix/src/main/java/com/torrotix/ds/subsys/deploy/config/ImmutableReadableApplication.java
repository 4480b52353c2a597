/*
 * Takes a read-only view of an Application's id, version and component id set at construction.
 * Callers get the component ids through an unmodifiable wrapper.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class ImmutableReadableApplication implements ReadableApplication {

    private final UUID id;
    private final Long version;
    private final Set<UUID> compIds;

    public ImmutableReadableApplication(Application app) {
        this.id = app.getId();
        this.version = app.getVersion();
        this.compIds = app.getComponentIdSet();
    }
    
    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Long getVersion() {
        return version;
    }

    @Override
    public Set<UUID> getComponentIdSet() {
        // The wrapper blocks callers from adding or removing ids through the returned set.
        return Collections.unmodifiableSet(compIds);
    }

}
