package com.torrotix.security.rest.authenticationrealm;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.rest.RestConstants;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * AbstractParam class for dealing with authentication realms and their ids
 */
public class AuthenticationRealmParam extends AbstractParam<AuthenticationRealm> {

    /**
     * Constructor.
     */
    public AuthenticationRealmParam(AuthenticationRealm value) {
        super(value);
    }

    /**
     * Constructor.
     */
    public AuthenticationRealmParam(String param) throws WebApplicationException {
        super(param);
    }

    /**
     * @see com.torrotix.commons.webext.util.AbstractParam#parse(java.lang.String)
     */
    @Override
    protected AuthenticationRealm parse(String param) throws Throwable {
        AuthenticationRealm realm = null;
        if (!StringUtils.isEmpty(param)) {
            // The id is tried first and the name only when no realm has that id.
            realm = SecurityConfiguration.getAuthenticationRealmFactory().getAuthenticationRealmById(param);
            if (realm == null) {
                realm = SecurityConfiguration.getAuthenticationRealmFactory().
                        getAuthenticationRealmByName(param);
            }
        }
        // Like ActionParam, a missing realm gives not found. The
        // message is sent both as the body and in the Error-Message header, for clients that only
        // read headers.
        if (realm == null) {
            String message = "AuthenticationRealm could not be restored for '" + param + "'";
            Response response = Response.status(Response.Status.NOT_FOUND)
                    .entity(message)
                    .header(RestConstants.HEADER_ERROR_MESSAGE, message)
                    .build();
            throw new WebApplicationException(response);
        }
        return realm;
    }

}
