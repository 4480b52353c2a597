package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.FeatureInfo;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseServerUnreachableException;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.subsys.deploy.license.LicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rcl.ILicenseStatus;
import com.torrotix.security.rcl.IManager;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Handles license access and license checks for agents.
 */
@Deprecated
public class RCLManager implements IManager {

    /** logging  */
    private static final Logger log = Logger.getLogger(RCLManager.class);

    /** singleton instance */
    private static RCLManager manager;
    
    /** The time (seconds) to keep a floating-use license if not being used */
    public static final int LINGER_TIME_FLOAT = 1800;
    
    /** The time (seconds) to keep an authorized-use license if not being used */
    public static final int LINGER_TIME_AUTH = 0;

    /**The numbers of days a license will be valid */
    public static final int EXPIRE_DAYS = 30;
    
    /**
     * Set by connect() and by testConnection(LicenseControl). testConnection() returns it without
     * contacting the server, so it stays false until one of those runs.
     */
    private boolean cachedConnected;
 
	/**
	 * Returns the singleton instance
	 */
    @Deprecated
    public static RCLManager getInstance() {
        // The instance is created lazily on the first call. Creating it configures RCL logging,
        // which happens once per instance.
        if (manager == null) {
            manager = new RCLManager();
        }
        return manager;
    }
    
    /**
     * Constructor.
     */
    private RCLManager() {
        // RCL logging is set up before this manager makes any connection.
        configureLogging();
    }

    /**
     * Throws the server-side LicenseException if no license object can be built or if checkout
     * reports status 2. Every caught library exception in this class sets status 2.
     */
    public void getAndCheckoutLicense(String id, String feature) {
        ILicenseStatus status = new LicenseStatus();
        License license = RCLManager.getInstance().getLicense(id, feature, status);
        // getLicense can return null without throwing and without setting status 2, so null has to
        // be checked on its own.
        if (status.getStatus() != 2 && license != null) {
            status = RCLManager.getInstance().checkout(license);

            // checkout never throws. It reports failure only through the returned status.
            if (status.getStatus() == 2) {
                throw new LicenseException(status.getMessage());
            }
        } else {
            throw new LicenseException("Unable to get license for " + id);
        }
    }

    /**
     * Checks to see if existing license.
     *
     * @return the License
     */
    @Deprecated
    public License checkExisting(License license, ILicenseStatus status) {
        License jmsl = null;

        // Returns the license only if the library reports a checked-out vendor string. Otherwise
        // it returns null and leaves the status untouched.
        try {
            if (license.Obtain_VendorString_CheckedOut_License() != null) {
                jmsl = license;
                status.setStatus(3);
            }
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            status.setStatus(2);
            status.setMessage(le.getLicenseError());
            log.error("Could not check existing license", le);
        }

        return jmsl;
    }

    @Deprecated
    public String[] checkServerFeatures(LicenseControl jms) {
        return jms.getFeatureList();
    }

    /**
     * Checks in a license.
     *
     * @return ILicenseStatus
     */
    @Deprecated
    public ILicenseStatus checkin(License license) {
        ILicenseStatus status = new LicenseStatus();

        // Check-in is attempted only for a license that is currently checked out. If checkExisting
        // fails, the status already holds 2 and its message, and no check-in is made.
        if (checkExisting(license, status) != null) {
            try {
                license.In_Name();
                status.setStatus(3);
            }
            catch (com.ibm.rcl.ibmratl.LicenseException le) {
                status.setStatus(2);
                status.setMessage(le.getLicenseError());
                log.error("Could not checkin license", le);
            }
        }

        return status;
    }

    /**
     *
     * Checks out a license with the licensing server.
     *
     * @return ILicenseStatus
     */
    @Deprecated
    public ILicenseStatus checkout(License license) {
        ILicenseStatus status = new LicenseStatus();

        try {
            // Skipping Out_Name for an already checked-out license stops repeated calls from
            // checking it out twice. In that case the status is not set to 3.
            if (license.Obtain_VendorString_CheckedOut_License() == null) {
                license.Out_Name();
                status.setStatus(3);
            }
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            status.setStatus(2);
            status.setMessage(le.getLicenseError());
            log.error("Could not checkout license", le);
        }

        return status;
    }

    /**
     * Connects to the license server.
     *
     * @return LicenseControl
     */
    @Deprecated
    public LicenseControl connect(ILicenseStatus status) {
        // The server URL is read from system configuration on every call, so a changed setting is
        // picked up on the next connect.
        return connect(
                SystemConfiguration.getInstance().getRclServerUrl(), status);
    }

    /**
     * Configure RCL logging
     */
    @Deprecated
    private void configureLogging() {
        log.info("Initializing RCL logging...");
        // Logging is configured from <server dir>/conf/server, which should hold
        // RCL_Log_Config.txt. A failure is only logged as a warning, and construction continues.
        File confDir = new File(UDeployServer.getInstance().getDir(), "conf");
        File serverConfDir = new File(confDir, "server");
        try {
            log.info("Using " + serverConfDir.getAbsolutePath() + "/RCL_Log_Config.txt");
            LicenseControlFactory.initializeRCLLogging(
                serverConfDir.getAbsolutePath());
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            log.warn("Failed to initialize RCL Logging: " + le.getMessage(),
                le);
        }
    }

    /**
     * Connects to the license server.
     *
     * @return LicenseControl
     */
    @Deprecated
    public LicenseControl connect(String url, ILicenseStatus status) {
        LicenseControl jms = null;

        try {
                // Set on the factory before the control is created.
                LicenseControlFactory.ignoreRegistrySettings(true);
                LicenseControl control = LicenseControlFactory.getLicenseControl(url);
                control.setRetryForever(true);
                // Status 3 means a control object exists, even when the connection test below
                // fails. Use testConnection() for reachability.
                status.setStatus(3);
                jms = control;
                // Refreshed on every connect. A failed test leaves it false, but the control is
                // still returned.
                cachedConnected = testConnection(control);
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            status.setStatus(2);
            status.setMessage(le.getLicenseError());
            log.error("Error connecting to RCL server", le);
        }

        return jms;
    }

    /**
     * Returns the number licences available on the RCL server with the
     * feature passed in.
     *
     * @param   feature         feature string required.
     * @param   licenseControl  connection to RCL.
     * @return  int             number of licenses available.
     */
    public int getAvailableLicenses(String feature,
            LicenseControl licenseControl) {

        int result = 0;

        try {
            FeatureInfo fi = licenseControl.getFeatureInfo(feature);
            result = fi.isAvailable();
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            // -1 lets callers tell a lookup failure apart from zero available licenses.
            result = -1;
            log.error("Error when checking for availble licenses", le);
        }

        return result;
    }

    /**
     *
     * Gets a license for the given agent id and feature.
     *
     * @param id         agent id
     * @param type       the feature string
     *
     * @return License
     */
    @Deprecated
    public License getLicense(String id,
                              String type,
                              ILicenseStatus status) {
        License jmsl = null;

        try {

            // Floating types linger 1800 s (30 minutes). Authorized types and any other string,
            // including null, linger 0 s.
            final int linger;
            if (UCDLicenseType.AUTHORIZED.getFeatureString().equals(type)) {
                linger = LINGER_TIME_AUTH;
            } else if (UCDLicenseType.ZOS_AUTHORIZED.getFeatureString().equals(type)) {
                linger = LINGER_TIME_AUTH;
            } else if (UCDLicenseType.FLOATING.getFeatureString().equals(type)) {
                linger = LINGER_TIME_FLOAT;
            } else if (UCDLicenseType.ZOS_FLOATING.getFeatureString().equals(type)) {
                linger = LINGER_TIME_FLOAT;
            } else {
                linger = LINGER_TIME_AUTH;
            }

            // The library takes the expiry as a one-element array, here 30 days.
            int[] expyDays = new int[1];
            expyDays[0] = EXPIRE_DAYS;
            jmsl = LicenseControlFactory.newLicense(type,
                                                    id,
                                                    5,
                                                    1,
                                                    linger,
                                                    expyDays);

            // If newLicense returns null without throwing, the status is left unchanged.
            if (jmsl != null) {
                status.setStatus(3);
            }
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            status.setStatus(2);
            status.setMessage(le.getLicenseError());
            log.error("Could not get license", le);
        }

        return jmsl;
    }


    /**
     * Returns the number of days until a license expires
     *
     * @param   feature         feature string required.
     * @param   license         LicenseControl connected.
     * @return  int             number of days left until expiration.
     */
    public int getLicenseExpiration(String feature, LicenseControl license) {
        // Stays -1 when the feature lookup fails.
        int result = -1;

        try {
            FeatureInfo fi = license.getFeatureInfo(feature);
            result = fi.getExpiryDays();
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            log.error("Could not get license expiration", le);
        }

        return result;
    }

    /**
     * Returns the number licences checked out on the RCL server with the
     * feature passed in.
     *
     * @param   license         LicenseControl connected.
     * @param   feature         feature string required.
     * @return  int             number of licenses used.
     */
    public int getUsedLicenses(String feature, LicenseControl license) {

        // Stays -1 when the feature lookup fails.
        int result = -1;

        try {
            FeatureInfo fi = license.getFeatureInfo(feature);
            result = fi.isUsed();
        }
        catch (com.ibm.rcl.ibmratl.LicenseException le) {
            log.error("Could not get used licenses", le);
        }

        return result;
    }
    
    /**
     * Reserve a license "lease" for the given item
     * @param item to reserve for
     * @param license from connection
     * @param feature to reserve of
     * @return true if able to reserve
     */
    @Deprecated
    public boolean reserve(SecurityUser item, LicenseControl license, String feature) {
        // Always throws, so the boolean result is never produced.
        throw new IllegalStateException("Cannot reserve");
    }

    /**
     * Unlease a license for given item
     * @param item id to free lease
     * @return true if complete
     */
    @Deprecated
    public boolean unreserve(SecurityUser item) {
        // Always throws, so the boolean result is never produced.
        throw new IllegalStateException("Cannot unreserve");
    }

    /**
     * test connection to RCL server.
     * @return true if connected
     */
    public boolean testConnection() {
        return cachedConnected;
    }
    
    /**
     * test connection to RCL server.
     * @param control connection to test
     * @return true if connected
     */
    public boolean testConnection(LicenseControl control) {
        // A null control counts as not connected and still clears the cached flag.
        boolean result = false;
        if (control != null) {
            try {
                // A null feature list is treated as a failed connection.
                if (control.getFeatureList() == null) {
                    throw new LicenseServerUnreachableException(
                            "Connection could not be established to License Server");
                }
                result = true;
            }
            catch (com.ibm.rcl.ibmratl.LicenseException le) {
                log.error(le.getMessage());
            }
        }
        // Every call overwrites the cached flag that testConnection() returns.
        cachedConnected = result;
        return result;
    }
}
