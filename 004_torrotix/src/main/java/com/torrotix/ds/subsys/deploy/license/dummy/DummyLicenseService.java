/*
 * Implements the license service as a no-op that reports the server as licensed and not in
 * evaluation mode. Its assert methods never throw, so every agent passes. Its update methods
 * change nothing.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DummyLicenseService implements LicenseService {
    @Override
    public boolean isServerLicensed() {
        return true;
    }

    @Override
    public void assertAgentsLicensed(UUID requestId, Agent... agents) {
    }

    @Override
    public boolean isInEvalMode() {
        return false;
    }

    @Override
    public Date getEvalEndDate() {
        // With no evaluation period there is no end date, so callers get null and must handle it.
        return null;
    }

    @Override
    public void assertAgentsLicensed(UUID requestId, boolean agentUpgradeRequired,
                                     List<Agent> agents, boolean registerAgents) {
    }

    @Override
    public void assertServerLicensed() {
    }

    @Override
    public void updateServerIlmtFile(UCDLicenseType type) {
    }

    @Override
    public UCDLicenseType updateServerLicense(UCDLicenseType newLicenseType) {
        // Returns null rather than echoing the requested type, so callers cannot read back an
        // applied license.
        return null;
    }
}
