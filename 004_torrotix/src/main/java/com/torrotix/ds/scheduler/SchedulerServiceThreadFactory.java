/*
 * Supplies threads for an executor, naming each one "Scheduler Thread N" and marking it as a
 * daemon so it does not keep the JVM running.
 */
package com.torrotix.ds.scheduler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SchedulerServiceThreadFactory implements ThreadFactory {
    private AtomicInteger counter;
    
    public SchedulerServiceThreadFactory() {
        this.counter = new AtomicInteger(0);
    }
    
    @Override
    public Thread newThread(Runnable runnable) {
        // Numbers are unique per factory, even under concurrent calls: 0, then 1.
        int threadNum = this.counter.getAndIncrement();
        String threadName = "Scheduler Thread " + threadNum;

        Thread thread = new Thread(runnable);
        thread.setName(threadName);
        thread.setDaemon(true);

        return thread;
    }
}
