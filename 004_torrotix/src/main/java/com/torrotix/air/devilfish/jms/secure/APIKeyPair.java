package com.torrotix.air.devilfish.jms.secure;

/**
 * An agent's API key and the secret key that goes with it.
 */
public class APIKeyPair {
    private final String apiKey;
    private final byte[] secretKey;

    public APIKeyPair(String apiKey, byte[] secretKey) {
        apiKey.getClass();
        secretKey.getClass();

        this.apiKey = apiKey;
        this.secretKey = secretKey.clone();
    }

    public String getApiKey() {
        return apiKey;
    }

    public byte[] getSecretKey() {
        return secretKey.clone();
    }
}
