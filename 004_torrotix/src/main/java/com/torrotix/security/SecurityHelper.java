package com.torrotix.security;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SecurityHelper {
    private static final Logger log = Logger.getLogger(SecurityHelper.class);
    
    
    public SecurityHelper() {
    }
    
    
    /**
     * A null collection yields an empty set. Entities sharing an id collapse into one entry.
     */
    public Set<String> getSecurityIds(Collection<? extends AbstractEntity<String>> entityList) {
        Set<String> idSet = new HashSet<String>();
        
        if (entityList != null) {
            for (AbstractEntity<String> entity : entityList) {
                idSet.add(entity.getId());
            }
        }
        
        return idSet;
    }
    
    
    /**
     * @param securityResourceType
     * @param securityAction
     * @param securityUser
     * @return an empty set of ids if there are no securityResources that match the criteria.
     * @throws AirSecurityException
     */
    public Set<String> getResourceIdsAccessibleForUser(SecurityResourceType securityResourceType, 
            Action securityAction, SecurityUser securityUser) throws AirSecurityException {
        // Throws NullPointerException if no resource factory has been configured.
        ResourceFactory resourceFactory = SecurityConfiguration.getResourceFactory(); 
        List<SecurityResource> resourceList = resourceFactory.getAllResourcesUserHasActionToForResourceType(
            securityUser, securityAction, securityResourceType);
        Set<String> resourceIds = new SecurityHelper().getSecurityIds(resourceList);
        // Guarded so the join and string building run only when trace is on.
        if (log.isTraceEnabled()) {
            log.trace("User " + securityUser.getName() + " has action " 
                + securityAction.getName() + " to the following resources of type "
                + securityResourceType.getName() + ": " + StringUtils.join(resourceIds, ", "));
            
        }
        return resourceIds;
    }

    
    //////////////////////////////////////////////////////////////////////////////////
    
    public Role getSystemAdminRole() {
        String systemRoleId = SecurityConfiguration.getInstance().getSystemRoleId();
        return SecurityConfiguration.getRoleFactory().getRoleById(systemRoleId);
    }
    
    
    public TeamSpace getSystemTeamSpace() {
        String systemTeamId = SecurityConfiguration.getInstance().getSystemTeamId();
        return SecurityConfiguration.getTeamFactory().getTeamById(systemTeamId);
    }
    
    
    /**
     * @param user
     * @return the Teams to which the user can add Resources.
     */
    public List<TeamSpace> getAllTeamsForCreatingResource(SecurityUser user) {
        List<TeamSpace> teamList;
        
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        
        // if user has the Security Admin action, they can view all teams
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            teamList = SecurityConfiguration.getTeamFactory().getAllTeams();
        }
        else {
            // otherwise only the teams to which they belong
            teamList = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);
        }
        
        return teamList;
    }
    
    
    /**
     * @param user
     * @return the Teams to which the user belongs.
     */
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        return SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);
    }
    
    
    /**
     * Determine if the target User can manage the specified role in the specified team.
     * @param securityUser
     * @param team
     * @param role
     * @return true if the user can manage the role in the team, false otherwise.
     */
    public boolean isUserManageableRoleForTeam(SecurityUser securityUser, 
            TeamSpace team, Role role) {
        // The order decides the result. All-permission users pass before the no-permission list is
        // consulted, and a security admin passes before the team admin check.
        if (log.isDebugEnabled()) {
            log.debug("Can user " + securityUser + " manage role " 
                + role.getName() + " on team " + team.getName() + "?");
        }
        // If the user has all permissions, they can manage the role
        if (SecurityConfiguration.getInstance().isUserWithAllPermissions(securityUser.getId())) {
            if (log.isDebugEnabled()) {
                log.debug("    User has all permissions. Returning true.");
            }
            return true;
        }
        
        // If the user has no permissions, they cannot manage the role
        if (SecurityConfiguration.getInstance().isUserWithNoPermissions(securityUser.getId())) {
            if (log.isDebugEnabled()) {
                log.debug("User has no permissions. Returning false.");
            }
            return false;
        }
        
        // If the user has the Security Admin action 
        // on the application, they can manage the role
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        // With no security admin action configured, this step is skipped rather than denying.
        if (securityAdminAction != null 
                && Authority.getInstance().hasPermission(securityAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User has action " + securityAdminAction.getName() 
                    + ". Returning true.");
            }
            return true;
        }
        
        // If the user has the Team Admin action on the team, 
        // continue to check if they can manage the role
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        // With no team admin action configured, the check falls through to the role comparison
        // instead of denying.
        if (teamAdminAction != null 
                && !Authority.getInstance().hasPermission(team, teamAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User does not have team admin action " 
                    + teamAdminAction.getName() + ". Returning false.");
            }
            return false;
        }
        
        // Get the roles the user holds in the team
        List<Role> userRoles = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(
            team, securityUser);
        // A user who already holds the target role may manage it.
        if (userRoles.contains(role)) {
            if (log.isDebugEnabled()) {
                log.debug("    User already belongs to role " + role.getName() + ". Returning true.");
            }
            return true;
        }
        
        return isRoleManageableFromUserRoles(role, userRoles);
    }
    
    
    /**
     * A role is manageable when every action and resource-role pair it grants is also held through
     * the user's roles. Example: the user holds (A, r1) and (A, r2). A target granting (A, r1)
     * passes, and (A, r3) fails. A target with no actions always passes.
     */
    private boolean isRoleManageableFromUserRoles(Role role, List<Role> userRoles) {
        // Maps each action to all resource roles the user holds with it, merged across all roles.
        Map<Action, Set<SecurityResourceRole>> userActions = new HashMap<Action, Set<SecurityResourceRole>>();
        for (Role userRole : userRoles) {
            for (RoleAction roleAction : userRole.getActions()) {
                Set<SecurityResourceRole> resourceRoles = userActions.get(roleAction.getAction());
                if (resourceRoles == null) {
                    resourceRoles = new HashSet<SecurityResourceRole>();
                    userActions.put(roleAction.getAction(), resourceRoles);
                }
                resourceRoles.add(roleAction.getResourceRole());
            }
        }
        
        // Check the target role to see if the user can still manage the role
        for (RoleAction roleAction : role.getActions()) {
            SecurityResourceRole mappingResourceRole = roleAction.getResourceRole();
            Set<SecurityResourceRole> userActionMappings = userActions.get(roleAction.getAction());
            if (userActionMappings == null) {
                if (log.isDebugEnabled()) {
                    log.debug("    Target role has action " + roleAction.getAction().getName() 
                        + ", which user does not have. Returning false.");
                }
                return false;
            }
            if (!userActionMappings.contains(mappingResourceRole)) {
                if (log.isDebugEnabled()) {
                    log.debug("    Target role has action " + roleAction.getAction().getName() 
                        + " on resource role " + mappingResourceRole + ", which user does not have."
                        + "Returning false.");
                }
                return false;
            }
        }
        
        return true;        
    }
    
    /**
     * @param securityUser
     * @param team
     * @return the Roles that the user can manage in the team, sorted by name.
     */
    public List<Role> getUserManageableRolesForTeam(SecurityUser securityUser, TeamSpace team) {
        // Unlike isUserManageableRoleForTeam, this skips the all-permission and no-permission
        // lists. It yields an empty list when the user is neither security admin nor team admin.
        List<Role> roleList = new ArrayList<Role>();
        
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        
        // If the user is the security administrator, they can manage all Roles.
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            roleList.addAll(SecurityConfiguration.getRoleFactory().getAllRoles());
        }
        // If the Team Admin Action is not available or if the user has the Team Admin Action,
        // continue to pick additional Roles.
        else if (teamAdminAction == null || Authority.getInstance().hasPermission(team, teamAdminAction)) {
            List<Role> userRoles = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, securityUser);
            // A set, so roles the user holds count once and are not retested.
            Set<Role> manageableRoles = new HashSet<Role>();
            manageableRoles.addAll(userRoles);
            
            List<Role> allRoles = SecurityConfiguration.getRoleFactory().getAllRoles();
            for (Role possibleRole : allRoles) {
                if (manageableRoles.contains(possibleRole)) {
                    // Already in user's extra roles
                    continue;
                }
                if (isRoleManageableFromUserRoles(possibleRole, userRoles)) {
                    manageableRoles.add(possibleRole);
                }
            }
            
            roleList.addAll(manageableRoles);
        }
        
        // Sorted by name, since the HashSet gives no fixed order.
        Collections.sort(roleList, new NamedComparator());
        
        return roleList;
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Handle the new SecurityResource.  This puts the SecurityResource in the system Team.
     * 
     * @param resource
     * 
     * @throws AirSecurityException
     */
    public void handleNewResource(SecurityResource resource) throws AirSecurityException {
        String systemTeamId = SecurityConfiguration.getInstance().getSystemTeamId();
        // With no system team configured, a new resource joins no team.
        if (systemTeamId != null) { 
            TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(systemTeamId);
            team.addResource(null, resource);
        }
    }
    
    
    /**
     * Asserts that the current user can manage security.
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanManageSecurity() throws AirSecurityException {
        if (!canUserManageSecurity()) {
            throw new AirSecurityException("The current user cannot manage security.");
        }
    }
    
    
    /**
     * Determines if the current user can manage security.
     * @return true if the current user can manage security; otherwise false.
     */
    public boolean canUserManageSecurity() {
        // Allows by default. It denies only when a lookup, an admin action and a current user all
        // exist and that user lacks the action.
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        if ((userLookup != null) && (securityAdminAction != null)) {
            SecurityUser user = userLookup.getCurrentUser();
            if (user != null) {
                if (Authority.getInstance().hasPermission(securityAdminAction) == false) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Asserts that the current user can view/add/edit users and groups.  This is determined by 
     * checking if current user has the securityAdminAction or the teamAdminAction.
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanViewUsersOrGroups() throws AirSecurityException {
        // the security config
        SecurityConfiguration config = SecurityConfiguration.getInstance();
        
        // get the actions
        Action securityAdminAction = config.getSecurityAdminAction();
        Action teamAdminAction = config.getTeamAdminAction();
        
        // check the security admin action and a team admin
        boolean canEdit = Authority.getInstance().hasPermission(securityAdminAction);
        boolean canAdd = Authority.getInstance().hasPermission(teamAdminAction);
        
        boolean canManage = canEdit || canAdd;
        
        // if they can't manage assert
        if (!canManage) {
            throw new AirSecurityException(
                "The current user cannot get information about other users or groups.");
        }
    }
    
    
    /**
     * Asserts that the current user can manage security or is the currently logged in user.
     * This method is used to determine if the current user can perform an operation on 
     * the specified user.
     * @param user
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanManageSecurityOrIsUser(SecurityUser user) throws AirSecurityException {
        // the security config
        SecurityConfiguration config = SecurityConfiguration.getInstance();
        
        // get the user lookup
        UserLookup userLookup = config.getUserLookup();
        if (userLookup != null) {
            SecurityUser currentUser = userLookup.getCurrentUser();
            
            // only check for the permission if we need to
            if (!ObjectUtil.isEqual(currentUser, user)) {
                // the assertion will check for the appropriate permissions
                assertCurrentUserCanManageSecurity();
            }
        }
    }
    
    
    /**
     * Asserts that the current user has the team admin action on the specified team.
     * This method is used to determine if the current user can perform an operation on 
     * the specified team.
     * @param teamSpace
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanManageTeam(TeamSpace teamSpace) throws AirSecurityException {
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        // Passes when there is no team admin action, no user lookup or no current user.
        if ((teamAdminAction != null) && (userLookup != null)) {
            SecurityUser user = userLookup.getCurrentUser();
            if (user != null) {
                if (Authority.getInstance().hasPermission(teamSpace, teamAdminAction) == false) {
                    throw new AirSecurityException("The current user cannot manage the team: %s", teamSpace.getName());
                }
            }
        }
    }
    
    public void assertCurrentUserCanManageRoleOnTeam(TeamSpace team, Role role) throws AirSecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        // Passes when there is no user lookup or no current user. Otherwise it uses the same rules
        // as isUserManageableRoleForTeam.
        if (userLookup != null) {
            SecurityUser currentUser = userLookup.getCurrentUser();
            if (currentUser != null) {
                if (!isUserManageableRoleForTeam(currentUser, team, role)) {
                    throw new AirSecurityException(
                        "The current user cannot manage membership for role %s", role.getName());
                }
            }
        }
    }
    
    public Set<SecurityUser> getUsersWithActionToResource(Action action, SecurityResource resource)
    throws AirSecurityException {
        Set<SecurityUser> users = new HashSet<SecurityUser>();
        // Union over every role carrying the action. A user reached through several roles appears
        // once.
        for (Role role : SecurityConfiguration.getRoleFactory().getAllRolesWithAction(action)) {
            users.addAll(SecurityConfiguration.getUserFactory().getUsersInRoleForResource(role, resource));
        }
        return users;
    }
}
