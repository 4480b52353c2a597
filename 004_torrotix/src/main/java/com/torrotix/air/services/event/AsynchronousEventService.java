package com.torrotix.air.services.event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Delivers events on its own threads: sendEvent returns at once, and each event goes to its
 * listeners, in turn, on a pooled daemon thread.
 */
public class AsynchronousEventService extends EventService {

    private static final Logger log = Logger.getLogger(AsynchronousEventService.class);

    private final ExecutorService executor;

    public AsynchronousEventService() {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread result = new Thread(r, "Event Service " + count.getAndIncrement());
                result.setDaemon(true);
                return result;
            }
        });
    }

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
