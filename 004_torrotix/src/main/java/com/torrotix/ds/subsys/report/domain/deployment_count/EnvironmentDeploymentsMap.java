/*
 * Groups reporting process requests by environment id, creating one EnvironmentDeployments per
 * environment the first time a request for it arrives. Because the key is the environment id
 * alone, the application id and name of a group come from the first request seen for that
 * environment. Lookup, creation and the snapshot of all groups are each done while holding the
 * map's lock.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.ds.subsys.deploy.runtime.ReportingApplicationProcessRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EnvironmentDeploymentsMap {
    //----------------------------------------------------------------------------------------------
    private final Map<String, EnvironmentDeployments> map = new HashMap<String, EnvironmentDeployments>();

    //----------------------------------------------------------------------------------------------
    private EnvironmentDeployments getEnvironmentDeployments(String envId, String envName, String appId,
                                                             String appName) {
        EnvironmentDeployments deployments;

        // The lookup and the insert run under one lock. Two callers adding the first requests for
        // the same environment therefore share one group instead of each creating a group and one
        // replacing the other.
        synchronized (map) {
            EnvironmentDeployments existing = map.get(envId);

            if (existing == null) {
                existing = new EnvironmentDeployments(envId, envName, appId, appName);
                map.put(envId, existing);
            }

            deployments = existing;
        }

        return deployments;
    }

    //----------------------------------------------------------------------------------------------
    List<EnvironmentDeployments> getEnvironmentDeployments() {
        synchronized (map) {
            // Copies the values while holding the lock, so the returned list is a stable snapshot
            // that later inserts do not affect.
            return new ArrayList<EnvironmentDeployments>(map.values());
        }
    }

    //----------------------------------------------------------------------------------------------
    public void add(ReportingApplicationProcessRequest request) {
        // The group's envName, appId and appName are used only when this request is the first for
        // its envId. Otherwise they are ignored.
        getEnvironmentDeployments(request.envId, request.envName, request.appId, request.appName).add(request);
    }
}
