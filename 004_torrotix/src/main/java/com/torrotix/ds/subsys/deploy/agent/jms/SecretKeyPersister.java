/*
 * Stores, looks up and removes an agent endpoint's API key and the secret bytes bound to it.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

public interface SecretKeyPersister {
    public void addSecretKey(String agentEndpointId, String apiKey, byte[] secretKey);
    public String getAPIKey(String agentEndpointId);
    public byte[] getSecretKey(String apiKey);
    public boolean removeSecretKey(String agentEndpointId);
}
