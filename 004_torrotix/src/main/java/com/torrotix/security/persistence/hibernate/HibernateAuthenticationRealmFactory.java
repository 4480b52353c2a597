/*
 * Creates, looks up and ghosts authentication realms through the current Hibernate session. A
 * realm is live while its ghostedDate is 0: name lookups and list queries skip ghosted realms, but
 * lookups by id return them too. Creation rejects a name already used by a live realm, checked
 * through getAuthenticationRealmByName, and writes an audit entry after the save. Ghosting is a
 * soft delete: it ghosts the realm's users, removes the realm's properties, stamps ghosted_date
 * with native SQL and audits the deletion.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate AuthenticationRealm implementation of {@link AuthenticationRealmFactory}
 */
public class HibernateAuthenticationRealmFactory extends HibernateBaseFactory
        implements AuthenticationRealmFactory {

    private static final Logger log = Logger
            .getLogger(HibernateAuthenticationRealmFactory.class);

    @Override
    public boolean authenticationRealmExists(String name) {
        boolean result = false;

        // Existence means a live realm with this name; this method also gets the
        // security-management check and the null-name exception of getAuthenticationRealmByName.
        AuthenticationRealm authenticationRealm = getAuthenticationRealmByName(name);
        if (authenticationRealm != null) {
            result = true;
        }
        return result;
    }

    @Override
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName,
            AuthorizationRealm authorizationRealm) throws AirSecurityException {
        if (authorizationRealm == null) {
            throw new NullPointerException("AuthorizationRealm is required");
        }
        // The single authorization realm is wrapped in a one-element set, so both overloads share
        // the validation and save path below.
        Set<AuthorizationRealm> authorizationRealms = new HashSet<AuthorizationRealm>();
        authorizationRealms.add(authorizationRealm);
        return createAuthenticationRealm(name, moduleName, authorizationRealms);
    }

    @Override
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName,
            Collection<AuthorizationRealm> authRealms) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required");
        }
        if (moduleName == null) {
            throw new NullPointerException("Module name is required");
        }
        // An empty collection is rejected like null, also with NullPointerException, so every new
        // realm has at least one authorization realm.
        if (authRealms == null || authRealms.size() == 0) {
            throw new NullPointerException("AuthorizationRealm is required");
        }
        // Only live realms count, so a name held by a ghosted realm can be reused; this call also
        // requires security-management rights.
        if (authenticationRealmExists(name)) {
            throw new AirSecurityException(
                    "AuthenticationRealm '%s' already exists", name); // NON-NLS
        }
        AuthenticationRealm realm = new AuthenticationRealm(name, moduleName, authRealms);
        getSession().save(realm);

        // The audit entry is written after the save because the save assigns the id that the entry
        // records.
        SecurityAuditHelper.saveCreateAuditEntry("Success", AuthenticationRealm.class, //$NON-NLS-1$
                name, realm.getId());

        return realm;
    }

    @Override
    public List<AuthenticationRealm> getAllAuthenticationRealms() {
        // Returns live realms only, ordered by sortOrder; unlike the by-name lookup, this list
        // makes no security check.
        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class)
                .add(Restrictions.eq("ghostedDate", 0L))
                .addOrder(Order.asc("sortOrder"));
        return criteria.list();
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmById(String id) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        if (id == null) {
            throw new NullPointerException("id");
        }
        // get returns null for an unknown id and applies no ghostedDate filter, so ghosted realms
        // are returned too.
        return (AuthenticationRealm) getSession().get(
                AuthenticationRealm.class, id);
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmByIdWithoutSecurity(String id) {
        // Same lookup as getAuthenticationRealmById but without the security-management assertion;
        // a null id still throws.
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (AuthenticationRealm) getSession().get(AuthenticationRealm.class, id);
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmByName(String name) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("name", name)); // NON-NLS
        criteria.setMaxResults(1);

        return (AuthenticationRealm) criteria.uniqueResult();
    }

    @Override
    public List<AuthenticationRealm> getDisabledAuthenticationRealms() {
        // DISTINCT_ROOT_ENTITY removes duplicate realms that joined collections can add to the
        // result rows.
        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class)
                .add(Restrictions.eq("enabled", false))
                .add(Restrictions.eq("ghostedDate", 0L))
                .addOrder(Order.asc("sortOrder"))
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }

    @Override
    public List<AuthenticationRealm> getEnabledAuthenticationRealms() {
        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class)
                .add(Restrictions.eq("enabled", true))
                .add(Restrictions.eq("ghostedDate", 0L))
                .addOrder(Order.asc("sortOrder"))
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }

    @Override
    public void ghostAuthenticationRealm(AuthenticationRealm realm) throws AirSecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        UserFactory userFactory = SecurityConfiguration.getUserFactory();
        List<SecurityUser> realmUsers = userFactory.getAllUsersInRealm(realm);
        // The realm's users are ghosted first, one at a time through the UserFactory; users
        // already ghosted are skipped, so they are not ghosted a second time.
        for (SecurityUser user : realmUsers) {
            if (!user.isGhosted()) {
                userFactory.ghostUser(user);
                log.trace("SecurityUser deleted: " + user.getName());
            }
        }
        
        // A bulk delete removes the realm's properties, whose composite id holds the realm, before
        // the realm itself is marked.
        Query deletePropertyQuery = getSession().createQuery(
                "delete from AuthenticationRealmProperty arp where arp.id.realm = :realm");
        deletePropertyQuery.setParameter("realm", realm);
        deletePropertyQuery.executeUpdate();

        // One timestamp is taken so that the database row and the in-memory realm record the same
        // ghosted date.
        long ghostedDate = System.currentTimeMillis();
        updateAuthenticationRealmGhosted(realm.getId(), ghostedDate);
        // The native update does not change the passed instance, so these setters match it to the
        // ghosted row and mark it disabled.
        realm.setEnabled(false);
        realm.setGhostedDate(ghostedDate);

        SecurityAuditHelper.saveDeleteAuditEntry("Success", AuthenticationRealm.class, realm //$NON-NLS-1$
                .getName(), realm.getId());
    }

    private boolean updateAuthenticationRealmGhosted(String realmId, long ghostedDate) {
        SQLQuery query = getSession().createSQLQuery(
                "update {h-schema}sec_authentication_realm set ghosted_date = :ghostedDate where id = :id");
        query.setLong("ghostedDate", ghostedDate);
        query.setString("id", realmId);
        return query.executeUpdate() == 1;
    }
}
