package com.torrotix.security.authorization;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * This is an interface that is implemented by authorization modules.  It contains
 * methods common to all authorization modules.
 *
 */
public interface AuthorizationModule {
  
    /**
     * @param	realm the authorization realm
     * @return callbacks needed by this module, or null if none
     */
    Callback[] getCallbacks(AuthorizationRealm realm);

    /**
     * Use the supplied callbacks to determine which groups this user belongs to.
     * 
     * @param subject the authenticated user
     * @param realm the authorization realm
     * @param context additional lookup values
     * @param callbacks the handled callbacks
     * @return groups the authenticated user is a member of
     */
    Group[] getUserGroups(SecurityUser subject,
                         AuthorizationRealm realm,
                         Map<String, Object> context,
                         Callback[] callbacks)
            throws AuthorizationException;
}
