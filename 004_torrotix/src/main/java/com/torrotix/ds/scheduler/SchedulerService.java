package com.torrotix.ds.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The server's pool for work run later or at fixed intervals. Its threads are daemon threads named
 * "Scheduler Thread n".
 */
public class SchedulerService extends ScheduledThreadPoolExecutor {

    /**
     * @param threads the number of threads kept in the pool
     */
    public SchedulerService(int threads) {
        super(threads, new SchedulerServiceThreadFactory());
    }
}
