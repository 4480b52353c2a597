/*
 * Hands out one shared license service, cleaner and util. Each is held in its own nested holder
 * class, so it is built on the first call to its getter, and class initialization makes that
 * creation happen once even across threads.
 */
package com.torrotix.ds.rcl;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceProvider;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;

public class RCLLicenseServiceProviderImpl implements LicenseServiceProvider {
    
    /**
     * Loaded only when getLicenseService first reads the field.
     */
    private static class LicenseServiceInit {
        static final LicenseService licenseService = new RCLLicenseService();
    }
    private static class LicenseCleanerInit {
        static final LicenseCleaner licenseCleaner = new RCLLicenseCleaner();
    }
    private static class LicenseUtilInit {
        static final LicenseUtil licenseUtil = new RCLLicenseUtil();
    }
    
    @Override
    public LicenseService getLicenseService() {
        return LicenseServiceInit.licenseService;
    }
    
    @Override
    public LicenseCleaner getLicenseCleaner() {
        return LicenseCleanerInit.licenseCleaner;
    }
    
    @Override
    public LicenseUtil getLicenseUtil() {
        return LicenseUtilInit.licenseUtil;
    }
}
