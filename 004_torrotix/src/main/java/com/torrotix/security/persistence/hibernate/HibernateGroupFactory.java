/*
 * Persists and queries Group records through the Hibernate session from the base class, and
 * decides whether a group may perform an action on a security resource. Creating or deleting a
 * group first requires the current user to pass the security-management check, and a Failure or
 * Success audit entry is written around the change. Deleting a group removes its GroupRoleForTeam
 * rows before the group itself. Lookups build Criteria or HQL queries, and most sort their lists
 * in memory with NamedComparator. Lists of teams used in IN restrictions are split into batches of
 * at most HIBERNATE_MAX_LIST_QUERY, and checkGroupAccess matches RoleAction, GroupRoleForTeam and
 * ResourceForTeam rows in memory to find a team that grants the action.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.persistence.GroupFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-based implementation of {@link GroupFactory}.
 * The {@link Group}s created by this factory are not cached.
 */
public class HibernateGroupFactory extends HibernateBaseFactory implements GroupFactory {
    /**
     * {@inheritDoc}
     */
    @Override
    public Group createGroup(AuthorizationRealm realm, String name) throws AirSecurityException {
        // Check Role-based permission
        try {
            // The permission check runs before the argument checks, so an unauthorized call is
            // audited as a Failure with a null id even when name or realm is null.
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Group.class, name, null);
            // Rethrown after auditing so the caller still receives the permission failure.
            throw e;
        }
        
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (realm == null) {
            throw new NullPointerException("AuthorizationRealm is required.");
        }
        // Uniqueness is per realm: the lookup filters on both name and realm, so the same name may
        // exist in another AuthorizationRealm.
        if (groupExists(realm, name)) {
            throw new AirSecurityException("Group '%s' already exists", name);
        }
        
        Group group = new Group(realm, name);
        // The success audit is written after save so that it can record the group's id.
        getSession().save(group);
        
        // Audit
        SecurityAuditHelper.saveCreateAuditEntry("Success", Group.class, name, group.getId());
        
        return group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteGroup(Group group) throws AirSecurityException {
        // Check Role-based permission
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Group.class, group.getName(), group.getId());
            throw e;
        }
        
        if (group == null) {
            throw new NullPointerException("Group was null");
        }

        // find and delete any role mapping to team
        Criteria deleteGroupRoleForTeam = getSession().createCriteria(GroupRoleForTeam.class);
        // The team role mappings that reference the group are deleted first, so no
        // GroupRoleForTeam row is left pointing at the deleted group.
        deleteGroupRoleForTeam.add(Restrictions.eq("group", group));
        List<GroupRoleForTeam> groupRoleForTeamResults = deleteGroupRoleForTeam.list();
        for (GroupRoleForTeam g : groupRoleForTeamResults) {
            getSession().delete(g);
        }
        getSession().delete(group);
        
        // Audit
        SecurityAuditHelper.saveDeleteAuditEntry("Success", Group.class, group.getName(), group.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getAllGroups() {
        Criteria criteria = getSession().createCriteria(Group.class);
        // DISTINCT_ROOT_ENTITY collapses repeated root rows. The list is then also sorted in
        // memory with NamedComparator, after the database ordering by name.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));
        List<Group> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    @Override
    public List<Group> getAllGroupsInTeam(TeamSpace team) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        // Groups come from the GroupRoleForTeam rows of the team, so only groups holding some role
        // on that team are returned.
        criteria.setProjection(Projections.property("group"));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<Group> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Group getGroupById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // Session.get returns null, rather than throwing, when no Group has this id.
        return (Group)getSession().get(Group.class, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Group getGroupByName(AuthorizationRealm realm, String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        Criteria criteria = getSession().createCriteria(Group.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("authorizationRealm", realm));
        // Keeping one row stops uniqueResult from failing when names repeat; null is returned when
        // no group matches.
        criteria.setMaxResults(1);
        return (Group)criteria.uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getGroupsForUser(SecurityUser user) {
        List<Group> results = null;
        
        // A null user is passed on to the query; only a non-null ghosted user is rejected.
        if (user != null && user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }

        Query query = getSession()
            .createQuery("select distinct g from Group g where :user in elements(g.users)");
        query.setParameter("user", user);
        results = query.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getGroupsForUserOnTeamWithRole(TeamSpace team, Role role, SecurityUser user) {
        // Check args
        if (team == null) {
            throw new IllegalArgumentException("Team cannot be null");
        }
        if (role == null) {
            throw new IllegalArgumentException("Role cannot be null");
        }
        if (role.isGhosted()) {
            throw new IllegalArgumentException("Role cannot be ghosted");
        }
        if (user == null) {
            throw new IllegalArgumentException("User cannot be null");
        }
        if (user.isGhosted()) {
            throw new IllegalArgumentException("User cannot be ghosted");
        }
        
        // Joins each group the user belongs to with its GroupRoleForTeam rows, keeping the groups
        // that hold the given role on the given team. This result is returned in query order,
        // without sorting.
        Query query = getSession().createQuery(
                "select distinct g from Group g, GroupRoleForTeam gft " +
                "where :user in elements(g.users) and gft.teamSpace = :teamSpace " +
                "and gft.role = :role and gft.group = g");
        
        query.setParameter("user", user);
        query.setParameter("teamSpace", team);
        query.setParameter("role", role);
        
        return query.list();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean groupExists(AuthorizationRealm realm, String name) {
        // Existence follows getGroupByName, so a null name throws NullPointerException here as
        // well.
        return (getGroupByName(realm, name) != null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace teamSpace) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        // Projections.distinct asks the database for each group once, even when the group holds
        // several roles on the team.
        criteria.setProjection(Projections.distinct(Projections.property("group")));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        List<Group> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getGroupsInRoleForResource(Role role, SecurityResource resource) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }
        // Get teams with resource
        Criteria teamCriteria = getSession().createCriteria(ResourceForTeam.class);
        // The first step finds every team that has the resource; the loop below then looks for
        // groups with the role on those teams.
        teamCriteria.setProjection(Projections.property("teamSpace"));
        teamCriteria.add(Restrictions.eq("resource", resource));
        teamCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<TeamSpace> teamList = teamCriteria.list();
        
        List<Group> groups = new ArrayList<Group>();
        
        while (teamList.size() > 0) {
            // Copies at most HIBERNATE_MAX_LIST_QUERY teams from the front of the list. If the
            // limit were 100, then 250 teams would be queried as 100, 100 and 50.
            List<TeamSpace> teams = new ArrayList<TeamSpace>(teamList.subList(0, Math.min(teamList.size(), HIBERNATE_MAX_LIST_QUERY)));
            // removeAll drops every element equal to one in the batch. This shrinks the list and
            // ends the loop once all teams are consumed.
            teamList.removeAll(teams);
            // Get groups with role on those teams
            Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
            groupRoleCriteria.setProjection(Projections.property("group"));
            groupRoleCriteria.add(Restrictions.eq("role", role));
            groupRoleCriteria.add(Restrictions.in("teamSpace", teams));
            groupRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            groups.addAll(groupRoleCriteria.list());
        }
        
        // Sorting happens once, after the results of all batches are combined.
        Collections.sort(groups, new NamedComparator());

        return groups;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getGroupsInRoleForTeam(Role role, TeamSpace team) {
        // Unlike getGroupsInRoleForResource, this method has no null checks and queries a single
        // team without batching.
        List<Group> results = new ArrayList<Group>();
        // Get groups with role on team
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.setProjection(Projections.property("group"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        results.addAll(criteria.list());
                        
        Collections.sort(results, new NamedComparator());

        return results;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getAllGroupsForAuthorizationRealm(AuthorizationRealm realm) {
        // The realm's groups are returned in query order, without sorting.
        List<Group> results = new ArrayList<Group>();
        
        // Get groups in the realm
        Criteria criteria = getSession().createCriteria(Group.class);
        criteria.add(Restrictions.eq("authorizationRealm", realm));
        results.addAll(criteria.list());
                        
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Group> getAllGroupsForAllInternalAuthorizationRealms() {
        // Selects groups whose realm stores InternalAuthorizationModule's class name as its
        // module, so every internal realm contributes its groups.
        Query query = getSession().createQuery(
                "select distinct g from Group g, AuthorizationRealm r " +
                "where r.authorizationModuleClassName = :internalRealmClassName " +
                "and g.authorizationRealm = r");
        query.setParameter("internalRealmClassName", InternalAuthorizationModule.class.getName());
                 
        return query.list();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkGroupAccess(Group group, Action action, SecurityResource resource)
            throws AirSecurityException {
        // Input checks
        boolean result = false;
        // A missing argument, a disabled action or a disabled group raises AirSecurityException
        // instead of returning false.
        if (group == null) {
            throw new AirSecurityException("Group is required");
        }
        if (action == null) {
            throw new AirSecurityException("Action is required");
        }
        if (resource == null) {
            throw new AirSecurityException("Resource is required");
        }
        if (!action.isEnabled()) {
            throw new AirSecurityException("Action '%s' is disabled", action.getName());
        }
        if (!group.isEnabled()) {
            throw new AirSecurityException("Group %s is disabled", group.getName());
        }
        // A resource in the disabling state still passes; only a resource that is neither enabled
        // nor disabling is rejected.
        if (!resource.isEnabled() && !resource.isDisabling()) {
            throw new AirSecurityException("Resource %s is disabled", resource.getName());
        }
        
        // Get action-role mappings
        Criteria roleMappingCriteria = getSession().createCriteria(RoleAction.class);
        // Loads every role-to-action mapping for the action, each with an optional resource role.
        // The list is loaded once and reused for every team below.
        roleMappingCriteria.add(Restrictions.eq("action", action));
        List<RoleAction> roleActionMappings = roleMappingCriteria.list();
        
        // Make sure group has one of the applicable roles on one of the TeamSpaces
        Map<TeamSpace, Set<Role>> teamsToRolesForGroup = new HashMap<TeamSpace, Set<Role>>();
        
        Criteria groupRoleForTeamCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleForTeamCriteria.add(Restrictions.eq("group", group));
        List<GroupRoleForTeam> groupRoleForTeams = groupRoleForTeamCriteria.list();
        // Builds a map from team to roles, keeping only roles where
        // hasActionFromAnyResourceRole(action) is true. For example, rows (T1,R1), (T1,R2) and
        // (T2,R3), where R3 lacks the action, give {T1:{R1,R2}}.
        for (GroupRoleForTeam g : groupRoleForTeams) {
            TeamSpace team = g.getTeamSpace();
            Role role = g.getRole();
            if (role.hasActionFromAnyResourceRole(action)) {
                if (teamsToRolesForGroup.containsKey(g.getTeamSpace())) {
                    teamsToRolesForGroup.get(team).add(g.getRole());
                }
                else {
                    Set<Role> toAdd = new HashSet<Role>();
                    toAdd.add(role);
                    teamsToRolesForGroup.put(team, toAdd);
                }
            }
        }

        
        
        // We have now have a list of roles to teams for the particular group
        // Make sure that group has resource roles for the Resource like one of the actions
        
        // If we have no results, return false
        if (teamsToRolesForGroup.isEmpty() == false) {
            // Only teams where the group holds a qualifying role are searched for mappings of this
            // resource, in batches of HIBERNATE_MAX_LIST_QUERY.
            List<TeamSpace> teamSpaceList = new ArrayList<TeamSpace>(teamsToRolesForGroup.keySet());
            List<ResourceForTeam> resourceTeamMappings = new ArrayList<ResourceForTeam>();
            
            while (teamSpaceList.size() > 0) {
                List<TeamSpace> teamSpaces = new ArrayList<TeamSpace>(teamSpaceList.subList(0, Math.min(
                    teamSpaceList.size(), HIBERNATE_MAX_LIST_QUERY)));
                teamSpaceList.removeAll(teamSpaces);
            
    
                // Get the list of resource role mappings for the resource and the teams
                Criteria resourceMappingCriteria = getSession().createCriteria(ResourceForTeam.class);
                resourceMappingCriteria.add(Restrictions.in("teamSpace", teamSpaces));
                resourceMappingCriteria.add(Restrictions.eq("resource", resource));
                resourceTeamMappings.addAll(resourceMappingCriteria.list());
            }
            
            // For each team that the group has a role for
            for (TeamSpace team : teamsToRolesForGroup.keySet()) {
                // Set when a RoleAction for one of the group's roles on this team has no resource
                // role, which means the action is granted on the base resource.
                boolean groupHasActionWithoutRole = false;
                // Roles the user's group roles have for this action
                Set<SecurityResourceRole> resourceRolesFromGroupRoles = new HashSet<SecurityResourceRole>();
                // For each action mapping
                for (RoleAction roleActionMapping : roleActionMappings) {
                    // If the user has a role for this team with this mapping
                    if (teamsToRolesForGroup.get(team).contains(roleActionMapping.getRole())) {    
                        // No resource role: the action applies to the base resource
                        if (roleActionMapping.getResourceRole() == null) {
                            groupHasActionWithoutRole = true;
                        }
                        else {
                            resourceRolesFromGroupRoles.add(roleActionMapping.getResourceRole());
                        }
                    }
                }
                
                // Roles the resource has for this team
                Set<SecurityResourceRole> resourceRolesFromTeamMappings = new HashSet<SecurityResourceRole>();
                // For each resource-role-team mapping
                for (ResourceForTeam resourceTeamMapping : resourceTeamMappings) {
                    // If the team in the mapping is the current team
                    if (resourceTeamMapping.getTeamSpace().equals(team)) {
                        // If we have a resource role
                        if (resourceTeamMapping.getResourceRole() != null) {
                            // Collects the resource roles under which the resource is attached to
                            // this team.
                            resourceRolesFromTeamMappings.add(resourceTeamMapping.getResourceRole());
                        }
                        // Base resource, user has action
                        else if (groupHasActionWithoutRole) {
                            // A mapping with no resource role attaches the resource to the team
                            // directly; together with a base-level action, this grants access.
                            result = true;
                            // Break out of this shared resource mapping loop
                            break;
                        }
                    }
                }
                
                // Check if user's role has a resourcerole that is on resource/team
                for (SecurityResourceRole resourceRole : resourceRolesFromGroupRoles) {
                    // Access is granted when a resource role from the group's RoleActions is also
                    // one the resource has on this team. For example, RoleAction (R1, RR1) with
                    // ResourceForTeam (T1, resource, RR1) gives true.
                    if (resourceRolesFromTeamMappings.contains(resourceRole)) {
                        result = true;
                    }
                }
                // If we found a set of Role-ResourceRole-Team that works, return true
                if (result) {
                    // Returns on the first team that matches. Teams are visited in HashMap key
                    // order, which does not change the boolean outcome.
                    return result;
                }
            }
            
            // Else fall through and return false
        }
        
        // Reached with false when no team holds a qualifying role, or when none of those teams
        // matched.
        return result;
    }
}
