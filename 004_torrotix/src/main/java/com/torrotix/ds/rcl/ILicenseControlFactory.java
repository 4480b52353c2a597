/*
 * Declares the licensing-library operations this code relies on. These are global setup switches
 * (registry settings, node-locked mode, logging path, server host and port values, server version
 * check), fetching a license control by id, and building a License for a product, key, version and
 * copy count. Every method may throw LicenseException.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseException;

public interface ILicenseControlFactory {
	public void ignoreRegistrySettings(boolean ignore) throws LicenseException;

	public void useNodeLocked(boolean nodeLocked) throws LicenseException;

    public void initializeRCLLogging(String logPath) throws LicenseException;

	public void configureLicenseServerPortAtHostVals(String hostPortVals) throws LicenseException;

	public void checkServerVersion(String serverVersion) throws LicenseException;

    public LicenseControl getLicenseControl(String licenseControlID) throws LicenseException;
    
    public License newLicense(String productID, String committedOnlyLicenseKey, int featureVersion, int copies, int prodVersion, int[] baseBlock) throws LicenseException;
}
