package com.torrotix.air.devilfish.jms.secure;

/**
 * The secret keys that encrypt the JMS traffic of agents, one per agent, each named by an API key.
 */
public interface SecretKeyStore {

    /**
     * Makes and stores a new API key and secret key for the agent, replacing any it had.
     */
    APIKeyPair generateKeyPair(String agentEndpointId);

    /**
     * @return the secret key, or null unless the API key is the agent's current one
     */
    byte[] getSecretKey(String agentEndpointId, String apiKey);

    /**
     * Forgets the agent's keys.
     */
    void removeKeys(String agentEndpointId);
}
