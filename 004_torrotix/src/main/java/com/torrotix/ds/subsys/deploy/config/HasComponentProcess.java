package com.torrotix.ds.subsys.deploy.config;

/**
 * Implemented by owners of component processes that must react to a process name collision.
 */
public interface HasComponentProcess {

    /**
     * @param processName the name of the process which is the source of the collision
     * @param collidingProcessName the other process involved in the collision
     */
    public void handleProcessCollision(String processName, String collidingProcessName);
}
