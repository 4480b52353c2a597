/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal;

/**
 * Makes sessions with cloud-pattern servers. A session made here connects only to a stand-in cloud
 * (see {@link StandInCloudService}); any other URL fails with InvalidHostException.
 */
public class IWDServiceProvider {

    private static final IWDServiceProvider instance = new IWDServiceProvider();

    public static IWDServiceProvider getInstance() {
        return instance;
    }

    protected IWDServiceProvider() {
    }

    public IIWDService createService() {
        return new StandInCloudService();
    }
}
