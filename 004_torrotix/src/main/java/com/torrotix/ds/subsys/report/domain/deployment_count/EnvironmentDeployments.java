/*
 * Gathers the reporting process requests for one environment, together with the environment and
 * application id and name under which the group was created. The four identifiers are fixed at
 * construction. Requests only accumulate through add. Readers get a snapshot copy, so they cannot
 * change the group.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.ds.subsys.deploy.runtime.ReportingApplicationProcessRequest;

import java.util.ArrayList;
import java.util.List;

class EnvironmentDeployments {
    //----------------------------------------------------------------------------------------------
    private final String envId;
    private final String envName;
    private final String appId;
    private final String appName;
    /**
     * Requests are kept in the order add was called. No deduplication is done.
     */
    private final List<ReportingApplicationProcessRequest> requests = new ArrayList<ReportingApplicationProcessRequest>();

    //----------------------------------------------------------------------------------------------
    EnvironmentDeployments(String envId, String envName, String appId, String appName) {
        this.envId = envId;
        this.envName = envName;
        this.appId = appId;
        this.appName = appName;
    }

    //----------------------------------------------------------------------------------------------
    String getEnvironmentId() {
        return this.envId;
    }

    //----------------------------------------------------------------------------------------------
    String getEnvironmentName() {
        return this.envName;
    }

    //----------------------------------------------------------------------------------------------
    String getApplicationId() {
        return this.appId;
    }

    //----------------------------------------------------------------------------------------------
    String getApplicationName() {
        return this.appName;
    }

    //----------------------------------------------------------------------------------------------
    void add(ReportingApplicationProcessRequest request) {
        // The request is stored as given. Nothing checks that its environment matches this group's
        // envId.
        requests.add(request);
    }

    //----------------------------------------------------------------------------------------------
    List<ReportingApplicationProcessRequest> getRequests() {
        // Returns a new list each call, so later adds do not show up in a list already handed out.
        return new ArrayList<ReportingApplicationProcessRequest>(requests);
    }
}
