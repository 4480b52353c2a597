/*
 * Hibernate-backed store for auth token restrictions and the verb-and-URL entries inside them,
 * working through the session from the base factory. Each create and delete first asserts the
 * 'Manage Auth Token Restrictions' action, and the lookups make no such check. Restrictions are
 * soft deleted by stamping ghostedDate, and the name and list queries only see rows whose
 * ghostedDate is still 0. Verb-to-URL entries are deleted outright.
 */
package com.torrotix.security.persistence.hibernate.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.security.persistence.hibernate.HibernateBaseFactory;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.util.Collection;
import java.util.UUID;

import org.hibernate.Query;

public class HibernateAuthTokenRestrictionFactory extends HibernateBaseFactory
            implements AuthTokenRestrictionFactory {

    /**
     * @see AuthTokenRestrictionFactory#createAuthTokenRestriction(String, String)
     */
    @Override
    public AuthTokenRestriction createAuthTokenRestriction(String name, String description) {
        SecuritySchemaHelper.getInstance().assertAction(
                "Manage Auth Token Restrictions");

        AuthTokenRestriction restriction = new AuthTokenRestriction(name, description);
        getSession().save(restriction);

        return restriction;
    }

    /**
     * @see AuthTokenRestrictionFactory#createVerbToUrl(AuthTokenRestriction, Verb, String)
     */
    @Override
    public VerbToUrl createVerbToUrl(AuthTokenRestriction restriction, Verb verb, String url) {
        SecuritySchemaHelper.getInstance().assertAction(
                "Manage Auth Token Restrictions");

        VerbToUrl vtu = new VerbToUrl(restriction, verb, url);
        // Adds the entry to the restriction object as well as saving it, so the parent reflects
        // the new entry without being reloaded.
        restriction.addRestriction(vtu);
        getSession().save(vtu);

        return vtu;
    }

    /**
     * @see AuthTokenRestrictionFactory#getAuthTokenRestrictionForId(UUID)
     */
    @Override
    public AuthTokenRestriction getAuthTokenRestrictionForId(UUID id) {
        // Session.get gives null when no row has this id, and ghosted restrictions are still
        // returned.
        return (AuthTokenRestriction) getSession().get(AuthTokenRestriction.class, id);
    }

    /**
     * @see AuthTokenRestrictionFactory#getDefaultAuthTokenRestriction()
     */
    @Override
    public AuthTokenRestriction getDefaultAuthTokenRestriction() {
        return getAuthTokenRestrictionForId(ServerConstants.SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID);
    }

    /**
     * @see AuthTokenRestrictionFactory#getAuthTokenRestrictionForName(String)
     */
    @Override
    public AuthTokenRestriction getAuthTokenRestrictionForName(String name) {
        Query query = getSession().createQuery(
                  "   select   restriction"
                + " from   AuthTokenRestriction restriction"
                + " where   name = :name"
                + "   and ghostedDate = 0"
                );

        query.setParameter("name", name);

        // Caps the result at one row, so two live restrictions with the same name return one of
        // them instead of making uniqueResult fail. No match gives null.
        query.setMaxResults(1);

        return (AuthTokenRestriction) query.uniqueResult();
    }

    /**
     * @see AuthTokenRestrictionFactory#getAllAuthTokenRestrictions()
     */
    @Override
    public Collection<AuthTokenRestriction> getAllAuthTokenRestrictions() {
        Query query = getSession().createQuery(
                  "   select   restriction"
                + " from   AuthTokenRestriction restriction"
                + " where   ghostedDate = 0"
                );

        return query.list();
    }

    /**
     * @see AuthTokenRestrictionFactory#deleteAuthTokenRestriction(UUID)
     */
    @Override
    public void deleteAuthTokenRestriction(UUID id) {
        SecuritySchemaHelper.getInstance().assertAction(
                "Manage Auth Token Restrictions");

        // The system default restriction, which getDefaultAuthTokenRestriction returns, can never
        // be ghosted.
        if (ServerConstants.SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID.equals(id)) {
            throw new TranslatableException("Unable to delete System Default Token Restriction");
        }

        AuthTokenRestriction restriction = getAuthTokenRestrictionForId(id);
        if (restriction == null) {
            throw new TranslatableException("Unable to find Auth Token Restriction");
        }
        // Soft delete. No save call is needed because the loaded entity is managed by the session
        // and the change is flushed with it. An already ghosted restriction is simply restamped
        // with the current time.
        restriction.setGhostedDate(System.currentTimeMillis());
    }

    /**
     * @see AuthTokenRestrictionFactory#deleteVerbToUrl(VerbToUrl)
     */
    @Override
    public void deleteVerbToUrl(VerbToUrl vtu) {
        SecuritySchemaHelper.getInstance().assertAction(
                "Manage Auth Token Restrictions");

        // Hard delete of the row, unlike restrictions.
        getSession().delete(vtu);
    }
}
