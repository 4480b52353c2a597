package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.jms.secure.APIKeyLookup;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorServer;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;

/**
 * Settings of the JMS link to agents: the key store and API key lookup for encrypted traffic,
 * and the selector of the server's own messages. By default traffic is encrypted only when
 * "always encrypt" is on (system property
 * com.torrotix.air.devilfish.jms.JmsBridgeUtilConfig.alwaysEncrypt); subclasses decide per agent.
 */
public class JmsBridgeUtilConfig {

    public static final String ALWAYS_ENCRYPT_PROPERTY = JmsBridgeUtilConfig.class.getName() + ".alwaysEncrypt";

    private final SecretKeyStore secretKeyStore;
    private final APIKeyLookup apiKeyLookup;
    private final EndpointIdSelectorServer endpointIdSelector;
    private final boolean alwaysEncrypt;

    public JmsBridgeUtilConfig(SecretKeyStore secretKeyStore, APIKeyLookup apiKeyLookup,
            EndpointIdSelectorServer endpointIdSelector) {
        secretKeyStore.getClass();
        apiKeyLookup.getClass();
        endpointIdSelector.getClass();

        this.secretKeyStore = secretKeyStore;
        this.apiKeyLookup = apiKeyLookup;
        this.endpointIdSelector = endpointIdSelector;
        this.alwaysEncrypt = Boolean.getBoolean(ALWAYS_ENCRYPT_PROPERTY);
    }

    public SecretKeyStore getSecretKeyStore() {
        return secretKeyStore;
    }

    public APIKeyLookup getApiKeyLookup() {
        return apiKeyLookup;
    }

    public EndpointIdSelectorServer getEndpointIdSelector() {
        return endpointIdSelector;
    }

    public boolean isAlwaysEncrypt() {
        return alwaysEncrypt;
    }

    /**
     * @return whether the traffic of this agent is encrypted
     */
    public boolean shouldEncrypt(String agentEndpointId) {
        return alwaysEncrypt;
    }
}
