/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no server: connecting
 * always fails with InvalidHostException, so no cloud resource is ever listed.
 */
package com.ibm.ccl.iwd.internal;

import com.ibm.ccl.iwd.internal.exceptions.InvalidHostException;
import com.ibm.ccl.iwd.internal.resources.CloudGroup;
import com.ibm.ccl.iwd.internal.resources.EnvironmentProfile;
import com.ibm.ccl.iwd.internal.resources.IpGroup;
import com.ibm.ccl.iwd.internal.resources.VirtualSystemPattern;

import java.util.List;

/**
 * Makes sessions with cloud-pattern servers. A session made here reaches no server: connect fails
 * with InvalidHostException, and the other calls, which need a connected session, fail with
 * IllegalStateException.
 */
public class IWDServiceProvider {

    private static final IWDServiceProvider instance = new IWDServiceProvider();

    public static IWDServiceProvider getInstance() {
        return instance;
    }

    protected IWDServiceProvider() {
    }

    public IIWDService createService() {
        return new UnconnectedService();
    }

    private static class UnconnectedService implements IIWDService {

        @Override
        public void connect(String url, String username, String password)
                throws InvalidHostException {
            throw new InvalidHostException("No cloud-pattern server is reachable at " + url);
        }

        @Override
        public List<VirtualSystemPattern> getVirtualSystemPatterns() {
            throw notConnected();
        }

        @Override
        public List<CloudGroup> getCloudGroups() {
            throw notConnected();
        }

        @Override
        public CloudGroup getCloudGroup(long id) {
            throw notConnected();
        }

        @Override
        public List<EnvironmentProfile> getEnvironmentProfiles() {
            throw notConnected();
        }

        @Override
        public EnvironmentProfile getEnvironmentProfile(long id) {
            throw notConnected();
        }

        @Override
        public List<IpGroup> getIpGroups() {
            throw notConnected();
        }

        @Override
        public void deleteVirtualSystem(long id) {
            throw notConnected();
        }

        private static IllegalStateException notConnected() {
            return new IllegalStateException("not connected to a cloud-pattern server");
        }
    }
}
