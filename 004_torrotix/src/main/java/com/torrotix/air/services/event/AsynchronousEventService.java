package com.torrotix.air.services.event;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Delivers events on its own threads: sendEvent returns at once, and each event goes to its
 * listeners, in turn, on a pooled daemon thread.
 */
public class AsynchronousEventService extends EventService {

    private static final Logger log = Logger.getLogger(AsynchronousEventService.class);

    private final ExecutorService executor = Executors.newCachedThreadPool(
            new NamedThreadFactory("Event Service", NamedThreadFactory.ThreadMode.DAEMON));

    /**
     * An event sent after shutdown is logged and dropped.
     */
    @Override
    public void sendEvent(final Event event) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
        catch (RejectedExecutionException e) {
            log.warn("Event service is shut down; dropped " + event);
        }
    }

    @Override
    public void waitForShutdown() {
        executor.shutdown();
        try {
            while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                log.info("Waiting for event listeners to finish");
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
