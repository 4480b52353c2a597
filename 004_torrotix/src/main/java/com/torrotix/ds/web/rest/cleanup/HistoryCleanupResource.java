/*
 * Lets a user holding all permissions start a history cleanup on demand, and sends 403 to anyone
 * else. A static flag shared by all requests keeps at most one requested cleanup running. The
 * cleanup runs on a named thread from the platform ThreadFactory, and its event clears the flag
 * when it ends, whether normally or by an exception.
 */
package com.torrotix.ds.web.rest.cleanup;

import com.torrotix.ds.cleanup.HistoryCleanupScheduledEvent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.util.thread.ThreadFactory;
import com.torrotix.ds.util.thread.ThreadWrapper;
import com.torrotix.security.SecurityConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Provides REST access to start a history cleanup on request.
 */
@Path("/historyCleanup")
public class HistoryCleanupResource {
    private final static Logger log = Logger.getLogger(HistoryCleanupResource.class);
    /**
     * Set true by the request that starts a cleanup and cleared in RequestedHistoryCleanupEvent's
     * finally block.
     */
    private static AtomicBoolean requestedCleanupRunning = new AtomicBoolean();

    private static class RequestedHistoryCleanupEvent extends HistoryCleanupScheduledEvent {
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

    @POST
    @Path("/runCleanupNow")
    @Produces("text/plain")
    public Response runCleanupNow() {
        // The current user's id is checked for all permissions, and a user without them gets a
        // FORBIDDEN response rather than an exception.
        boolean isAdmin = SecurityConfiguration.getInstance()
                .isUserWithAllPermissions(UserLookup.getUser().getId());
        if (!isAdmin) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Only the caller that flips the flag from false to true starts a thread. A call made
        // while a cleanup is running is just logged and still gets 200, so the response does not
        // show whether a new run began.
        if (requestedCleanupRunning.compareAndSet(false, true)) {
            log.debug("Starting History Cleanup by request.");
            ThreadWrapper cleanupThread = getThreadFactory().createThread(new RequestedHistoryCleanupEvent());
            // The name is set before start() so the thread carries it for its whole run.
            cleanupThread.setName("HistoryCleanup");
            cleanupThread.start();
        }
        else {
            log.debug("Cannot start History Cleanup. History Cleanup is already running.");
        }

        return Response.ok().build();
    }

    /**
     * @return The {@link ThreadFactory}
     */
    private ThreadFactory getThreadFactory() {
        return FactoryLookup.getThreadFactory();
    }

}
