package com.torrotix.air.securedata;

/**
 * Looks secrets up by id.
 */
public interface SecretSource {

    /**
     * @return the secret, or null if there is none for the id
     */
    public SecretContainer getSecret(String secretId);
}
