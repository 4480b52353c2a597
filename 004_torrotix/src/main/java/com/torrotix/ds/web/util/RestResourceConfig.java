package com.torrotix.ds.web.util;

import com.sun.jersey.api.core.PackagesResourceConfig;
import com.torrotix.ds.web.rest.cleanup.CleanupResource;

import java.util.Map;

/**
 * The /rest resources: every resource of the packages the web descriptor names, except
 * CleanupResource, which serves the same /cleanup paths as the fuller ArtifactCleanupResource.
 */
public class RestResourceConfig extends PackagesResourceConfig {

    public RestResourceConfig(Map<String, Object> props) {
        super(props);
        getClasses().remove(CleanupResource.class);
    }
}
