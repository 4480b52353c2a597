/*
 * Turns a request string into a Role for JAX-RS parameter binding, or wraps an existing Role;
 * parse tries the string as a role id, then as a role name, through the role factory.
 */
package com.torrotix.security.rest.role;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;

public class RoleParam
    extends AbstractParam<Role> {

    public RoleParam(Role value) {
        super(value);
    }

    public RoleParam(String param)
    throws WebApplicationException {
        super(param);
    }

    @Override
    protected Role parse(String param)
    throws Throwable {

        Role result = null;
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getRoleFactory().getRoleById(param);

            if (result == null) {
                result = SecurityConfiguration.getRoleFactory().getRoleByName(param);
            }
        }

        // Also reached for a null or empty string, since both lookups are then skipped.
        if (result == null) {
            String message = "Role could not be restored for '" + param + "'";
            throwNotFoundException(message);
        }

        return result;
    }

}
