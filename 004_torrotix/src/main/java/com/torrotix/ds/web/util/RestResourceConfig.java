package com.torrotix.ds.web.util;

import com.sun.jersey.api.core.PackagesResourceConfig;
import com.torrotix.ds.web.rest.TxResourceMethodDispatchProvider;
import com.torrotix.ds.web.rest.cleanup.CleanupResource;

import java.util.Map;

/**
 * The /rest resources: every resource of the packages the web descriptor names, except
 * CleanupResource, which serves the same /cleanup paths as the fuller ArtifactCleanupResource.
 * /security and /cli-internal take it too, with the /rest exception mappers among their packages:
 * the transaction dispatch provider, which lies in no package of theirs, is added by its class.
 */
public class RestResourceConfig extends PackagesResourceConfig {

    public RestResourceConfig(Map<String, Object> props) {
        super(props);
        getClasses().remove(CleanupResource.class);
        getClasses().add(TxResourceMethodDispatchProvider.class);
    }
}
