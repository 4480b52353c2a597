/*
 * Implements the license cleaner with start and stop that do nothing, so no cleanup runs.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;

public class DummyLicenseCleaner implements LicenseCleaner {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
