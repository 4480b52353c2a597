package com.torrotix.air.devilfish.jms.secure;

/**
 * Finds the API key of an agent.
 */
public interface APIKeyLookup {

    /**
     * @return the agent's API key, or null when it has none
     */
    String getApiKey(String agentEndpointId);
}
