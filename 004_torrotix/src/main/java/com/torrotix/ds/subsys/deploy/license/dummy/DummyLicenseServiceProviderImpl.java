/*
 * Hands out one shared no-op license service, cleaner and util. Each is held in its own nested
 * holder class, so it is built only on the first call to its getter. Because Java class
 * initialization runs once, concurrent first calls still get the same instance. Later calls return
 * that cached object.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceProvider;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;

public class DummyLicenseServiceProviderImpl implements LicenseServiceProvider {
    private static class LicenseServiceInit {
        static final LicenseService licenseService = new DummyLicenseService();
    }

    private static class LicenseCleanerInit {
        static final LicenseCleaner licenseCleaner = new DummyLicenseCleaner();
    }

    private static class LicenseUtilInit {
        static final LicenseUtil licenseUtil = new DummyLicenseUtil();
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
