/*
 * Resolves a request string to an authorization realm through the factory from
 * SecurityConfiguration. It tries the string as an id first and then as a name, and reports a miss
 * as a not-found web response. The other constructor wraps a realm that is already resolved, with
 * no parsing.
 */
package com.torrotix.security.rest.authorizationrealm;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class AuthorizationRealmParam extends AbstractParam<AuthorizationRealm> {

    public AuthorizationRealmParam(AuthorizationRealm authorizationRealm) {
        super(authorizationRealm);
    }

    public AuthorizationRealmParam(String input) throws WebApplicationException {
        super(input);
    }
    
    @Override
    protected AuthorizationRealm parse(String input) throws Throwable {
        AuthorizationRealm result = null;
        if (!StringUtils.isEmpty(input)) {
            // The id lookup wins. If a string is one realm's id and another realm's name, the
            // realm with that id is returned.
            result = SecurityConfiguration.getAuthorizationRealmFactory().getAuthorizationRealmById(input);
            if (result == null) {
                result = SecurityConfiguration.getAuthorizationRealmFactory().getAuthorizationRealmByName(input);
            }
        }
        
        // Empty input also ends up here. The failure is sent as not found, with the message
        // both in the body and in an Error-Message header.
        if (result == null) {
            // The input is quoted as is, so a null input appears in the message as 'null'.
            String message = "AuthorizationRealm could not be restored for '" + input + "'"; 
            Response response = Response.status(Response.Status.NOT_FOUND).entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }
        
        return result;
    }
}
