/*
 * Keeps an application process request as a read-only snapshot: a request id plus, for each
 * component id, the list of version ids chosen for it. Each constructor copies its input into new
 * collections and wraps them unmodifiable, so later changes to the source map, lists or request do
 * not show through. Lookups return an empty list rather than null.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An immutable, readable application process request.
 */
public final class ImmutableReadableApplicationProcessRequest
        implements ReadableApplicationProcessRequest {
    
    /** The request id. */
    private final UUID id;
    
    /** The component ID to version IDs mapping. */
    private final Map<UUID, List<UUID>> componentId2versionIds;
    
    /**
     * Constructor.
     * @param id the request ID.
     * @param componentId2versionIds the mapping.
     */
    public ImmutableReadableApplicationProcessRequest(
            UUID id, Map<UUID, List<UUID>> componentId2versionIds) {
        this.id = id;
        // Rebinds the parameter, which shadows the field, to a fresh HashMap, so the setValue
        // calls in the loop replace lists in this copy and never in the caller's map. A null list
        // value fails at size() below.
        componentId2versionIds = new HashMap<UUID, List<UUID>>(componentId2versionIds);
        for (Map.Entry<UUID, List<UUID>> e : componentId2versionIds.entrySet()) {
            List<UUID> uuids = e.getValue();
            // A one-element list becomes an immutable singleton; any other size, zero included, is
            // copied into a new ArrayList and wrapped unmodifiable.
            if (uuids.size() == 1) {
                uuids = Collections.singletonList(uuids.get(0));
            }
            else {
                uuids = Collections.unmodifiableList(new ArrayList<UUID>(e.getValue()));
            }
            e.setValue(uuids);
            Check.allNonNull(uuids);
        }
        this.componentId2versionIds = Collections.unmodifiableMap(componentId2versionIds);
        // The id and the map contents are checked only after every list has been copied.
        Check.nonNull(id);
        Check.allNonNull(componentId2versionIds);
    }
    
    /**
     * Constructor.
     * @param request the request to create the immutable request from.
     */
    public ImmutableReadableApplicationProcessRequest(ApplicationProcessRequest request) {
        this.id = request.getId();
        
        // Maps each component id to the ids of its Version objects in list order, e.g. versions
        // with ids A and B become [A, B]; the singleton case is wrapped unmodifiable as well.
        Map<UUID, List<UUID>> map = new HashMap<UUID, List<UUID>>();
        for (Map.Entry<UUID, List<Version>> e
                : request.getComponentId2versions().entrySet()) {
            List<Version> versions = e.getValue();
            List<UUID> uuids;
            if (versions.size() == 1) {
                uuids = Collections.singletonList(versions.get(0).getId());
            }
            else {
                uuids = new ArrayList<UUID>(versions.size());
                for (Version v : versions) {
                    uuids.add(v.getId());
                }
            }
            Check.allNonNull(uuids);
            map.put(e.getKey(), Collections.unmodifiableList(uuids));
        }
        this.componentId2versionIds = Collections.unmodifiableMap(map);
        Check.nonNull(this.id);
        Check.allNonNull(this.componentId2versionIds);
    }

    @Override
    public UUID getId() {
        return this.id;
    }


    @Override
    public List<UUID> getVersionIdsForComponentId(UUID componentId) {
        // Returns the stored unmodifiable list, or an empty list when componentId is null or has
        // no entry, so callers never receive null.
        List<UUID> result = null;
        if (componentId != null) {
            result = this.componentId2versionIds.get(componentId);
        }
        if (result == null) {
            result = Collections.emptyList();
        }
        
        return result;
    }
}
