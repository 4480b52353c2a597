/*
 * Implements the license cleaner with start and stop that do nothing.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;

public class HclLicenseCleaner implements LicenseCleaner {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
