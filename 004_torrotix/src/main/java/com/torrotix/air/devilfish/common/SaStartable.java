package com.torrotix.air.devilfish.common;

/**
 * A part of the server-agent message container that is started and stopped with it.
 */
public interface SaStartable {
    void start();

    void stop();

    boolean isStarted();
}
