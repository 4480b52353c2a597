package com.torrotix.air.securedata;

/**
 * Holds the bytes of one secret.
 */
public interface SecretContainer {

    /**
     * @return a copy of the secret's bytes
     * @throws SecretUnavailableException if the secret cannot be given out
     */
    public byte[] getSecret() throws SecretUnavailableException;
}
