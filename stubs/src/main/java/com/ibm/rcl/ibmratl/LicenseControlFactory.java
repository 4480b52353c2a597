/*
 * Stand-in for the licence-server client library of this package, which no reachable
 * registry serves. Only the members the project calls are here. No licence server is reachable
 * through it: every licence request fails, whatever key, setting or date is given.
 */
package com.ibm.rcl.ibmratl;

/**
 * Entry point of the licence-server client. The settings are accepted and change nothing; every
 * call that would reach a licence server fails with LicenseServerUnreachableException.
 */
public final class LicenseControlFactory {

    private LicenseControlFactory() {
    }

    public static void initializeRCLLogging(String logConfigDir) throws LicenseException {
    }

    public static void ignoreRegistrySettings(boolean ignore) throws LicenseException {
    }

    public static void useNodeLocked(boolean nodeLocked) throws LicenseException {
    }

    public static void configureLicenseServerPortAtHostVals(String hostPortVals)
            throws LicenseException {
    }

    public static void checkServerVersion(String serverVersion) throws LicenseException {
        throw unreachable();
    }

    public static LicenseControl getLicenseControl(String licenseServerUrl)
            throws LicenseException {
        throw unreachable();
    }

    public static License newLicense(String feature, String key, int featureVersion, int count,
            int flags, int[] expiry) throws LicenseException {
        throw unreachable();
    }

    private static LicenseServerUnreachableException unreachable() {
        return new LicenseServerUnreachableException("No licence server is reachable");
    }
}
