/*
 * Holds a single RCL LicenseControl connection and exposes license lookups, creation, checkout and
 * check-in over it. init, or connect directly, must run first, because every query calls
 * assertConnected and throws a RuntimeException while no control is set. init reads the server URL
 * from system configuration inside a transaction. connect then sets up RCL logging from the
 * server's conf/server directory and opens a control that retries forever. Licenses are built by
 * getLicense, which picks a linger time by type, and whether a license is in use is judged by a
 * non-null checked-out vendor string.
 */
package com.torrotix.ds.rcl;

import com.ibm.rcl.ibmratl.FeatureInfo;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The goal of this class is to wrap the basic RCL api functionality
 * in a more usable fashion, using the enum UCDLicenseType.
 */
public class UCDRclWrapper {

    /** logging  */
    private static final Logger log = Logger.getLogger(UCDRclWrapper.class);

    /** The time (seconds) to keep a floating-use license if not being used */
    private static final int LINGER_TIME_FLOAT = 1800;

    /** The time (seconds) to keep an authorized-use license if not being used */
    private static final int LINGER_TIME_AUTH = 0;

    /** The number of days that a license is valid */
    private static final int EXPIRE_DAYS = 30;

    /**
     * Null until connect succeeds, and only connect assigns it, so once set, isConnected stays
     * true for the life of the wrapper.
     */
    private LicenseControl control;

    public boolean isConnected() {
        return control != null;
    }

    private void assertConnected() {
        if (!isConnected()) {
            throw new RuntimeException("No RCL Connection");
        }
    }

    private void configureLogging() {
        log.debug("Initializing RCL logging...");
        File confDir = new File(UDeployServer.getInstance().getDir(), "conf");
        File serverConfDir = new File(confDir, "server");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Configuring RCL logging with: " + serverConfDir.getAbsolutePath() + "/RCL_Log_Config.txt");
            }
            // A failure here only logs a warning, and connect carries on opening the control
            // anyway.
            LicenseControlFactory.initializeRCLLogging(serverConfDir.getAbsolutePath());
        }
        catch (LicenseException e) {
            log.warn("Failed to initialize RCL Logging: " + e.getMessage(), e);
        }
    }

    /**
     * initialize connection
     */
    public void init() {
        // Skipped when already connected, so repeated init calls keep the first connection.
        if (!isConnected()) {
            TxManager txman = UDTxManagerLookup.get();
            String connectionString;
            try {
                // The begin/commit pair with end in finally closes the transaction even if reading
                // the URL throws.
                txman.begin();
                connectionString = SystemConfiguration.getInstance().getRclServerUrl();
                txman.commit();
            } finally {
                txman.end();
            }

            // A LicenseException is only logged, which leaves control null, so later calls fail
            // with "No RCL Connection".
            try {
                connect(connectionString);
            } catch (LicenseException e) {
                log.error("Could not establish connection to RCL");
            }
        }
    }

    public void connect(String connectionString) throws LicenseException {
        configureLogging();
        LicenseControlFactory.ignoreRegistrySettings(true);
        LicenseControl licenseControl = LicenseControlFactory.getLicenseControl(connectionString);
        licenseControl.setLicensePath(connectionString);
        licenseControl.setRetryForever(true);
        // Assigned last, so if getLicenseControl or the setters throw, the previous control, or
        // null, is kept.
        this.control = licenseControl;
    }

    /**
     * Returns the number licences available on the RCL server with the feature passed in.
     *
     * @param type the license type whose feature is checked
     */
    public int getAvailableLicenses(UCDLicenseType type) {
        assertConnected();
        int result = 0;
        // A failed query also yields 0, the same value as no licenses available.
        try {
            FeatureInfo featureInfo = control.getFeatureInfo(type.getFeatureString());
            result = featureInfo.isAvailable();
        }
        catch (LicenseException e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    public boolean isCheckedOut(License license) {
        assertConnected();
        boolean result = false;
        try {
            // Checked out means RCL returns a non-null vendor string, and an exception counts as
            // not checked out.
            result = license.Obtain_VendorString_CheckedOut_License() != null;
        }
        catch (LicenseException e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    public boolean isInUse(License license) {
        assertConnected();
        boolean result = false;
        try {
            result = license.Obtain_VendorString_CheckedOut_License() != null;
        }
        catch (LicenseException e) {
            log.error("Failed to determine if license ( " + license.getKeyString() + ") is in use", e);
        }

        return result;
    }

    public void checkin(License license) {
        assertConnected();
        try {
            // Check-in happens only when the license is in use, and an error while testing use
            // counts as not in use. Errors from In_Name are logged, not thrown.
            if (isInUse(license)) {
                license.In_Name();
            }
        }
        catch (LicenseException e) {
            log.error("Unable to check-in license ("+license.getKeyString()+")", e);
        }
    }

    /**
     * Unlike checkin, a LicenseException from Out_Name propagates to the caller.
     */
    public void checkout(License license) throws LicenseException {
        assertConnected();
        // only checkout a license if we have not already done so
        if (!isInUse(license)) {
            license.Out_Name();
        }
    }

    public License getLicense(String id, String feature, int linger, int expDays) throws LicenseException {
        assertConnected();
        int[] expyDays = new int[1];
        expyDays[0] = expDays;
        // The expiry days go in as a one-element array.
        License license = LicenseControlFactory.newLicense(feature, id, 2, 1, linger, expyDays);

        license.SetNoLicenseWizard();

        return license;
    }

    public License getLicenseForServer(String id, UCDLicenseType type) throws LicenseException {
        // Server licenses always use linger 0 and 30 expiry days, whatever the type.
        return getLicense(id, type.getFeatureString(), LINGER_TIME_AUTH, EXPIRE_DAYS);
    }

    public License getLicenseForAgent(Agent agent, UCDLicenseType type) throws LicenseException {
        return getLicenseForAgent(agent.getId().toString(), type);
    }

    public License getLicenseForAgent(String id, UCDLicenseType type) throws LicenseException {
        assertConnected();
        // FLOATING and ZOS_FLOATING keep the license for 1800 seconds, that is 30 minutes, after
        // last use. Every other type, including PROVISIONED and the server kinds, gets 0.
        final int linger;
        if (UCDLicenseType.AUTHORIZED == type) {
            linger = LINGER_TIME_AUTH;
        } else if (UCDLicenseType.ZOS_AUTHORIZED == type) {
            linger = LINGER_TIME_AUTH;
        } else if (UCDLicenseType.FLOATING == type) {
            linger = LINGER_TIME_FLOAT;
        } else if (UCDLicenseType.ZOS_FLOATING == type) {
            linger = LINGER_TIME_FLOAT;
        } else {
            linger = LINGER_TIME_AUTH;
        }

        return getLicense(id, type.getFeatureString(), linger, EXPIRE_DAYS);
    }

    public boolean hasLicense(UCDLicenseType licenseType) {
        assertConnected();
        boolean result = false;
        try {
            // Any LicenseException gives false and is logged only at debug level.
            result = control.isFeatureAvailable(licenseType.getFeatureString());
        } catch (LicenseException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not check RCL server for license", e);
            }
        }
        return result;
    }

    public List<String> getAvailableFeatures() {
        assertConnected();
        if (!isConnected()) {
            throw new UnsupportedOperationException("No RCL Connection");
        }
        List<String> result = new ArrayList<String>();
        String[] features = control.getFeatureList();
        // A null feature list from the server yields an empty list rather than null.
        if (features != null) {
            result.addAll(Arrays.asList(control.getFeatureList()));
        }
        return result;
    }
}
