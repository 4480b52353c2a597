package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Authority;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.group.GroupResource;
import com.torrotix.security.rest.role.RoleResource;
import com.torrotix.security.rest.team.TeamResource;

import java.util.HashSet;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("user")
public class UserResource extends AbstractResource<SecurityUser> {
    /**
     * "deleted" and "deletedDate" report the ghosted state, because deleteUser ghosts users rather
     * than removing them.
     */
    @Override
    protected JSONObject getBasicJSON(SecurityUser target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("actualName", target.getActualName());
        result.put("displayName", target.getDisplayName());
        result.put("email", target.getEmail());
        result.put("imId", target.getImId());
        result.put("deleted", target.isGhosted());
        result.put("deletedDate", target.getGhostedDate());
        result.put("authenticationRealm", target.getAuthenticationRealmId());
        result.put("isLockedOut", target.isLockedOut());
        result.put("lastLoginDate", target.getLastLoginDate());
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(SecurityUser target) throws Exception {
        JSONObject result = new JSONObject();
        // Groups are rendered in BASIC form only.
        result.put("groups", 
                new GroupResource().toJSON(target.getGroups(), 
                        new JSONOutputType[] { JSONOutputType.BASIC }));
        return result;
    }
    
    /**
     * Resource method to retrieve all Users.
     * 
     * @param filterString String that can contain a '*' wildcard character. If the 
     * character is at the beginning of the string, the name is matched anywhere, 
     * otherwise it is matched against the prefix.
     * 
     * @return JSONArray with basic representation of found objects
     * @response.representation.200.qname list
     * @response.representation.200.doc Found objects are in "list" node.
     * @response.representation.200.mediaType application/json
     * @response.representation.400.doc An error occurred.
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUsers(@QueryParam("name") String filterString) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        JSONArray result = null;
        // An empty or null filter returns every user; otherwise each name is tested by
        // nameMatchesFilter, where the wildcard rules live.
        if (StringUtils.isEmpty(filterString)) {
            result = toJSON(
                SecurityConfiguration.getUserFactory().getAllUsers());
        }
        else {
            result = new JSONArray();
            for (SecurityUser user 
                : SecurityConfiguration.getUserFactory().getAllUsers()) {
                if (nameMatchesFilter(user.getName(), filterString)) {
                    result.put(toJSON(user));
                }
            }
        }
        return result;
    }
    
    /**
     * Resource method to retrieve the specified user.
     * @response.representation.200.mediaType application/json
     * @response.representation.400.doc An error occurred.
     * @throws Exception
     */
    @GET
    @Path("/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getUser(@PathParam("user") UserParam userParam)
        throws Exception {
        // A user may always read their own record; the view permission is checked only when
        // reading someone else.
        if (!userParam.getValue().equals(UserLookup.getUser())) {
            new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        }
        
        return toJSON(userParam.getValue());
    }
    
    /**
     * Resource method to delete the specified user.
     * 
     * @response.representation.200.mediaType text/plain
     * @throws Exception
     */
    @DELETE
    @Path("/{user}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteUser(@PathParam("user") UserParam userParam) 
        throws Exception {
        try {
            // Only a refused delete is audited in this method; a successful ghosting writes no
            // audit entry here.
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", 
                    SecurityUser.class, userParam);
            throw e;
        }
        SecurityUser user = userParam.getValue();
        // Ghosting marks the user deleted instead of removing the record, which getBasicJSON shows
        // as "deleted".
        SecurityConfiguration.getUserFactory().ghostUser(user);
        return Response.ok().build();
    }
    
    /**
     * Resource method to set the password of the specified user.
     * 
     * @response.representation.200.mediaType text/plain
     * @response.representation.200.doc The user's success.
     * @param userParam as represented in URI.
     * @param input The JSON representation of a User who has new (not 
     * null or empty) password field. Other fields are ignored.
     * @return OK response if successful.
     * @throws Exception
     */
    @PUT
    @Path("/{user}/setPassword")
    @Produces(MediaType.TEXT_PLAIN)
    public Response setUserPassword(@PathParam("user") UserParam userParam,
    String input)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // Malformed JSON makes the JSONObject constructor throw, so the request fails before any
        // change.
        JSONObject submittedJson = new JSONObject(input);
        String password = JSONUtilities.getStringFromJsonObject(
                submittedJson, "password");
        // A missing or empty password rejects the request before anything changes; the reset audit
        // entry is written only after the password is set.
        if (StringUtils.isEmpty(password)) {
            throw new RuntimeException("Password missing from request body.");
        }
        SecurityUser user = userParam.getValue();
        SecurityConfiguration.getUserFactory().setUserPassword(
                user, password);
        SecurityAuditHelper.saveResetAuditEntry("Reset Password", 
                SecurityUser.class, user.getName(), user.getId());
        return Response.ok().build();
    }
    
    /**
     * Resource method to unlock the specified user.
     * 
     * @response.representation.200.mediaType text/plain
     * @response.representation.200.doc The user's success.
     * @param userParam as represented in URI.
     * @return OK response if successful.
     * @throws Exception
     */
    @PUT
    @Path("/{user}/unlock")
    @Produces(MediaType.TEXT_PLAIN)
    public Response unlockUser(@PathParam("user") UserParam userParam)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        SecurityUser user = userParam.getValue();
        user.clearFailedAttempts();
        SecurityAuditHelper.saveUnlockAuditEntry("Unlocked", 
                SecurityUser.class, user.getName(), user.getId());
        return Response.ok().build();
    }
    
    /**
     * Resource method to create a new User.
     * 
     * @param input The JSON representation of a User. The ID field is 
     * ignored.
     * @return JSONObject with representation of the newly created object.
     * @response.representation.200.mediaType application/json
     * @response.representation.400.doc An error occurred.
     * @throws Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createUser(String input) 
    throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The failure entry carries no name or id because the body has not been parsed yet.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", 
                    SecurityUser.class, null, null);
            throw e;
        }
        JSONObject submittedJson = new JSONObject(input);
        SecurityUser user = saveOrCreateFromJson(null, submittedJson);
        return toJSON(user);
    }
    
    /**
     * Resource method to update the specified user.
     * 
     * @param userParam as represented in URI.
     * 
     * @param input The JSON representation of a User. The ID field is 
     * ignored.
     * @return JSONObject with representation of the updated object.
     * @response.representation.200.mediaType application/json
     * @response.representation.400.doc An error occurred.
     * @throws Exception
     */
    @PUT
    @Path("/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateUser(@PathParam("user") UserParam userParam, 
    String input)
    throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        SecurityUser user = userParam.getValue();
        // Users may edit their own record without manage permission; editing anyone else needs it,
        // and a refusal is audited before being rethrown.
        if (!StringUtils.equals(user.getId(), 
                SecurityConfiguration.getInstance()
                .getUserLookup().getCurrentUser().getId())) {
            try {
                new SecurityHelper().assertCurrentUserCanManageSecurity();
            }
            catch (AirSecurityException e) {
                SecurityAuditHelper.saveUpdateAuditEntry("Failure", 
                        SecurityUser.class, user.getName(), user.getId());
                throw e;
            }
        }
        saveOrCreateFromJson(user, submittedJson);
        SecurityAuditHelper.saveUpdateAuditEntry("Success", 
                SecurityUser.class, user.getName(), user.getId());
        return toJSON(user);
    }
    
    /**
     * Resource method to retrieve all users that current user can manage.
     * 
     * @return JSONArray with basic representation of found objects
     * @response.representation.200.qname list
     * @response.representation.200.doc Found objects are in "list" node.
     * @response.representation.200.mediaType application/json
     * @response.representation.400.doc An error occurred.
     * @throws Exception
     */
    @GET
    @Path("/manageableUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getManageableUsers() throws Exception {
        final SecurityUser currentUser = UserLookup.getUser();
        HashSet<TeamSpace> manageableTeams = new HashSet<TeamSpace>();
        // Admins manage every team; others manage only teams where they hold the security admin or
        // team admin action.
        if (UserLookup.isAdmin(currentUser)) {
            manageableTeams.addAll(getTeamFactory().getAllTeams());
        }
        else {
            // non-admins can manage users on teams where they hold the
            // security admin or team admin action
            manageableTeams.addAll(
                    getTeamFactory().getAllTeamsWhereUserHasAction(
                    currentUser, SecurityConfiguration.getInstance()
                    .getSecurityAdminAction()));
            
            manageableTeams.addAll(
                    getTeamFactory().getAllTeamsWhereUserHasAction(
                    currentUser, SecurityConfiguration.getInstance()
                    .getTeamAdminAction()));
        }
        
        // The sets drop duplicates when a team comes from both actions or a user sits on several
        // teams; output order is not defined.
        HashSet<SecurityUser> manageableUsers = new HashSet<SecurityUser>();
        
        for (TeamSpace team: manageableTeams) {
            manageableUsers.addAll(
                    SecurityConfiguration.getUserFactory()
                    .getAllUsersInTeam(team));
        }
        
        JSONArray manageableUsersJSON = new JSONArray();
        for (SecurityUser user: manageableUsers) {
            manageableUsersJSON.put(new UserResource().toJSON(user));
        }

        return manageableUsersJSON;
    }
    
    /**
     * Resource method to retrieve a user's role mappings and the teams they 
     * are on. The teams returned will include all teams that the user can 
     * manage and all teams that the user is on.
     * 
     * @param userParam as represented in URI.
     * 
     * @return JSONArray with basic representation of found objects
     * @response.representation.200.qname list
     * @response.representation.200.doc Found objects are in "list" node.
     * @response.representation.200.mediaType application/json
     * @response.representation.400.doc An error occurred.
     * @throws Exception
     */
    @GET
    @Path("/roleMappings/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUserRoleMappingsAndTeams(
    @PathParam("user") UserParam userParam) 
    throws Exception {
        final SecurityUser user = userParam.getValue();
        final SecurityUser currentUser = UserLookup.getUser();
        // Only teams tied to the caller or target are listed, and a team where the target holds no
        // role adds no entry, since populateRoleMappingJSON emits one entry per role.
        JSONArray result = new JSONArray();
        
        // A nobody caller gets an empty list rather than an error.
        if (UserLookup.isNobody(currentUser)) {
            return new JSONArray();
        }
        else if (currentUser.equals(user) || UserLookup.isAdmin(currentUser)) {
            // need to check that we actually manage them though.
            HashSet<TeamSpace> manageableTeams = new HashSet<TeamSpace>(
                    getTeamFactory().getAllTeamsForUser(user));
            // For self or admin callers, canManage comes from Authority.hasPermission with the
            // security admin action on each team the target belongs to.
            for (TeamSpace team: manageableTeams) {
                boolean canManage = Authority.getInstance().hasPermission(
                        team, 
                        SecurityConfiguration.getInstance()
                        .getSecurityAdminAction());
                populateRoleMappingJSON(result, team, user, canManage);
            }
        }
        else {
            // if we can manage the user we can see all of their roles and teams
            HashSet<TeamSpace> manageableTeams = new HashSet<TeamSpace>(
                    getTeamFactory().getAllTeamsWhereUserHasAction(
                    currentUser,
                    SecurityConfiguration.getInstance()
                    .getSecurityAdminAction()));
            
            // Teams where the caller holds the security admin action are added first and marked
            // manageable.
            for (TeamSpace team: manageableTeams) {
                populateRoleMappingJSON(result, team, user, true);
            }
            
            List<TeamSpace> addableTeams = 
                getTeamFactory().getAllTeamsWhereUserHasAction(
                currentUser, SecurityConfiguration.getInstance()
                .getTeamAdminAction()); 
            
            for (TeamSpace team: addableTeams) {
                // add returns false for teams already listed, so a team where the caller holds
                // both actions appears once, with canManage true.
                if (manageableTeams.add(team)) {
                    populateRoleMappingJSON(result, team, user, false);
                }
            }
        }
        
        return result;
    }

    @GET
    @Path("/whoami")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCurrentUserInformation() 
    throws Exception {
        // Returns the caller's own record with no permission check.
        SecurityUser currentUser = UserLookup.getUser();
        return toJSON(currentUser);
    }
    
    private SecurityUser saveOrCreateFromJson(SecurityUser user, 
    JSONObject submittedJson)
    throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, 
        "name");
        String actualName = JSONUtilities.getStringFromJsonObject(
                submittedJson, "actualName");
        String email = JSONUtilities.getStringFromJsonObject(submittedJson, 
        "email");
        String imId = JSONUtilities.getStringFromJsonObject(submittedJson, 
        "imId");
        // A null user means create: realm and password are read only here, and the name is used
        // only here, so an update never renames a user.
        if (user == null) {
            // create new user
            String authenticationRealmString = 
                JSONUtilities.getStringFromJsonObject(
                    submittedJson, "authenticationRealm");
            
            AuthenticationRealm realm = 
                new AuthenticationRealmParam(authenticationRealmString)
                    .getValue();

            String password = JSONUtilities.getStringFromJsonObject(
                    submittedJson, "password");
            user = SecurityConfiguration.getUserFactory().createUser(realm,
                    name, password);
        }
        
        // don't update actual name if null was passed in
        if (actualName != null) {
            // An empty string still overwrites; only an absent or null field is skipped.
            user.setActualName(actualName);
        }
        
        // same as above
        if (email != null) {
            user.setEmail(email);
        }
        
        // same as above
        if (imId != null) {
            user.setImId(imId);
        }

        return user;
    }
    
    private boolean nameMatchesFilter(String name, String filter) {
        boolean matches = false;
        // A null filter matches every name.
        if (filter == null) {
            matches = true;
        }
        else {
            // Matching is case-insensitive.
            name = name.toLowerCase();
            filter = filter.toLowerCase();
            // String.replace is literal, not a regex, so an escaped "\*" becomes a plain "*".
            filter = filter.replace("\\*", "*");
            // Every "*" is stripped before matching. Example: "*ADM" matches "sysadmin" by
            // containment, "adm*" and "adm" match only names starting with "adm", and "a*b"
            // becomes the prefix "ab".
            if (filter.startsWith("*")) {
                filter = filter.replace("*", "");
                matches = name.contains(filter);
            }
            else {
                filter = filter.replace("*", "");
                matches = name.startsWith(filter);
            }
        }
        return matches;
    }

    private void populateRoleMappingJSON(JSONArray result, 
            TeamSpace team, 
            SecurityUser user,
            boolean canManage) 
    throws Exception {
        JSONObject teamJSON = new TeamResource().toJSON(team, 
                JSONOutputType.BASIC);
        
        // One array entry is produced per role the user holds on the team.
        for (Role role: team.getRolesForUser(user)) {
            JSONObject rolesJSON = new JSONObject();
            rolesJSON.put("role", new RoleResource().toJSON(role));
            
            JSONObject context = new JSONObject();
            // find the set of groups that user belongs to
            
            List<Group> groupsForUserOnTeamWithRole = 
                    getGroupFactory().getGroupsForUserOnTeamWithRole(
                            team, role, user);
            
            List<Group> allInternalGroups = getGroupFactory()
                    .getAllGroupsForAllInternalAuthorizationRealms();
            
            JSONArray userInternalGroups = new JSONArray();
            JSONArray userExternalGroups = new JSONArray();
            
            for (Group group : groupsForUserOnTeamWithRole) {
                JSONObject groupJSON = new GroupResource().toJSON(group);
                // Groups not found among the internal authorization realms' groups are listed as
                // external.
                if (allInternalGroups.contains(group)) {
                    userInternalGroups.put(groupJSON);
                }
                else {
                    userExternalGroups.put(groupJSON);
                }
            }
            
            context.put("internalGroups", userInternalGroups);
            context.put("externalGroups", userExternalGroups);
            // "direct" is true when the role is among the team's direct roles for the user.
            context.put("direct", team.getDirectRolesForUser(user)
                .contains(role));
            
            rolesJSON.put("context", context);
            teamJSON.put("roleMapping", rolesJSON);
            teamJSON.put("canManage", canManage);
            
            // teamJSON is reused and overwritten for each role, so each entry is a copy made
            // through toString; putting teamJSON itself would leave every entry showing the last
            // role.
            result.put(new JSONObject(teamJSON.toString()));
        }
    }

    private TeamFactory getTeamFactory() {
        return SecurityConfiguration.getTeamFactory();
    }

    private GroupFactory getGroupFactory() {
        return SecurityConfiguration.getGroupFactory();
    }
}
