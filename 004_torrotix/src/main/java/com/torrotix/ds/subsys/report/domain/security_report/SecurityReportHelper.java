/*
 * Builds the lookup maps behind a security report: the actions each role grants under each
 * resource role, the resource roles each team holds on each resource, and the users and groups who
 * hold each role in each team. Two methods walk the object model returned by the
 * SecurityConfiguration factories. Their results, getActionMap and one inner map from
 * getResourceTeamMap, are the inputs that getUsersGroupsActionsMap combines into lists of names
 * per action. The remaining methods run native SQL through the session from UDTxManagerLookup and
 * return nested maps keyed by string ids, so a session must be available when they are called. No
 * state is kept between calls.
 */
package com.torrotix.ds.subsys.report.domain.security_report;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StringType;

/**
 * Has no fields, so every instance behaves the same and any number of them can be used at once.
 */
public class SecurityReportHelper {
    
    /**
     * Creates a new instance on every call rather than handing back a shared one, which is
     * harmless because the class holds no state.
     */
    public static SecurityReportHelper getInstance() {
        return new SecurityReportHelper();
    }
    
    public Map<SecurityResourceRole, Map<Role, Set<Action>>> getActionMap(Set<Action> allActions) {
        List<SecurityResourceRole> resourceRoles = SecurityConfiguration.getResourceRoleFactory().getAllResourceRoles();
        // Appending null gives the outer map a null key that collects role actions with no
        // resource role. The list returned by the factory is modified in place.
        resourceRoles.add(null);

        List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRoles();

        Map<SecurityResourceRole, Map<Role, Set<Action>>> resourceRolesToRoleActions = new HashMap<SecurityResourceRole, Map<Role,Set<Action>>>();

        for (SecurityResourceRole resourceRole : resourceRoles) {
            Map<Role, Set<Action>> roleToActions = new HashMap<Role, Set<Action>>();

            for (Role role : roles) {
                Set<Action> actions = new HashSet<Action>();

                for (RoleAction roleAction : role.getActions()) {
                    SecurityResourceRole actionResourceRole = roleAction.getResourceRole();
                    // Uses reference equality, so an action counts only when its resource role is
                    // this very instance; for the null key it matches role actions whose resource
                    // role is null. Actions not in allActions are dropped here.
                    if (actionResourceRole == resourceRole && allActions.contains(roleAction.getAction())) {
                        actions.add(roleAction.getAction());
                    }
                }

                // Every role gets an entry, even with an empty set, so a lookup of any (resource
                // role, role) pair built here returns a set, not null.
                roleToActions.put(role, actions);
            }
            resourceRolesToRoleActions.put(resourceRole, roleToActions);
        }

        return resourceRolesToRoleActions;
    }


    /**
     * Groups the team mappings of one resource type by resource and then by team, keeping each
     * mapping's resource role in a list. Because the inner value is a list, a repeated mapping
     * adds the same resource role twice.
     */
    public Map<SecurityResource, Map<TeamSpace, List<SecurityResourceRole>>> getResourceTeamMap(SecurityResourceType type) {
        Map<SecurityResource, Map<TeamSpace, List<SecurityResourceRole>>> teamMappingMap
                = new HashMap<SecurityResource, Map<TeamSpace, List<SecurityResourceRole>>>();

        List<ResourceForTeam> teamMappingList
                = SecurityConfiguration.getResourceTypeFactory().getAllResourceTeamMappingsForType(type);

        for (ResourceForTeam teamMapping : teamMappingList) {
            TeamSpace team = teamMapping.getTeamSpace();
            SecurityResourceRole resourceRole = teamMapping.getResourceRole();
            SecurityResource resource = teamMapping.getResource();

            // The first mapping seen for a resource creates its team map and a one-element list;
            // later mappings take the else branch and either extend the team's list or start a new
            // one.
            if (teamMappingMap.get(resource) == null) {
                Map<TeamSpace, List<SecurityResourceRole>> teamRolesMap = new HashMap<TeamSpace, List<SecurityResourceRole>>();
                List<SecurityResourceRole> resourceRoleList = new ArrayList<SecurityResourceRole>();
                resourceRoleList.add(resourceRole);
                teamRolesMap.put(team, resourceRoleList);
                teamMappingMap.put(resource, teamRolesMap);
            }
            else {
                if (teamMappingMap.get(resource).containsKey(team))
                    teamMappingMap.get(resource).get(team).add(resourceRole);
                else {
                    List<SecurityResourceRole> resourceRoleList = new ArrayList<SecurityResourceRole>();
                    resourceRoleList.add(resourceRole);
                    teamMappingMap.get(resource).put(team, resourceRoleList);
                }
            }
        }
        return teamMappingMap;
    }


    /**
     * For each action name, returns the display names of users and the names of groups that hold,
     * on any team in teamMap, a role from roleList whose resource role grants that action.
     * actionMap must have an entry for every resource role in teamMap and every role in roleList;
     * otherwise get returns null and the loop throws a NullPointerException.
     */
    public Map<String, List<String>> getUsersGroupsActionsMap(List<Role> roleList, Set<Action> allActions,
                Map<SecurityResourceRole, Map<Role, Set<Action>>> actionMap, Map<TeamSpace, List<SecurityResourceRole>> teamMap) {

        Map<String, List<String>> usersGroupsForActionsMap = new HashMap<String, List<String>>();
        Map<Action, Set<String>> userActionMap = new HashMap<Action, Set<String>>();
        Map<Action, Set<String>> groupActionMap = new HashMap<Action, Set<String>>();

        // Pre-seeds every action so that an action nobody holds still maps to an empty list. The
        // result is keyed by name, so two actions with the same name share one list.
        for (Action action : allActions) {
            usersGroupsForActionsMap.put(action.getName(), new ArrayList<String>());
            userActionMap.put(action, new HashSet<String>());
            groupActionMap.put(action, new HashSet<String>());
        }

        for (TeamSpace team : teamMap.keySet()) {
            for (Role role : roleList) {
                for (SecurityResourceRole resourceRole : teamMap.get(team)) {
                    // Each action in these sets must also be in allActions, which holds when
                    // actionMap came from getActionMap with the same set; any other action finds
                    // no set in userActionMap and throws.
                    Set<Action> actions = actionMap.get(resourceRole).get(role);
                    List<SecurityUser> usersInRole = team.getUsersInRole(role);
                    List<Group> groupsInRole = team.getGroupsInRole(role);

                    // Sets remove repeats. For example, a user who gets the same action through
                    // two teams or two resource roles is counted only once.
                    for (Action action : actions) {
                        for (SecurityUser user : usersInRole)
                            userActionMap.get(action).add(user.getDisplayName());
                        for (Group group : groupsInRole)
                            groupActionMap.get(action).add(group.getName());
                    }
                }
            }
        }

        // For each action, user names are appended before group names; order within each part
        // follows HashSet iteration and is not fixed. A user and a group with the same name both
        // appear.
        for (Action action : allActions) {
            usersGroupsForActionsMap.get(action.getName()).addAll(userActionMap.get(action));
            usersGroupsForActionsMap.get(action.getName()).addAll(groupActionMap.get(action));
        }

        return usersGroupsForActionsMap;
    }


    /**
     * Returns resource id to team id to the set of resource role ids, read straight from the team
     * mapping table for the given resource ids only.
     */
    public Map<String, Map<String, Set<String>>> getResource2Team2ResourceRoleMap(Collection<String> ids) {
        Map<String, Map<String, Set<String>>> resultMap = new HashMap<String, Map<String, Set<String>>>();
        
        Session session = UDTxManagerLookup.get().getSession();
        SQLQuery query = session.createSQLQuery(
                "select sec_team_space_id as teamId,"
                + "        sec_resource_id as resourceId,"
                + "        sec_resource_role_id as resRoleId"
                + " from {h-schema}sec_resource_for_team"
                + " where sec_resource_id in (:ids)");
        
        query.addScalar("teamId", new StringType());
        query.addScalar("resourceId", new StringType());
        query.addScalar("resRoleId", new StringType());
        
        //This method will accept a list of any size and break it up into chunks of at most 500 ids.
        List<String> copy = new ArrayList<String>(ids);
        while (copy.size() > 0) {
            int split = Math.min(copy.size(), 500);

            List<String> subList = copy.subList(0, split);
            // The head view is taken from the current list before copy is reassigned to the tail
            // view, so no id is skipped or repeated.
            copy = copy.subList(split, copy.size());
            // The same query object is reused, and each pass rebinds the id list before running.
            query.setParameterList("ids", subList);     //List<String>

            List<Object[]> results = query.list();
            
            // Each row holds three strings in the order given to addScalar. Rows from all chunks
            // merge into the same nested maps.
            for (Object[] result : results) {
                String teamId = (String) result[0];
                String resourceId = (String) result[1];
                String resRoleId = (String) result[2];
                
                // Get-or-create followed by put. When the inner map or set already exists, the put
                // stores the same object again and changes nothing.
                Map<String,Set<String>> team2ResourceRoleMap = resultMap.get(resourceId);
                if (team2ResourceRoleMap == null)
                    team2ResourceRoleMap = new HashMap<String, Set<String>>();
                
                Set<String> resRoleIds = team2ResourceRoleMap.get(teamId);
                if (resRoleIds == null)
                    resRoleIds = new HashSet<String>();
                
                resRoleIds.add(resRoleId);
                team2ResourceRoleMap.put(teamId, resRoleIds);
                resultMap.put(resourceId, team2ResourceRoleMap);
            }
        }
        
        return resultMap;
    }
    
    /**
     * Same result shape as the id-based overload, but the rows are selected by joining to the
     * resource table and filtering on the resource type id, in a single query.
     */
    public Map<String, Map<String, Set<String>>> getResource2Team2ResourceRoleMap (SecurityResourceType type) {
        Map<String, Map<String, Set<String>>> resultMap = new HashMap<String, Map<String, Set<String>>>();
        
        Session session = UDTxManagerLookup.get().getSession();
        SQLQuery query = session.createSQLQuery(
                  "select srft.sec_team_space_id as teamId,"
                + "        srft.sec_resource_id as resourceId,"
                + "        srft.sec_resource_role_id as resRoleId"
                + " from {h-schema}sec_resource_for_team srft"
                + " join {h-schema}sec_resource sr on sr.id = srft.sec_resource_id"
                + " where sr.sec_resource_type_id = :typeId");
        
        query.addScalar("teamId", new StringType());
        query.addScalar("resourceId", new StringType());
        query.addScalar("resRoleId", new StringType());
        // Only the type's id is bound, so type must not be null.
        query.setParameter("typeId", type.getId());

        List<Object[]> results = query.list();
        
        for (Object[] result : results) {
            String teamId = (String) result[0];
            String resourceId = (String) result[1];
            String resRoleId = (String) result[2];
            
            Map<String,Set<String>> team2ResourceRoleMap = resultMap.get(resourceId);
            if (team2ResourceRoleMap == null)
                team2ResourceRoleMap = new HashMap<String, Set<String>>();
            
            Set<String> resRoleIds = team2ResourceRoleMap.get(teamId);
            if (resRoleIds == null)
                resRoleIds = new HashSet<String>();
            
            resRoleIds.add(resRoleId);
            team2ResourceRoleMap.put(teamId, resRoleIds);
            resultMap.put(resourceId, team2ResourceRoleMap);
        }
        
        return resultMap;
    }

    
    /**
     * Returns resource role id to role id to the set of action ids, using only role actions whose
     * action belongs to the given resource type.
     */
    public Map<String, Map<String, Set<String>>> getResourceRole2Role2ActionMap (SecurityResourceType type) {
        Map<String, Map<String, Set<String>>> resultMap = new HashMap<String, Map<String, Set<String>>>();
        
        Session session = UDTxManagerLookup.get().getSession();
        SQLQuery query = session.createSQLQuery(
                  "select sra.sec_role_id as roleId,"
                + "        sra.sec_action_id as actionId,"
                + "        sra.sec_resource_role_id as resRoleId"
                + " from {h-schema}sec_role_action sra"
                + " join {h-schema}sec_action sa on sa.id = sra.sec_action_id"
                + " where sa.sec_resource_type_id = :typeId ");
        
        query.addScalar("roleId", new StringType());
        query.addScalar("actionId", new StringType());
        query.addScalar("resRoleId", new StringType());
        query.setParameter("typeId", type.getId());
        
        List<Object[]> results = query.list();
        
        for (Object[] result : results) {
            String roleId = (String) result[0];
            String actionId = (String) result[1];
            String resRoleId = (String) result[2];
            
            // The outer key here is the resource role id, unlike the team-mapping methods above,
            // which key the outer map by resource id.
            Map<String,Set<String>> role2ActionMap = resultMap.get(resRoleId);
            if (role2ActionMap == null)
                role2ActionMap = new HashMap<String, Set<String>>();
            
            Set<String> actionIds = role2ActionMap.get(roleId);
            if (actionIds == null)
                actionIds = new HashSet<String>();
            
            actionIds.add(actionId);
            role2ActionMap.put(roleId, actionIds);
            resultMap.put(resRoleId, role2ActionMap);
        }
        
        return resultMap;
    }
    
    
    
    /**
     * Returns team id to role id to an ordered set holding the names of users with that role on
     * that team, followed by the names of groups with it.
     */
    public Map<String, Map<String, LinkedHashSet<String>>> getTeam2Role2UserGroupMap () {
        Map<String, Map<String, LinkedHashSet<String>>> resultMap = new HashMap<String, Map<String, LinkedHashSet<String>>>();
        
        Session session = UDTxManagerLookup.get().getSession();

        SQLQuery query = session.createSQLQuery(
                  "select su.name as userName,"
                + "        surot.sec_role_id as roleId,"
                + "        surot.sec_team_space_id as teamId"
                + " from {h-schema}sec_user_role_on_team surot"
                + " join {h-schema}sec_user su on su.id = surot.sec_user_id ");
        
        query.addScalar("userName", new StringType());
        query.addScalar("roleId", new StringType());
        query.addScalar("teamId", new StringType());
        
        List<Object[]> results = query.list();
        
        for (Object[] result : results) {
            String userName = (String) result[0];
            String roleId = (String) result[1];
            String teamId = (String) result[2];
            
            Map<String,LinkedHashSet<String>> role2UserGroupMap = resultMap.get(teamId);
            if (role2UserGroupMap == null)
                role2UserGroupMap = new HashMap<String, LinkedHashSet<String>>();
            
            // LinkedHashSet keeps insertion order, so within each set the user names from this
            // first query come before any group names added by the second.
            LinkedHashSet<String> userGroupNames = role2UserGroupMap.get(roleId);
            if (userGroupNames == null)
                userGroupNames = new LinkedHashSet<String>();
            
            userGroupNames.add(userName);
            role2UserGroupMap.put(roleId, userGroupNames);
            resultMap.put(teamId, role2UserGroupMap);
        }
        
        // The second query reuses the same variables and merges into the same result. A group
        // whose name equals a user name already in the set is not added again, so it is
        // indistinguishable from that user.
        query = session.createSQLQuery(
                  "select sg.name as groupName,"
                + "        sgrot.sec_role_id as roleId,"
                + "        sgrot.sec_team_space_id as teamId"
                + " from {h-schema}sec_group_role_on_team sgrot"
                + " join {h-schema}sec_group sg on sg.id = sgrot.sec_group_id ");
        
        query.addScalar("groupName", new StringType());
        query.addScalar("roleId", new StringType());
        query.addScalar("teamId", new StringType());
        
        results = query.list();
        
        for (Object[] result : results) {
            String groupName = (String) result[0];
            String roleId = (String) result[1];
            String teamId = (String) result[2];
            
            Map<String,LinkedHashSet<String>> role2UserGroupMap = resultMap.get(teamId);
            if (role2UserGroupMap == null)
                role2UserGroupMap = new HashMap<String, LinkedHashSet<String>>();
            
            LinkedHashSet<String> userGroupNames = role2UserGroupMap.get(roleId);
            if (userGroupNames == null)
                userGroupNames = new LinkedHashSet<String>();
            
            // Teams or roles that have only group assignments get their maps and sets created
            // here, just as in the user loop.
            userGroupNames.add(groupName);
            role2UserGroupMap.put(roleId, userGroupNames);
            resultMap.put(teamId, role2UserGroupMap);
        }
        
        return resultMap;
    }
}
