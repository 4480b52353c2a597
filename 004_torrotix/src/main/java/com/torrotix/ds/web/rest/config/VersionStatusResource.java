/*
 * Builds the basic JSON for a version status. It starts from StatusResource's JSON for the wrapped
 * status and then adds the id, the creation time, and the user's actual name.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.web.rest.status.StatusResource;

import org.codehaus.jettison.json.JSONObject;

/**
 * RESTful service resource for Version Status.
 */
public class VersionStatusResource extends AbstractResource<VersionStatus> {

    public static VersionStatusResource getInstance() {
        return new VersionStatusResource();
    }
    
    @Override
    protected JSONObject getBasicJSON(VersionStatus target) throws Exception {
        JSONObject      result = StatusResource.getInstance().toJSON(target.getStatus());
        
        result.put("id", target.getId());
        result.put("created", target.getCreatedTime());
        // The null check writes a null user field instead of failing when no user is recorded.
        result.put("user", target.getUser() == null ? null : target.getUser().getActualName());
        
        return result;
    }
}
