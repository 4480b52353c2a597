package com.torrotix.ds;

import com.torrotix.ds.rcl.RCLLicenseServiceProviderImpl;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;

/**
 * The server's own start, begun behind its licence check, for the tests only. {@link #start()} is
 * UDeployServer's, whole; the start's licence step only chooses the licence provider that the
 * start chooses, so that the checks inside the jobs (the server's licence, or its evaluation
 * period from its install date, and the agents' licences) stay in force. Started by
 * {@link TestServerProcess} in a child JVM, as bin/server starts UDeployServer.
 */
public class TestServer extends UDeployServer {

    public static void main(String[] args) {
        instance = new TestServer();
        try {
            instance.run();
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    void startLicensing() {
        LicenseServiceLookup.chooseProvider(RCLLicenseServiceProviderImpl.class);
    }

    @Override
    void stopLicensing() {
        // nothing was started
    }
}
