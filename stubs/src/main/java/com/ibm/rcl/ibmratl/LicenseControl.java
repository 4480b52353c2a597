/*
 * Stand-in for the licence-server client library of this package, which no reachable
 * registry serves. Only the members the project calls are here. No licence server is reachable
 * through it: every licence request fails, whatever key, setting or date is given.
 */
package com.ibm.rcl.ibmratl;

/**
 * A connection to a licence server. The stand-in never produces one.
 */
public interface LicenseControl {

    void setRetryForever(boolean retryForever);

    void setLicensePath(String licensePath);

    /**
     * The features the server offers, or null when it cannot be asked.
     */
    String[] getFeatureList();

    FeatureInfo getFeatureInfo(String feature) throws LicenseException;

    boolean isFeatureAvailable(String feature) throws LicenseException;
}
