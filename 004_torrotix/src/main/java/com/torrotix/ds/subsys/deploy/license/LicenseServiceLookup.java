/*
 * Keeps one process-wide active license service provider and hands out its service, cleaner and
 * util. chooseProvider must run before any other method: until then activeProvider is null. In
 * that state getLicenseServiceProvider returns null, and the three delegating getters throw
 * NullPointerException. Each of the three supported provider classes is created lazily, at most
 * once, and cached in its own static field. Switching back to a provider therefore reuses its
 * earlier instance.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.rcl.RCLLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.dummy.DummyLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.hcl.HclLicenseServiceProviderImpl;

public abstract class LicenseServiceLookup {

    private static RCLLicenseServiceProviderImpl rclProvider = null;
    private static HclLicenseServiceProviderImpl hclProvider = null;
    private static DummyLicenseServiceProviderImpl dummyProvider = null;

    /**
     * Whichever cached provider chooseProvider last selected; every getter below reads it.
     */
    protected static LicenseServiceProvider activeProvider = null;

    /**
     * Compares exact Class objects, so a subclass of a supported provider falls through to the
     * IllegalArgumentException branch.
     */
    public static void chooseProvider(Class<? extends LicenseServiceProvider> licenseServiceProviderClass) {
        if (licenseServiceProviderClass == RCLLicenseServiceProviderImpl.class) {
            if (rclProvider == null) {
                rclProvider = new RCLLicenseServiceProviderImpl();
            }
            activeProvider = rclProvider;
        } else if (licenseServiceProviderClass == HclLicenseServiceProviderImpl.class) {
            if (hclProvider == null) {
                hclProvider = new HclLicenseServiceProviderImpl();
            }
            activeProvider = hclProvider;
        } else if (licenseServiceProviderClass == DummyLicenseServiceProviderImpl.class) {
            if (dummyProvider == null) {
                dummyProvider = new DummyLicenseServiceProviderImpl();
            }
            activeProvider = dummyProvider;
        } else {
            throw new IllegalArgumentException("Unsupported Provided Supplied");
        }
    }

    public static LicenseServiceProvider getLicenseServiceProvider() {
        return activeProvider;
    }

    /**
     * Asks the active provider each time, so a later chooseProvider call changes what this
     * returns.
     */
    public static LicenseService getLicenseService() {
        return activeProvider.getLicenseService();
    }

    public static LicenseCleaner getLicenseCleaner() {
        return activeProvider.getLicenseCleaner();
    }

    public static LicenseUtil getLicenseUtil() {
        return activeProvider.getLicenseUtil();
    }
}
