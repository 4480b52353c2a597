/*
 * Input checks for CLI web endpoints that reject bad requests with HTTP 400 and a plain-text
 * message. Each check throws WebApplicationException instead of returning a status, so a failing
 * check ends the request handling.
 */
package com.torrotix.ds.web.cli;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class CLIUtilities {
    /**
     * Null and the empty string are both rejected; whitespace-only input passes, since
     * StringUtils.isEmpty does not trim.
     */
    public static void assertNonEmptyInput(String input) {
        if (StringUtils.isEmpty(input)) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity(
                            "Use the Json template to set this property.").type(MediaType.TEXT_PLAIN_TYPE)
                            .build());
        }
    }

    /**
     * Each required property must be present and must not be an empty string.
     */
    public static void checkRequiredJsonProperties(JSONObject json, String... requiredProperties) {
        List<String> missingProps = new ArrayList<String>();
        for (String prop : requiredProperties) {
            Object o = JSONUtilities.getObjectFromJsonObject(json, prop);
            // Only strings are tested for emptiness, so non-string values such as numbers,
            // booleans or nested objects count as present.
            boolean isEmptyString = (o instanceof String) && StringUtils.isEmpty((String) o);
            if ((o == null) || isEmptyString) {
                missingProps.add(prop);
            }
        }
        if (!missingProps.isEmpty()) {
            StringBuilder message =
                    new StringBuilder("The following required properties are missing or empty: ");
            // The delimiter starts empty and becomes ", " after the first name, so missing "name"
            // and "path" give "...missing or empty: name, path" with no leading or trailing comma.
            String delimiter = "";
            for (String property : missingProps) {
                message.append(delimiter);
                message.append(property);
                delimiter = ", ";
            }
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity(
                            message.toString()).type(MediaType.TEXT_PLAIN_TYPE).build());
        }
    }
}
