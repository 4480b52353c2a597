/*
 * Turns the static license-control factory calls into methods of one shared object. A caller gets
 * that object from getInstance, and each method hands its arguments to the static call of the same
 * name and returns or throws whatever that call does.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;

/**
 * The licence-server client's static LicenseControlFactory behind the ILicenseControlFactory
 * interface, so that callers can be given another implementation. Every call is passed on
 * unchanged.
 */
public class UCDLicenseControlFactory implements ILicenseControlFactory {

    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares this
     * one object.
     */
    private static final UCDLicenseControlFactory instance = new UCDLicenseControlFactory();

    public static UCDLicenseControlFactory getInstance() {
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private UCDLicenseControlFactory() {
    }

    @Override
    public void ignoreRegistrySettings(boolean ignore) throws LicenseException {
        // Settings made through these methods live in the static factory rather than in this
        // object, so they affect every user of LicenseControlFactory in the same class loader.
        LicenseControlFactory.ignoreRegistrySettings(ignore);
    }

    @Override
    public void useNodeLocked(boolean nodeLocked) throws LicenseException {
        LicenseControlFactory.useNodeLocked(nodeLocked);
    }

    @Override
    public void initializeRCLLogging(String logPath) throws LicenseException {
        LicenseControlFactory.initializeRCLLogging(logPath);
    }

    @Override
    public void configureLicenseServerPortAtHostVals(String hostPortVals)
            throws LicenseException {
        LicenseControlFactory.configureLicenseServerPortAtHostVals(hostPortVals);
    }

    @Override
    public void checkServerVersion(String serverVersion) throws LicenseException {
        LicenseControlFactory.checkServerVersion(serverVersion);
    }

    @Override
    public LicenseControl getLicenseControl(String licenseControlID) throws LicenseException {
        return LicenseControlFactory.getLicenseControl(licenseControlID);
    }

    @Override
    public License newLicense(String productID, String committedOnlyLicenseKey,
            int featureVersion, int copies, int prodVersion, int[] baseBlock)
            throws LicenseException {
        // The baseBlock array is passed through as it is; no copy is made here.
        return LicenseControlFactory.newLicense(productID, committedOnlyLicenseKey,
            featureVersion, copies, prodVersion, baseBlock);
    }
}
