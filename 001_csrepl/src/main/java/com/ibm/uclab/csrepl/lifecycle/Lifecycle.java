package com.ibm.uclab.csrepl.lifecycle;

/**
 * The started/stopped state of a component. start() calls the listener's onStart once until
 * stop() is called, stop() calls onStop once after a start; repeated calls do nothing.
 */
public class Lifecycle {

    private final Object owner;
    private final LifecycleEventListener listener;
    private boolean running;

    public Lifecycle(Object owner, LifecycleEventListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        listener.onStart();
        running = true;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        listener.onStop();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * @throws LifecycleStoppedException if the owner is not running
     */
    public void checkRunning() {
        if (!isRunning()) {
            throw new LifecycleStoppedException("Not running: " + owner);
        }
    }
}
