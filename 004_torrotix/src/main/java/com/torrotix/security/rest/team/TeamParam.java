/*
 * Turns a request string into a TeamSpace for JAX-RS parameter binding, or wraps an existing one;
 * parse tries the string as a team id, then as a team name, and answers failure with a
 * server-error response.
 */
package com.torrotix.security.rest.team;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class TeamParam
    extends AbstractParam<TeamSpace> {

    public TeamParam(TeamSpace value) {
        super(value);
    }

    public TeamParam(String param)
    throws WebApplicationException {
        super(param);
    }

    @Override
    protected TeamSpace parse(String param)
    throws Throwable {

        TeamSpace result = null;
        if (!StringUtils.isEmpty(param)) {
            // The id lookup runs only for strings of at most 36 characters, so a 40-character
            // string goes straight to the name lookup.
            if (param.length() <= 36) {
                result = SecurityConfiguration.getTeamFactory().getTeamById(param);
            }

            if (result == null) {
                result = SecurityConfiguration.getTeamFactory().getTeamByName(param);
            }
        }

        if (result == null) {
            String message = "Team could not be restored for '" + param + "'";
            // The same message is sent both as the body and in an Error-Message header.
            Response response = Response.serverError()
                                        .entity(message)
                                        .header("Error-Message", message)
                                        .build();
            throw new WebApplicationException(response);
        }

        return result;
    }

}
