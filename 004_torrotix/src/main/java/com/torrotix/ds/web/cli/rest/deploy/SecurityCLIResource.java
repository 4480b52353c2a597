/*
 * Exposes PUT endpoints under /teamsecurity that give a user or a group a role within a team and
 * that issue authorization tokens for a user. The two team methods look up the team and the role
 * by name through the factories from SecurityConfiguration, then pass all three objects to the
 * team factory. Token creation parses and checks its query values, asks the token factory for a
 * token, records an audit entry for the outcome and returns only the token string as JSON.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.net.NetUtils;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.user.UserParam;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/teamsecurity")
@Summary("Resources for adding users and groups to teams and for creating authorization tokens.")
public class SecurityCLIResource {

   @Context
   UriInfo uriInfo;
   
   /**
    * Builds a new instance on each call rather than sharing one. The JAX-RS runtime does not
    * create an instance made this way, so its uriInfo field is not injected.
    */
   public static SecurityCLIResource getInstance() {
      return new SecurityCLIResource();
   }
   
   @PUT
   @Path("/users")
   @Summary("Add a user to a team")
   public void addUserToTeam(
            @Required @Description("Name of the user") @QueryParam("user") UserParam userParam,
            @Required @Description("Name of the team") @QueryParam("team") String teamName,
            @Required @Description("Name of the role to give to the user") @QueryParam("role") String roleName) 
      throws Exception {
      SecurityUser user = userParam.getValue();
      // The team and the role are both looked up before the add call. The user arrives already
      // converted by UserParam.
      TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamByName(teamName);
      Role role = SecurityConfiguration.getRoleFactory().getRoleByName(roleName);
      SecurityConfiguration.getTeamFactory().addUserToTeam(team, user, role);
   }
   
   @PUT
   @Path("/groups")
   @Summary("Add a group to a team")
   public void addGroupToTeam(
            @Required @Description("Name of the group") @QueryParam("group") GroupParam groupParam,
            @Required @Description("Name of the team") @QueryParam("team") String teamName,
            @Required @Description("Name of the role to give to the group") @QueryParam("role") String roleName) 
      throws Exception {
      Group group = groupParam.getValue();
      // Same flow as addUserToTeam, with GroupParam converting the group in place of a user.
      TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamByName(teamName);
      Role role = SecurityConfiguration.getRoleFactory().getRoleByName(roleName);
      SecurityConfiguration.getTeamFactory().addGroupToTeam(team, group, role);
   }
   
   @PUT
   @Path("/tokens")
   @Summary("Create an authorization token")
   @Description("Tokens provide authorization for agents, users, and external systems or applications. ")
   @Produces("application/json")
   public JSONObject createAuthToken(
            @Required @Description("The user this token is associated with") @QueryParam("user") UserParam userParam,
            @Required @Description("Expiration date and time of the token, in the format MM-DD-YYYY-HH:mm") @QueryParam("expireDate") String expireDateParam,
            @Description("Description of the authorization token") @QueryParam("description") String description,
            @Description("Allowed IP addresses in CIDR notation, such as 203.0.113.0/24") @QueryParam("allowedIps") String allowedIpsParam) 
            throws Exception {
      // The pattern expects a two-digit month and day, a four-digit year and a 24-hour HH:mm time,
      // joined by dashes. parse throws ParseException when the text does not match, and it reads
      // the time in the JVM default time zone before it becomes epoch milliseconds.
      SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy-HH:mm");
      Date date = sdf.parse(expireDateParam);
      long time = date.getTime();
      
      SecurityUser user = userParam.getValue();
      // The IP restriction is optional: a null value skips the check and is passed on as null,
      // while any supplied value must pass the CIDR check before a token is created.
      if ((allowedIpsParam != null) && (!NetUtils.isValidCidr(allowedIpsParam))) {
          throw new TranslatableException("Allowed IPs must be in CIDR notation: x.x.x.x/x - %s",
                  allowedIpsParam);
      }

      AuthToken token = null;
      try {
          token = FactoryLookup.getAuthTokenFactory().createAuthToken(user, time, description, null, allowedIpsParam);
      }
      catch (AirSecurityException pex) {
          SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthToken.class, null, null);
          throw pex;
      }
      // The audit entry gets the token's toString form and its ID, while the caller gets back only
      // the token string.
      SecurityAuditHelper.saveCreateAuditEntry("Success", AuthToken.class, token.toString(), token.getId());
      return new JSONObject().put("token", token.getToken());
   }
}
