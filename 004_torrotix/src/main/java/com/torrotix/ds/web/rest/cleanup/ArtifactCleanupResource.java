/*
 * Offers endpoints that start an artifact cleanup on a background thread, check the permissions
 * tied to rebuilding reference tracking, and list a component's archivable versions as JSON. A
 * static flag shared by all requests lets at most one requested cleanup run at a time, and the
 * cleanup event clears that flag when it finishes.
 */
package com.torrotix.ds.web.rest.cleanup;

import com.torrotix.ds.cleanup.ArtifactCleanup;
import com.torrotix.ds.cleanup.ArtifactCleanupScheduledEvent;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.config.VersionResource;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

/**
 * Provides REST access to {@link ArtifactCleanup} operations.
 */
@Path("/cleanup")
public class ArtifactCleanupResource {
    /**
     * Set true by the request that starts a cleanup. It is cleared in RequestedCleanupEvent's
     * finally block, so a cleanup that throws still allows a later request to start another.
     */
    private static AtomicBoolean requestedCleanupRunning = new AtomicBoolean();

    private static class RequestedCleanupEvent extends ArtifactCleanupScheduledEvent {
        @Override
        public void run() {
            try {
                super.run();
            }
            finally {
                requestedCleanupRunning.set(false);
            }
        }
    }

    @GET
    @Path("/rebuildReferenceTracking")
    @Produces("text/plain")
    public Response rebuildReferenceTracking() {
        // Both actions must pass. A failed assert ends the request before the OK response.
        SecuritySchemaHelper.getInstance().assertAction("Read Artifact Set List");
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        return Response.ok().build();
    }

    @GET
    @Path("/runCleanupNow")
    @Produces("text/plain")
    public Response runArtifactCleanupNow() {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // Only the caller that flips the flag from false to true starts a thread. Concurrent or
        // repeated calls still get 200 without starting a second cleanup.
        if (requestedCleanupRunning.compareAndSet(false, true)) {
            new Thread(new RequestedCleanupEvent()).start();
        }

        return Response.ok().build();
    }
    
    @GET
    @Path("/archivableVersions/{componentId}")
    @Produces("application/json")
    public JSONArray getArchivableVersions(
            @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        Component component = componentParam.getValue();
        JSONArray result = new JSONArray();
        // Versions come back in the list order given by ArtifactCleanup, and each one is rendered
        // by VersionResource.
        List<Version> archivableVersionList =
                new ArtifactCleanup(component).getArchivableVersions();
        for (Version version : archivableVersionList) {
            result.put(VersionResource.getInstance().toJSON(version));
        }

        return result;
    }
}
