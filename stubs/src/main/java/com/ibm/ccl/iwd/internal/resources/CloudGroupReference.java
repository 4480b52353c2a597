/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal.resources;

import java.util.List;

/**
 * A cloud group as an environment profile names it, with the IP groups it uses there.
 */
public interface CloudGroupReference {

    long getId();

    String getName();

    List<IpGroupReference> getIpGroups();
}
