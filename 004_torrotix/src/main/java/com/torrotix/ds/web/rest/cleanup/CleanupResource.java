/*
 * Exposes REST operations under /cleanup that start a cleanup run on demand and list a component's
 * archivable versions as JSON. A shared static flag guards the on-demand run so that only one
 * requested run is in flight at a time. The flag is set before the worker thread starts and is
 * cleared when that run ends. Archivable versions come from a Cleanup built for the resolved
 * component, and VersionResource converts each one to JSON.
 */
package com.torrotix.ds.web.rest.cleanup;

import com.torrotix.ds.cleanup.Cleanup;
import com.torrotix.ds.cleanup.CleanupScheduledEvent;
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

@Path("/cleanup")
public class CleanupResource {
    /**
     * Static so that every resource instance shares the same guard.
     */
    private static AtomicBoolean requestedCleanupRunning = new AtomicBoolean();

    private static class RequestedCleanupEvent extends CleanupScheduledEvent {
        @Override
        public void run() {
            try {
                super.run();
            }
            finally {
                // Cleared in finally so that an exception during the run does not block every
                // later request.
                requestedCleanupRunning.set(false);
            }
        }
    }

    @GET
    @Path("/rebuildReferenceTracking")
    public Response rebuildReferenceTracking() {
        return Response.ok().build();
    }

    @GET
    @Path("/runCleanupNow")
    public Response runCleanupNow() {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // Atomically claims the flag. If a requested run is already active, nothing new starts and
        // the call still returns OK.
        if(requestedCleanupRunning.compareAndSet(false, true)) {
            new Thread(new RequestedCleanupEvent()).start();
        }
        return Response.ok().build();
    }

    @GET
    @Path("/archivableVersions/{componentId}")
    @Produces("application/json")
    public JSONArray getArchivableVersions(@PathParam("componentId") ComponentParam componentParam)
                                                                                                   throws Exception {
        Component component = componentParam.getValue();
        JSONArray result = new JSONArray();

        List<Version> archivableVersionList = new Cleanup(component).getArchivableVersions();

        for (Version version : archivableVersionList) {
            result.put(VersionResource.getInstance().toJSON(version));
        }

        return result;
    }
}
