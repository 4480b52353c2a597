/*
 * Reports a user's groups straight from the SecurityUser itself. Because it needs no callbacks,
 * the context and callbacks passed to the lookup are ignored.
 */
package com.torrotix.security.authorization.internal;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;

import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Authorization module to retrieve the user groups of a user authenticated using the internal module
 */
public class InternalAuthorizationModule implements AuthorizationModule {

    /**
     * @see com.torrotix.security.authorization.AuthorizationModule#getUserGroups(com.torrotix.security.SecurityUser, com.torrotix.security.AuthorizationRealm, java.util.Map, javax.security.auth.callback.Callback[])
     */
    @Override
    public Group[] getUserGroups(SecurityUser subject, AuthorizationRealm realm,
                Map<String, Object> context, Callback[] callbacks) throws AuthorizationException {
        // Copies the user's current group list into an array. The SSO sync therefore confirms
        // every existing membership, and no groups from this realm are removed.
        return subject.getGroups().toArray(new Group[0]);
    }

    /**
     * @see com.torrotix.security.authorization.AuthorizationModule#getCallbacks(com.torrotix.security.AuthorizationRealm)
     */
    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        // Null tells the SSO login module to add no callbacks for this realm and to pass null back
        // at group lookup.
        return null;
    }

}
