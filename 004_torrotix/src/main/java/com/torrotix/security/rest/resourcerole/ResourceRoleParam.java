/*
 * Turns a path value into a SecurityResourceRole by trying it first as an id and then as a name,
 * so either form works in a URL.
 */
package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;

public class ResourceRoleParam
extends AbstractParam<SecurityResourceRole> {

    public ResourceRoleParam(SecurityResourceRole value) {
        super(value);
    }

    public ResourceRoleParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResourceRole parse(String param) throws Throwable {
        SecurityResourceRole result = null;

        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getResourceRoleFactory()
                    .getResourceRoleById(param);
            // A value that matches no id is retried as a name, so a value that is only a role's
            // name is found on the second lookup.
            if (result == null) {
                result = SecurityConfiguration.getResourceRoleFactory()
                        .getResourceRoleByName(param);
            }
        }

        // An empty value, or one that matches neither lookup, is reported through
        // throwNotFoundException with the value in the message.
        if (result == null) {
            throwNotFoundException(
                    "Resource role could not be restored for '" + param + "'");
        }

        return result;
    }

}
