/*
 * Turns a request string into a stored AuthToken, trying it first as the token value and then as
 * the token id through the factory from SecurityConfiguration, and turns a failed lookup into a
 * server-error response that carries the reason.
 */
package com.torrotix.security.rest.token;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class AuthTokenParam extends AbstractParam<AuthToken> {
    public AuthTokenParam(AuthToken value) {
        super(value);
    }
    
    public AuthTokenParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AuthToken parse(String param) throws Throwable {
        AuthToken result = null;
        
        // The parameter may be either the token value or the token id
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getAuthTokenFactory().getAuthTokenByToken(param);
            
            if (result == null) {
                result = SecurityConfiguration.getAuthTokenFactory().getAuthTokenById(param);
            }
        }
        
        // Reached for a null or empty param as well as for one that matches nothing; JAX-RS
        // returns the built 500 response, with the message both as the body and as the
        // Error-Message header.
        if (result == null) {
            String message = "Authentication token could not be restored for '" + param + "'";
            Response response =
                Response.serverError()
                    .entity(message)
                    .header("Error-Message", message)
                    .build();

            throw new WebApplicationException(response);
        }
        
        return result;
    }
}
