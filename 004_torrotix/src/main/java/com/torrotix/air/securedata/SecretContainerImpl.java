package com.torrotix.air.securedata;

import java.util.Arrays;

/**
 * Keeps its own copy of the secret's bytes and gives out copies.
 */
public class SecretContainerImpl implements SecretContainer {

    private final byte[] secret;

    public SecretContainerImpl(byte[] secret) {
        this.secret = secret.clone();
    }

    @Override
    public byte[] getSecret() throws SecretUnavailableException {
        return Arrays.copyOf(secret, secret.length);
    }
}
