package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.StatusCode;

/**
 * Told the result of an agent connectivity test.
 */
public interface AgentConnectivityListener extends SaDialogueEventListener {

    /**
     * The agent could not run the test.
     */
    void handleFailure(StatusCode statusCode);

    /**
     * @param statusMessage the agent's report of the test
     */
    void handleSuccess(String statusMessage);

    /**
     * No result arrived in time.
     */
    void handleTimeOut(String message);
}
