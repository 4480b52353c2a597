/*
 * Front for a SecretKeyPersister that keeps two expiring, size-capped caches: one maps agent
 * endpoint id to API key, the other maps API key to secret bytes. New key pairs are drawn from the
 * supplied Random, then cached and persisted together. Lookups read the cache and fall back to the
 * persister on a miss or expiry, refilling the cache with a fresh time-to-live. A secret is handed
 * out only when the caller's API key matches the agent's current one. Every persister call runs
 * with the system user as current user, and all public methods are synchronized on the store.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

import com.torrotix.air.devilfish.jms.secure.APIKeyLookup;
import com.torrotix.air.devilfish.jms.secure.APIKeyPair;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;

public class UDSecretKeyStore implements SecretKeyStore, APIKeyLookup {
    /**
     * Time-to-live in milliseconds for both caches, read from a system property, default 60000. It
     * applies to every entry put later, including refills from the persister.
     */
    private long cacheTimeout = Long
            .getLong("com.torrotix.ds.subsys.deploy.agent.UDSecretKeyStore.cacheTimeout",
                    60000);
    /**
     * Keyed by API key rather than agent id, so a secret lookup first needs the agent's current
     * API key.
     */
    private final Map<String, ExpiringCacheEntry<byte[]>> secretKeys;
    private final Map<String, ExpiringCacheEntry<String>> apiKeys;
    private final Random random;
    private final SecretKeyPersister persister;

    public UDSecretKeyStore(SecretKeyPersister persister, Random random) {
        // By default each cache holds at most 10000 entries.
        this(persister, random, 10000);
    }

    public UDSecretKeyStore(SecretKeyPersister persister, Random random,
            int maxSecrets) {
        Objects.requireNonNull(persister);
        Objects.requireNonNull(random);
        // Both caches use access order, so the least recently read entry is evicted first, and
        // both share the same size cap.
        this.secretKeys = new LimitedLinkedHashMap<String, ExpiringCacheEntry<byte[]>>(50, 0.75f,
                true, maxSecrets);
        this.apiKeys = new LimitedLinkedHashMap<String, ExpiringCacheEntry<String>>(50, 0.75f, true,
                maxSecrets);
        this.persister = persister;
        this.random = random;
    }

    public synchronized void addSecretKey(String agentId, String apiKey,
            byte[] secret) {
        // The caches are filled before persisting. If the persister throws, the new entries stay
        // cached until they expire or are evicted.
        secretKeys.put(apiKey, new ExpiringCacheEntry<byte[]>(secret, cacheTimeout));
        apiKeys.put(agentId, new ExpiringCacheEntry<String>(apiKey, cacheTimeout));
        persistSecretKey(agentId,
            apiKey,
            secret);
    }

    @Override
    public synchronized APIKeyPair generateKeyPair(String agentEndpointId) {
        // The 8 random bytes become 16 hex characters, so an API key is "ucd-agent-", the endpoint
        // id, "-", then those 16 characters. The secret is 16 random bytes.
        byte[] apiKeyBytes = new byte[8];
        byte[] secretKey = new byte[16];
        random.nextBytes(apiKeyBytes);
        random.nextBytes(secretKey);
        String apiKey = "ucd-agent-" + agentEndpointId + "-"
                + new String(Hex.encodeHex(apiKeyBytes));
        // The returned pair is already cached and persisted by the time it is handed back.
        addSecretKey(agentEndpointId,
            apiKey,
            secretKey);
        return new APIKeyPair(apiKey, secretKey);
    }

    public synchronized String getApiKey(String agentEndpointId) {
        String result = null;
        ExpiringCacheEntry<String> ent = apiKeys.get(agentEndpointId);
        if (ent != null) {
            result = ent.getValue();
        }
        // A missing or expired entry sends the lookup to the persister. A null answer from the
        // persister is not cached, so each later call asks again.
        if (result == null) {
            result = restoreApiKey(agentEndpointId);
            if (result != null) {
                apiKeys.put(agentEndpointId, new ExpiringCacheEntry<String>(result,
                        cacheTimeout));
            }
        }
        return result;
    }

    public synchronized byte[] getSecretKey(String agentEndpointId,
            String apiKey) {
        byte[] result = null;
        String resultApiKey = getApiKey(agentEndpointId);
        // The caller's key must equal the agent's current one. A stale or foreign key gets null
        // even if its secret is still cached.
        if (resultApiKey != null && resultApiKey.equals(apiKey)) {
            ExpiringCacheEntry<byte[]> secretKeyEntry = secretKeys.get(apiKey);
            if (secretKeyEntry != null) {
                result = secretKeyEntry.getValue();
            }
            if (result == null) {
                // Same miss-or-expiry refill rule as getApiKey, keyed by the API key.
                result = restoreSecretKey(apiKey);
                if (result != null) {
                    secretKeys.put(apiKey, new ExpiringCacheEntry<byte[]>(result,
                            cacheTimeout));
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public synchronized void removeKeys(String agentEndpointId) {
        // Resolves the current key, possibly from the persister, then removes it through the
        // matching check.
        String apiKey = getApiKey(agentEndpointId);
        if (apiKey != null) {
            removeSecretKey(agentEndpointId,
                apiKey);
        }
    }

    public synchronized boolean removeSecretKey(String agentId,
            String apiKey) {
        String resultApiKey = getApiKey(agentId);
        // A mismatched or unknown key removes nothing and never reaches the persister.
        if (resultApiKey == null || !resultApiKey.equals(apiKey)) {
            return false;
        }
        // Both cache entries are dropped before the stored key is deleted, so later lookups miss
        // the cache and go to the persister.
        apiKeys.remove(agentId);
        secretKeys.remove(apiKey);
        return removeSecretKey(agentId);
    }

    public synchronized int getAPIKeyCount() {
        // The count includes expired entries not yet evicted, since eviction happens only when
        // entries are put.
        return apiKeys.size();
    }

    public synchronized int getSecretCount() {
        return secretKeys.size();
    }

    private boolean removeSecretKey(String agentId) {
        // The caller's user is saved here and restored in the finally block, so it is back in
        // place even if the persister throws.
        final SecurityUser curUser = UserLookup.getUser();
        try {
            // The persister's factories check ownership against the current user, and these keys
            // are owned by the system user, so this switch lets those checks pass without Manage
            // Security.
            UserLookup.setUser(UserLookup.getSystemUser());
            return persister.removeSecretKey(agentId);
        }
        finally {
            UserLookup.setUser(curUser);
        }
    }

    /**
     * Same user switch as removeSecretKey, wrapped around the write.
     */
    private void persistSecretKey(String agentId, String apiKey, byte[] secret) {
        SecurityUser curUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            persister.addSecretKey(agentId,
                apiKey,
                secret);
        }
        finally {
            UserLookup.setUser(curUser);
        }
    }

    /**
     * Same user switch, wrapped around the read by API key.
     */
    private byte[] restoreSecretKey(String apiKey) {
        byte[] result = null;
        SecurityUser curUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            result = persister.getSecretKey(apiKey);
        }
        finally {
            UserLookup.setUser(curUser);
        }

        return result;
    }

    /**
     * Same user switch, wrapped around the read by agent id.
     */
    private String restoreApiKey(String agentId) {
        String result = null;
        SecurityUser curUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            result = persister.getAPIKey(agentId);
        }
        finally {
            UserLookup.setUser(curUser);
        }
        return result;
    }
}
