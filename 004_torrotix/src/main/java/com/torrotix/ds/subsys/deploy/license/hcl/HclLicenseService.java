/*
 * Implements the license service. The server counts as licensed whenever a license server URL is
 * configured. The agent check passes when isInEvalMode reports true, and otherwise throws listing
 * each unlicensed agent. Updating the ILMT file does nothing. Updating the server license always
 * reports the authorized server type.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class HclLicenseService implements LicenseService {

    @Override
    public boolean isServerLicensed() {
        // An empty configured URL means unlicensed; any non-empty value counts as licensed.
        return SystemConfiguration.getInstance().getRclServerUrl().length() > 0;
    }

    @Override
    public void assertAgentsLicensed(UUID requestId, Agent... agents) {
        // The varargs form delegates with upgrade and registration both false, so those flags are
        // never used here.
        assertAgentsLicensed(requestId, false, Arrays.asList(agents), false);
    }

    @Override
    public void assertAgentsLicensed(UUID requestId, boolean agentUpgradeRequired,
                                     List<Agent> agents, boolean registerAgents) {
        // Eval mode means no restrictions
        if (isInEvalMode()) {
            return;
        }

        // Each unlicensed agent becomes "agent-" plus its id. For example, agents A (licensed) and
        // B (unlicensed) produce one line, "agent-" followed by B's id, and an exception.
        List<String> unlicensedAgents = agents.stream()
                .filter((agent) -> !agent.isLicensed())
                .map((agent) -> "agent-" + agent.getId().toString())
                .collect(Collectors.toList());

        if (unlicensedAgents.size() > 0) {
            throw new TranslatableException("The following Agents are unlicensed:\n%s",
                    new Object[]{unlicensedAgents.stream().collect(Collectors.joining("\n"))});
        }
    }

    @Override
    public void updateServerIlmtFile(UCDLicenseType type) {
        return;
    }

    @Override
    public UCDLicenseType updateServerLicense(UCDLicenseType newLicenseType) {
        // The requested type is ignored; the result is always HCL_AUTHORIZED_SERVER.
        return UCDLicenseType.HCL_AUTHORIZED_SERVER;
    }
}
