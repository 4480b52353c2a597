/*
 * Contract for producing a ThreadWrapper around a runnable, so callers can swap implementations.
 */
package com.torrotix.ds.util.thread;

public interface ThreadFactory {
    public ThreadWrapper createThread(Runnable target);
}
