/*
 * Hibernate-backed lookup, creation and deletion of API key records. Each method checks ownership
 * of the key it handles. When the key's owner differs from the current user from UserLookup, the
 * method asserts the Manage Security action before going on. Deletion also clears the key from the
 * agent that references it, so the agent is not left pointing at a removed row.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.security.SecurityUser;

import java.security.GeneralSecurityException;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class UDApiKeyFactory extends DatabaseFactory
{

    public UDApiKeyFactory() { }

    /**
     * @param apiKey The key used to identify the user.
     * @return The ApiKey or null if one could not be found.
     */
    public UDApiKey getUDApiKeyByApiKey(String apiKey)
    {
        Criteria crit = generateCriteria(UDApiKey.class);
        crit.add(Restrictions.eq("apiKey", apiKey));
        // uniqueResult expects at most one match, which the unique apikey constraint supports. The
        // permission check runs only when a row is found, so an unknown key returns null without
        // any check.
        UDApiKey result = (UDApiKey) crit.uniqueResult();
        if (result != null) {
            if (!result.getUser().equals(UserLookup.getUser())) {
                assertManageSecurity();
            }
        }
        return result;
    }

    public void delete(UDApiKey key)
    {
        if (!key.getUser().equals(UserLookup.getUser())) {
            assertManageSecurity();
        }
        // The agent's reference is cleared before the row is deleted, so the agent does not keep
        // pointing at it within this session.
        Agent agent = getAgentForApiKey(key);
        if (agent != null) {
            agent.setApiKey(null);
        }
        getSession().delete(key);
    }

    public void deleteByAgent(Agent agent)
    {
        UDApiKey apiKey = agent.getApiKey();
        if (apiKey != null) {
            if (!apiKey.getUser().equals(UserLookup.getUser())) {
                assertManageSecurity();
            }
            // Here the agent is already known, so its own reference is cleared instead of
            // searching for the agent.
            agent.setApiKey(null);
            getSession().delete(apiKey);
        }
    }

    public UDApiKey createUDApiKey(String apiKey, byte[] secretKey, SecurityUser user)
            throws GeneralSecurityException
    {
        UDApiKey key = null;

        SecurityUser currentUser = UserLookup.getUser();
        // Keys owned by another user need Manage Security. UDSecretKeyStore switches the current
        // user to the system user before persisting, so the system-owned keys it creates pass this
        // check.
        if (!user.equals(currentUser)) {
            assertManageSecurity();
        }

        key = new UDApiKey(apiKey, secretKey, user);
        getSession().save(key);

        return key;
    }

    public UDApiKey getUDApiKeyById(UUID id)
    {
        UDApiKey result = (UDApiKey) getEntityForId(UDApiKey.class, id, "ApiKey");

        // Same owner rule as the other lookups: reading another user's key requires Manage
        // Security.
        if (!result.getUser().equals(UserLookup.getUser())) {
            assertManageSecurity();
        }
        return result;
    }

    private void assertManageSecurity() {
        // Every permission check in this factory names this one action.
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
    }

    private Agent getAgentForApiKey(UDApiKey apiKey) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        // setMaxResults(1) keeps uniqueResult from failing when several agents reference the same
        // key. Only the first agent found has its reference cleared.
        criteria.add(Restrictions.eq("apikey", apiKey));
        criteria.setMaxResults(1);
        return (Agent) criteria.uniqueResult();
    }
}
