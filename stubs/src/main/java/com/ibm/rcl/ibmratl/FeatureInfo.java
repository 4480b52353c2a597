/*
 * Stand-in for the licence-server client library of this package, which no reachable
 * registry serves. Only the members the project calls are here. No licence server is reachable
 * through it: every licence request fails, whatever key, setting or date is given.
 */
package com.ibm.rcl.ibmratl;

/**
 * What a licence server reports about one feature. The stand-in never produces one.
 */
public interface FeatureInfo {

    int isAvailable();

    int isUsed();

    int getExpiryDays();
}
