/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal.resources;

import java.util.List;

/**
 * Where and how patterns are deployed: the cloud groups an environment uses.
 */
public interface EnvironmentProfile {

    long getId();

    String getName();

    String getDescription();

    List<CloudGroupReference> getCloudGroups();
}
