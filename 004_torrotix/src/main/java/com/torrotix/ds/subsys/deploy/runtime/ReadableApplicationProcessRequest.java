package com.torrotix.ds.subsys.deploy.runtime;

import java.util.List;
import java.util.UUID;

/**
 * A read-only application process request.
 */
public interface ReadableApplicationProcessRequest {
    
    /**
     * @return the request ID.
     */
    public UUID getId();
    
    /**
     * Get the version IDs for a component.
     * @param componentId the component ID.
     * @return the version IDs.
     */
    public List<UUID> getVersionIdsForComponentId(UUID componentId);
}
