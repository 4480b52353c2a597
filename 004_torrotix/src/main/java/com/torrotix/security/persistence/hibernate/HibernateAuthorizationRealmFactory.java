/*
 * Creates, looks up and ghosts authorization realms through the current Hibernate session. A realm
 * is live while its ghostedDate is 0: the existence checks, the name lookup and the full list see
 * only live realms, but lookup by id returns ghosted ones too. Deletion is a soft delete.
 * ghostAuthorizationRealm refuses a realm that a live authentication realm still maps, then
 * removes its properties and stamps ghosted_date, and deleteAuthorizationRealm adds the audit
 * entry.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.persistence.AuthorizationRealmFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate AuthorizationRealm specific implementation of {@link AuthorizationRealmFactory}
 */
public class HibernateAuthorizationRealmFactory extends HibernateBaseFactory
        implements AuthorizationRealmFactory {

    @Override
    public boolean authorizationRealmExists(String name) {
        boolean result = false;

        // True only for a live realm with this name; the lookup requires security-management
        // rights and throws on a null name.
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        if (authorizationRealm != null) {
            result = true;
        }

        return result;
    }

    public boolean authorizationRealmExistsUnghosted(String name) {
        boolean result = false;

        // Runs the same ghost-filtered name lookup as authorizationRealmExists, so both methods
        // give the same answer.
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        if (authorizationRealm != null) {
            result = true;
        }

        return result;
    }

    @Override
    public AuthorizationRealm createAuthorizationRealm(String name, String moduleName)
            throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (moduleName == null) {
            throw new NullPointerException("Module name is required.");
        }
        // A name held only by a ghosted realm does not count as taken, so a new realm can reuse
        // it.
        if (authorizationRealmExistsUnghosted(name)) {
            throw new AirSecurityException("AuthorizationRealm '%s' already exists", name); // NON-NLS
        }

        AuthorizationRealm authorizationRealm = new AuthorizationRealm(name, moduleName);
        getSession().save(authorizationRealm);

        // The audit entry is written after the save so that it carries the generated id.
        SecurityAuditHelper.saveCreateAuditEntry("Success",
                AuthorizationRealm.class, name, authorizationRealm.getId());

        return authorizationRealm;
    }

    @Override
    public void deleteAuthorizationRealm(AuthorizationRealm realm)
            throws AirSecurityException {
        // Ghosting throws when the realm is still mapped, and in that case no delete audit entry
        // is written.
        ghostAuthorizationRealm(realm);

        SecurityAuditHelper.saveDeleteAuditEntry("Success",
                AuthorizationRealm.class, realm.getName(), realm.getId());
    }

    @Override
    public List<AuthorizationRealm> getAllAuthorizationRealms() {
        // Returns live realms sorted by name, with duplicates from joined collections collapsed;
        // no security check is made here.
        Criteria criteria = getSession().createCriteria(AuthorizationRealm.class)
                .addOrder(Order.asc("name"))
                .add(Restrictions.eq("ghostedDate", 0L))
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        return criteria.list();
    }

    @Override
    public AuthorizationRealm getAuthorizationRealmById(String id) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        if (id == null) {
            throw new NullPointerException("id");
        }
        // No ghostedDate filter is applied, so a ghosted realm is still found by id; an unknown id
        // gives null.
        return (AuthorizationRealm) getSession().get(
                AuthorizationRealm.class, id);
    }

    @Override
    public AuthorizationRealm getAuthorizationRealmByName(String name) {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        Criteria criteria = getSession().createCriteria(AuthorizationRealm.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.setMaxResults(1);
        return (AuthorizationRealm) criteria.uniqueResult();
    }

    @Override
    public void ghostAuthorizationRealm(AuthorizationRealm realm) throws AirSecurityException {
        // getAllAuthenticationRealms returns only live authentication realms, so mappings held by
        // ghosted ones do not block ghosting.
        List<AuthenticationRealm> authcRealms =
                SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();

        List<String> mappedRealms = new ArrayList<String>();
        for (AuthenticationRealm authcRealm : authcRealms) {
            // The contains test depends on how AuthorizationRealm equality works within each
            // realm's collection.
            if (authcRealm.getAuthorizationRealms().contains(realm)) {
                mappedRealms.add(authcRealm.getName());
            }
        }
        if (!mappedRealms.isEmpty()) {
            // Names are joined with ", ", so mapped realms A and B are listed as "A, B"; the
            // exception is thrown before any data changes.
            throw new TranslatableException("The authorization realm " + realm.getName()
                    + " cannot be deleted. It is currently mapped to one or"
                    + " more authentication realms. Remove the mappings and"
                    + " attempt deletion again. Mapped authentication realms: "
                    + StringUtils.join(mappedRealms, ", "), new Object[0]);
        }
        // The properties are bulk-deleted by their realm key before the realm row is stamped.
        Query deletePropertyQuery = getSession()
                .createQuery("delete from AuthorizationRealmProperty arp where arp.id.realm = :realm");
        deletePropertyQuery.setParameter("realm", realm);
        deletePropertyQuery.executeUpdate();

        // The row and the instance get the same timestamp, because the native update leaves the
        // instance unchanged.
        long ghostedDate = System.currentTimeMillis();
        updateAuthorizationRealmGhosted(realm.getId(), ghostedDate);
        realm.setGhostedDate(ghostedDate);
    }

    private boolean updateAuthorizationRealmGhosted(String realmId, long ghostedDate) {
        SQLQuery query = getSession().createSQLQuery(
                "update sec_authorization_realm set ghosted_date = :ghostedDate where id = :id");
        query.setLong("ghostedDate", ghostedDate);
        query.setString("id", realmId);
        return query.executeUpdate() == 1;
    }
}
