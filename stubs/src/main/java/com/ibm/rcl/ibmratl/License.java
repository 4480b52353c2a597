/*
 * Stand-in for the licence-server client library of this package, which no reachable
 * registry serves. Only the members the project calls are here. No licence server is reachable
 * through it: every licence request fails, whatever key, setting or date is given.
 */
package com.ibm.rcl.ibmratl;

/**
 * A licence for one feature, checked out from and in to a licence server. The stand-in never
 * produces one.
 */
public interface License {

    /**
     * The vendor string of the licence if it is checked out, otherwise null.
     */
    String Obtain_VendorString_CheckedOut_License() throws LicenseException;

    void Out_Name() throws LicenseException;

    void In_Name() throws LicenseException;

    String getKeyString();

    void SetNoLicenseWizard();
}
