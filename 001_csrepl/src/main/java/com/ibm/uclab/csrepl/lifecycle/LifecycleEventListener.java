package com.ibm.uclab.csrepl.lifecycle;

/**
 * Called by a Lifecycle when its owner starts and stops.
 */
public interface LifecycleEventListener {

    void onStart();

    void onStop();
}
