/*
 * SecurityEvent sends listener runners to fireEventOnCommit and its list reset to
 * queueFinallyWork.
 */
package com.torrotix.security.persistence;

public interface EventFactory {
    public void fireEventOnCommit(Runnable work);

    public void queueFinallyWork(Runnable work);
}
