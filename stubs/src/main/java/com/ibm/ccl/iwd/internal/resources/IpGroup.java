/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no server: it connects
 * only to a "stand-in cloud", a JSON file named by a file: URL (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal.resources;

/**
 * A group of IP addresses deployed systems take theirs from.
 */
public interface IpGroup {

    long getId();

    String getName();
}
