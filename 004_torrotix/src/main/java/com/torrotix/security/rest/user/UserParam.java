/*
 * Turns a request parameter string into a SecurityUser: parse first treats the string as a user
 * id, then falls back to a name lookup in each authentication realm from the realm factory. It
 * stops at the first match, and reports anything unmatched through throwNotFoundException.
 */
package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;

public class UserParam extends AbstractParam<SecurityUser> {
    
    public UserParam(SecurityUser value) {
        super(value);
    }

    public UserParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityUser parse(String param) throws Throwable {
        SecurityUser result = null;
        UserFactory userFactory = SecurityConfiguration.getUserFactory();
        if (StringUtils.isNotEmpty(param)) {
            // First try to look up by id. If that fails, try to lookup by name
            result = userFactory.getUserById(param);
            if (result == null) {
                // Not found by id. Search for it by name using all authentication realms
                List<AuthenticationRealm> realms = 
                    SecurityConfiguration.getAuthenticationRealmFactory()
                    .getAllAuthenticationRealms();
                for (AuthenticationRealm realm : realms) {
                    // When the same name exists in several realms, the first realm in list order
                    // wins.
                    result = userFactory.getUserByName(realm, param);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        // Reached both for a null or empty param, which skips every lookup, and for a string
        // matching no id or name.
        if (result == null) {
            throwNotFoundException("No user for " + param);
        }
        return result;
    }
}
