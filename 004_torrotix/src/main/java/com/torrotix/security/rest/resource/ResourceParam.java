/*
 * Turns a resource id taken from a request path into a SecurityResource and refuses it unless the
 * current user may view it. parse looks the id up through the configured resource factory and
 * reports an empty or unknown id through throwNotFoundException. It then asks the configured
 * security policy whether the current user can view the resource.
 */
package com.torrotix.security.rest.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityPolicy2;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class ResourceParam
extends AbstractParam<SecurityResource> {

    public ResourceParam(SecurityResource value) {
        super(value);
    }

    public ResourceParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResource parse(String param) throws Throwable {
        SecurityResource result = null;

        // A null or empty id skips the lookup, so it reaches the same not-found report as an
        // unknown id.
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getResourceFactory().getResourceById(param);
        }
        if (result == null) {
            throwNotFoundException("No resource exists with id '" + param + "'");
        }

        final SecurityUser user =
                SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        final SecurityPolicy2 securityPolicy2 =
                SecurityConfiguration.getInstance().getSecurityPolicy();
        try {
            securityPolicy2.assertUserCanViewResource(user, result);
        }
        catch (AirSecurityException e) {
            final String message =
                    "User '" + user.getName() + "'" +
                            " does not have access to resource '" + param + "'";
            // serverError() starts at 500 but status(SC_FORBIDDEN) replaces it, so a refused view
            // answers 403, with the message in both the body and the Error-Message header.
            final Response response = Response.serverError().entity(message)
                    .header("Error-Message", message).status(HttpServletResponse.SC_FORBIDDEN)
                    .build();
            throw new WebApplicationException(response);
        }

        return result;
    }

}
