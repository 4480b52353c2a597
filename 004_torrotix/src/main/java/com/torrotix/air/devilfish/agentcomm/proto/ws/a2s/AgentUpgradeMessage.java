package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks the agent to upgrade itself from the jar at the given URL.
 */
@JsonTypeName("agent-upgrade")
public class AgentUpgradeMessage extends AgentMessage {
    private String upgradeJarUrl;

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }
}
