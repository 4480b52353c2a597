/*
 * Thin wrapper that owns one Thread, created unstarted, and forwards naming and launching to it.
 */
package com.torrotix.ds.util.thread;

public class ThreadWrapper {
    private Thread thread;

    public ThreadWrapper(Runnable target) {
        this.thread = new Thread(target);
    }

    public void setName(String name) {
        this.thread.setName(name);
    }


    /**
     * Runs the target on the calling thread; only start() launches a separate thread.
     */
    public void run() {
        this.thread.run();
    }

    public void start() {
        this.thread.start();
    }

}
