/*
 * Start-and-stop contract for a license cleaner, plus the system property key for its sleep
 * setting.
 */
package com.torrotix.ds.subsys.deploy.license;

public interface LicenseCleaner {
    public static final String LICENSE_CLEANER_SLEEP_PROPERTY = "com.torrotix.ds.rcl.LicenseCleaner.sleep";

    public void start();

    public void stop();
}
