/*
 * Decides per agent whether bridge traffic should be encrypted. The answer is true when
 * always-encrypt is on or when the agent record holds a JMS certificate. Answers are cached per
 * agent id in a size-capped, access-ordered map with a time-to-live, so the database is read only
 * on a miss or after expiry. Within this class the cache is touched only through synchronized
 * methods. The database lookup itself runs outside the lock, in its own transaction.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

import com.torrotix.air.devilfish.jms.JmsBridgeUtilConfig;
import com.torrotix.air.devilfish.jms.secure.APIKeyLookup;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorServer;
import com.torrotix.air.securedata.BadBase64DataException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.persistence.hibernate.TxManager;

import java.security.cert.CertificateException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * JmsBridgeUtil configuration with encryption turned
 * on for agents that have certificates.
 */
public class UDJmsBridgeUtilConfig extends JmsBridgeUtilConfig {
    /**
     * Time-to-live in milliseconds for cached answers, read from a system property when the object
     * is built. Long.getLong falls back to 60000 (one minute) when the property is missing or not
     * a number.
     */
    private long cacheTimeout = Long
            .getLong("com.torrotix.ds.subsys.deploy.agent.UDJmsBridgeUtilConfig.cacheTimeout",
                    60000);

    private static final Logger log = Logger.getLogger(UDJmsBridgeUtilConfig.class);

    /** Cache of whether traffic for an agent should be encrypted. */
    Map<String, ExpiringCacheEntry<Boolean>> shouldEncrypt
            = new LimitedLinkedHashMap<String, ExpiringCacheEntry<Boolean>>(50, 0.75f, true, 10000);

    public UDJmsBridgeUtilConfig(UDSecretKeyStore keystore,
            APIKeyLookup apiLookup,
            EndpointIdSelectorServer endpointIdSelector) {
        super(keystore, apiLookup, endpointIdSelector);
    }

    public boolean shouldEncrypt(String agentId) {
        if (isAlwaysEncrypt()) {
            return true;
        }
        Boolean result = null;
        // An expired entry yields null from getValue, so it is handled the same as a cache miss.
        ExpiringCacheEntry<Boolean> entry = get(agentId);
        if (entry != null) {
            result = entry.getValue();
        }

        if (result != null) {
            return result;
        }
        else {
            // The lock is not held here, so two threads may both query the database for the same
            // agent and both put an answer.
            TxManager txMan = UDTxManagerLookup.get();
            txMan.begin();
            try {
                Agent agent = FactoryLookup.getAgentFactory().getAgentForEndpointId(agentId);
                try {
                    if (agent.getJMSCert() != null) {
                        put(agentId, new ExpiringCacheEntry<Boolean>(true, cacheTimeout));
                        return true;
                    }
                }
                catch (BadBase64DataException e) {
                    log.error("Error loading certificate for agent: " + agent.toString(), e);
                }
                catch (CertificateException e) {
                    log.error("Error loading certificate for agent: " + agent.toString(), e);
                }
                put(agentId, new ExpiringCacheEntry<Boolean>(false, cacheTimeout));
                return false;
            }
            finally {
                // end runs on every path, including the early return of true. The transaction is
                // only read from and is never committed.
                txMan.end();
            }
        }
    }

    private synchronized ExpiringCacheEntry<Boolean> get(String agentId) {
        return shouldEncrypt.get(agentId);
    }

    private synchronized void put(String agentId, ExpiringCacheEntry<Boolean> entry) {
        // A new entry replaces the cached one only if it expires later. Example: an old timeout of
        // 1000 and a new one of 1500 replaces it, while a new timeout of 900 keeps the old entry.
        ExpiringCacheEntry<Boolean> oldEntry = shouldEncrypt.get(agentId);
        if (oldEntry == null
                || oldEntry.getTimeout() < entry.getTimeout()) {
            shouldEncrypt.put(agentId, entry);
        }
    }

    /** Removes the cached encryption decision for the agent. */
    public synchronized void clearAgentFromCache(String agentId) {
        // The next shouldEncrypt call for this agent reads the database again, unless another
        // thread has put an answer first.
        shouldEncrypt.remove(agentId);
    }
}
