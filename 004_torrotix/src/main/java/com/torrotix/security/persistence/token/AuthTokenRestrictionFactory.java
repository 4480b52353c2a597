/*
 * Contract for creating, looking up and removing auth token restrictions and their verb-to-URL
 * entries. The Hibernate factory above implements it over a session.
 */
package com.torrotix.security.persistence.token;

import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.util.Collection;
import java.util.UUID;

public interface AuthTokenRestrictionFactory {

    AuthTokenRestriction createAuthTokenRestriction(String name, String description);

    VerbToUrl createVerbToUrl(AuthTokenRestriction restriction, Verb verb, String url);

    AuthTokenRestriction getAuthTokenRestrictionForId(UUID id);

    /**
     * The Hibernate implementation resolves this as a lookup by the fixed system default id.
     */
    AuthTokenRestriction getDefaultAuthTokenRestriction();

    AuthTokenRestriction getAuthTokenRestrictionForName(String name);

    Collection<AuthTokenRestriction> getAllAuthTokenRestrictions();

    void deleteAuthTokenRestriction(UUID id);

    void deleteVerbToUrl(VerbToUrl vtu);
}
