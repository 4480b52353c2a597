package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after a pool, "name-1", "name-2" and so on, so that thread dumps and logs
 * show which pool a thread belongs to.
 */
public class NamedThreadFactory implements ThreadFactory {

    public enum ThreadMode {
        /** Threads that do not keep the JVM alive. */
        DAEMON,
        /** Threads that keep the JVM alive until they end. */
        NON_DAEMON
    }

    private final String name;
    private final ThreadMode mode;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, ThreadMode mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread result = new Thread(r, name + "-" + count.incrementAndGet());
        result.setDaemon(mode == ThreadMode.DAEMON);
        return result;
    }
}
