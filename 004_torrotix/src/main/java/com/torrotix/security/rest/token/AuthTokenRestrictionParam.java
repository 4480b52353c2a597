/*
 * Turns a path string into a stored AuthTokenRestriction, looking it up by id when the string
 * converts to a UUID and by name otherwise, and raises a not-found error naming the string when
 * nothing matches.
 */
package com.torrotix.security.rest.token;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;

import java.util.UUID;

public class AuthTokenRestrictionParam extends AbstractParam<AuthTokenRestriction> {

    public AuthTokenRestrictionParam(String param) {
        super(param);
    }

    @Override
    protected AuthTokenRestriction parse(String param) throws Throwable {
        AuthTokenRestriction result = null;
        // A string that converts to a UUID is searched only by id, so a restriction whose name is
        // itself a UUID string cannot be reached by name here.
        UUID id = attemptUUIDConversion(param);
        
        if (id != null) {
            result = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(id);
        }
        else {
            result = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForName(param);
        }
        
        if (result == null) {
            throwNotFoundException("No Auth Token Restriction with name or id: " + param);
        }
        
        return result;
    }
    
    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }

}
