/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal.resources;

/**
 * An IP group as a cloud group reference names it.
 */
public interface IpGroupReference {

    long getId();

    String getName();
}
