/*
 * CLI-only login and logout under /login, built on authentication tokens. login takes the caller's
 * JSON and overwrites its user ID, a 24-hour expiration and the caller's remote address. It then
 * saves the result through AuthTokenResource and returns only the token string as plain text.
 * logout parses a JSON body naming a token, deletes that token, and writes an audit entry for the
 * token's user. A logout therefore depends on a token value that login returned earlier.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.web.wadl.annotation.CLIOnly;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.token.AuthTokenParam;
import com.torrotix.security.rest.token.AuthTokenResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/login")
@Summary("Resources for logging in and out of the server.")
@CLIOnly
public class LoginCLIResource {

    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on every call, so callers share no state.
     */
    public static LoginCLIResource getInstance() {
        return new LoginCLIResource();
    }

    @PUT
    @Summary("Log in to the server")
    @Description("This command creates an authentication token on the server. Subsequent udclient commands that " +
            "you run use this token, so you do not have to specify credentials. The token is recorded locally in the " +
            "user's home directory in the file .ucd/authToken. The token expires 24 hours after it was created. Use " +
            "the logout command to delete the token and the authtoken file.")
    @CLIOnly
    @Produces({MediaType.TEXT_PLAIN})
    public String login(String input, @Context HttpServletRequest request)
            throws Exception {
        // The token is tied to whichever user UserLookup reports for the current request.
        SecurityUser user = UserLookup.getUser();
        Long currentTime = System.currentTimeMillis();
        // Default expiration is 1 day after creation
        Long duration = 24L * 60 * 60 * 1000;
        // For example, a currentTime of 1,000 ms gives an expiration of 1,000 + 86,400,000 =
        // 86,401,000 ms.
        Long expiration = currentTime + duration;
        JSONObject submittedJson = null;
        try {
            // The input is trimmed before parsing. Only a JSONException is wrapped with the
            // parsing message.
            submittedJson = new JSONObject(input.trim());
        }
        catch (JSONException exception){
            throw new RuntimeException("Error Parsing json!", exception);
        }
        // Each put replaces any value the caller sent under the same key, so the client cannot
        // choose the user ID, expiration or host.
        submittedJson.put("userId", user.getId());
        // The expiration is stored as the decimal string of its millisecond value.
        submittedJson.put("expiration", expiration.toString());
        // Add known Host
        submittedJson.put("host", request.getRemoteAddr());
        JSONObject jsonToken = new AuthTokenResource().saveAuthToken(submittedJson.toString());
        // Of the saved token's JSON, only the token field is returned to the client.
        return jsonToken.getString("token");
    }

    @PUT
    @Summary("Log out of the server")
    @Description("This command deletes the authentication token that is currently in use, and deletes the local file " +
            "that contains information about this token.")
    @CLIOnly
    @Path("/logout")
    public void logout(String input)
            throws Exception {
        // The body is read as text through IO and then trimmed before it is parsed.
        String submittedText = IO.readText(IO.reader(input));
        JSONObject submittedJson = null;
        try {
            submittedJson = new JSONObject(submittedText.trim());
        }
        catch (JSONException exception){
            throw new RuntimeException("Error Parsing json!", exception);
        }
        // getString throws when the body has no token key, so a logout without a token fails here.
        String token = submittedJson.getString("token");
        AuthTokenParam tokenParam = new AuthTokenParam(token);
        // Delete token on server
        new AuthTokenResource().deleteAuthToken(tokenParam);
        // The audit entry's user is read from the same param object that was passed to
        // deleteAuthToken.
        SecurityUser user = tokenParam.getValue().getUser();
        // Audit entry
        getAuditFactory().createAuditEntry("Logout", "CLI Logout",
                user.getClass().getSimpleName(), user.getName(), user.getId(), "Success");
    }

    /**
     * Looks the audit factory up on each call instead of caching it in a field.
     */
    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }

}
