/*
 * Turns a path or JSON value into a SecurityResourceType, trying it as an id first and then as a
 * name.
 */
package com.torrotix.security.rest.resourcetype;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class ResourceTypeParam extends AbstractParam<SecurityResourceType> {

    public ResourceTypeParam(SecurityResourceType value) {
        super(value);
    }

    public ResourceTypeParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResourceType parse(String param) throws Throwable {
        SecurityResourceType result = null;

        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getResourceTypeFactory()
                    .getResourceTypeById(param);
            if (result == null) {
                result = SecurityConfiguration.getResourceTypeFactory()
                        .getResourceTypeByName(param);
            }
        }

        // Unlike the role and resource parameters, a miss here does not go through
        // throwNotFoundException. serverError() with no status change answers 500, with the
        // message in the body and in the Error-Message header, and an empty value gets the same
        // answer.
        if (result == null) {
            final String message = "Resource type could not be restored for '" + param + "'";
            Response response = Response.serverError()
                    .entity(message)
                    .header("Error-Message", message)
                    .build();
            throw new WebApplicationException(response);
        }

        return result;
    }
}
