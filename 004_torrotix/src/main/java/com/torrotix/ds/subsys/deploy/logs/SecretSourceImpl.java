/*
 * Serves secret keys from a fixed map by ID, returning each key's encoded bytes inside a
 * SecretContainer.
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretContainerImpl;
import com.torrotix.air.securedata.SecretSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class SecretSourceImpl implements SecretSource {
    Map<String, SecretKey> keys;

    public SecretSourceImpl(Map<String, SecretKey> keys) {
        // Copies the caller's map into a synchronized map, so later changes to the original map
        // are not seen.
        this.keys = Collections.synchronizedMap(new HashMap<String, SecretKey>(keys));
    }

    @Override
    public SecretContainer getSecret(String secretId) {
        SecretKey key = this.keys.get(secretId);

        // Unknown IDs and keys with no encoded form both yield null.
        if (key == null) { return null; }

        byte[] secret = key.getEncoded();

        if (secret == null) { return null; }

        return new SecretContainerImpl(secret);
    }
}
