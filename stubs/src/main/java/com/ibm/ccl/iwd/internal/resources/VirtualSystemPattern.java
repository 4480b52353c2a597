/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal.resources;

/**
 * A pattern a virtual system can be deployed from.
 */
public interface VirtualSystemPattern {

    long getId();

    String getName();

    String getDescription();
}
