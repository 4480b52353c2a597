/*
 * Database-backed SecretKeyPersister that stores each agent's API key as a UDApiKey row linked
 * from the agent record. Each public method opens its own transaction and ends it in a finally
 * block. Only the two writing methods commit, and only after their changes succeed, so an
 * exception ends the transaction without a commit. Writes load the agent through the for-update
 * lookup, while reads use the plain lookup. Ownership checks inside UDApiKeyFactory run against
 * whichever user is current when these methods are called.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

public class UDSecretKeyPersister implements SecretKeyPersister
{
    private static final Logger log = Logger.getLogger(UDSecretKeyPersister.class);

    public UDSecretKeyPersister()
    {
    }

    @Override
    public void addSecretKey(String agentEndpointId, String apiKey, byte[] secretKey)
    {
        final TxManager txman = getTxMan();
        txman.begin();
        try {
            // Both writing methods use the for-update lookup, since both change the agent's key
            // reference.
            Agent agent = getAgentFactory().getAgentForEndpointIdForUpdate(agentEndpointId);

            if (agent == null) {
                // This is thrown inside the try, so the finally still ends the transaction without
                // a commit.
                throw new IllegalArgumentException("Cannot store key for non existant agent");
            }

            UDApiKey key;
            try {
                // The key is owned by the system user, so unless the current user is the system
                // user, createUDApiKey also requires Manage Security.
                key = getUDApiKeyFactory().createUDApiKey(apiKey,
                    secretKey,
                    UserLookup.getSystemUser());
            }
            catch (GeneralSecurityException e) {
                // The checked encryption failure is wrapped in the unchecked KeyAdditionException,
                // which leaves the method before the commit.
                throw new KeyAdditionException(e);
            }

            agent.setApiKey(key);
            // The commit comes only after the new row is saved and linked, so both changes are
            // committed together.
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    @Override
    public String getAPIKey(String agentEndpointId)
    {
        String result = null;
        final TxManager txman = getTxMan();
        txman.begin();
        try {
            // Returns null for an unknown agent or for an agent without a key. The read makes no
            // commit.
            UDApiKey key = getUDApiKey(agentEndpointId);
            if (key != null) {
                result = key.getApiKey();
            }
        }
        finally {
            txman.end();
        }

        return result;
    }

    @Override
    public byte[] getSecretKey(String apiKey)
    {
        byte[] result = null;
        final TxManager txman = getTxMan();

        txman.begin();
        try {
            // The lookup is by the key value itself, not by agent, and the factory checks the
            // row's owner against the current user.
            UDApiKey key = getUDApiKeyFactory().getUDApiKeyByApiKey(apiKey);
            if (key != null) {
                try {
                    result = key.getSecretKey();
                }
                catch (GeneralSecurityException e) {
                    // A decryption failure is logged and reported as null, the same result as an
                    // unknown key.
                    log.error("Error getting secret key", e);
                }
            }
        }
        finally {
            txman.end();
        }

        return result;
    }

    @Override
    public boolean removeSecretKey(String agentEndpointId)
    {
        boolean result = false;
        final TxManager txman = getTxMan();
        txman.begin();
        try {
            // An unknown agent and an agent without a key both end with false and no commit.
            Agent agent = getAgentFactory().getAgentForEndpointIdForUpdate(agentEndpointId);
            UDApiKey key = agent == null ? null : agent.getApiKey();

            if (key != null) {
                // The reference is cleared here, and UDApiKeyFactory.delete also searches for an
                // agent holding the key and clears it before deleting the row.
                agent.setApiKey(null);
                getUDApiKeyFactory().delete(key);
                txman.commit();
                result = true;
            }
        }
        finally {
            txman.end();
        }
        return result;
    }

    /**
     * Runs inside the caller's transaction and opens none of its own.
     */
    private UDApiKey getUDApiKey(String agentEndpointId)
    {
        UDApiKey udKey = null;
        Agent agent = getAgent(agentEndpointId);
        if (agent != null) {
            udKey = agent.getApiKey();
        }
        return udKey;
    }

    private Agent getAgent(String agentEndpointId)
    {
        return getAgentFactory().getAgentForEndpointId(agentEndpointId);
    }

    private AgentFactory getAgentFactory()
    {
        return FactoryLookup.getAgentFactory();
    }

    private UDApiKeyFactory getUDApiKeyFactory()
    {
        return FactoryLookup.getUDApiKeyFactory();
    }

    private TxManager getTxMan()
    {
        return(UDTxManagerLookup.get());
    }
}
