package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Map;

/**
 * Told the metadata an agent reports about itself.
 */
public interface AgentMetadataListener extends SaDialogueEventListener {

    /**
     * @param props the agent's properties
     * @param errors problems the agent found, by name
     */
    void handleSuccess(String endpointId, String name, String version, String workDir,
            Map<String, String> props, Map<String, String> errors);

    void handleFailure(String endpointId, StatusCode code);
}
