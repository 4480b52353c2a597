/*
 * The three license components a provider supplies to LicenseServiceLookup.
 */
package com.torrotix.ds.subsys.deploy.license;

public interface LicenseServiceProvider {
    public LicenseService getLicenseService();

    public LicenseCleaner getLicenseCleaner();

    public LicenseUtil getLicenseUtil();
}
