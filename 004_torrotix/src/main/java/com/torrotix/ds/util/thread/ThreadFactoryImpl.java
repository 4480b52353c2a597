/*
 * Default factory that wraps each target in a fresh, unstarted ThreadWrapper.
 */
package com.torrotix.ds.util.thread;

public class ThreadFactoryImpl implements ThreadFactory {

    @Override
    public ThreadWrapper createThread(Runnable target) {
        return new ThreadWrapper(target);
    }

}
