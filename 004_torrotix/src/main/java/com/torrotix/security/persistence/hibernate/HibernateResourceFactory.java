/*
 * Stores and queries security resources and their team mappings through the Hibernate session that
 * the base factory supplies. Simple lookups build one Criteria each and then sort the result in
 * memory with NamedComparator or ResourceForTeamComparator, so any database order is overridden.
 * Methods that take large collections split them into chunks no larger than
 * HIBERNATE_MAX_LIST_QUERY, run one query per chunk and merge the chunk results in sets. The
 * ResForTeam wrapper lets those sets collapse mappings by id. The two "has action to" lookups
 * resolve permissions differently: the group variant loads roles, role actions and team mappings
 * separately and joins them in memory, while the user variant runs one query built from correlated
 * subqueries by getCriteriaForResourcesUserHasActionTo.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.ACL;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.ResourceForTeamComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class HibernateResourceFactory extends HibernateBaseFactory implements ResourceFactory {
    /**
     * Wraps a ResourceForTeam so that hash sets treat mappings with the same id as one element,
     * whatever the mapping's own equality is; the chunked queries use it to merge their results.
     */
    private class ResForTeam {
        private ResourceForTeam resourceMapping;
        
        public ResForTeam(ResourceForTeam resourceMapping) {
            this.resourceMapping = resourceMapping;
        }
        
        public ResourceForTeam getResourceMapping() {
            return resourceMapping;
        }
        
        /**
         * Two wrappers are equal when their mappings' ids are equal; StringUtils.equals counts two
         * null ids as equal and a null id against a non-null one as unequal.
         */
        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (other instanceof ResForTeam) {
                if (StringUtils.equals(this.resourceMapping.getId(), ((ResForTeam) other).resourceMapping.getId())) {
                    result = true;
                }
            }
            return result;
        }
        
        /**
         * Agrees with equals for non-null ids: the wrapper class's hash is mixed with the id's
         * hash, so two wrappers with equal ids always get equal hashes.
         */
        @Override
        public int hashCode() {
            int hash = 1;
            hash = hash * 31 + this.getClass().hashCode();
            hash = hash * 31 + this.resourceMapping.getId().hashCode();
            return hash;
        }
    }
    
    /**
     * Rejects a null type or name and saves the new resource in the current session. Only after
     * that is it passed to SecurityHelper.handleNewResource, so the helper receives a resource the
     * session already holds.
     */
    @Override
    public SecurityResource createResource(SecurityResourceType type, String name) 
            throws AirSecurityException {
        if (type == null) {
            throw new NullPointerException("Resource Type is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        SecurityResource resource = new SecurityResource(type, name);
        getSession().save(resource);
        
        new SecurityHelper().handleNewResource(resource);
        return resource;
    }
    
    /**
     * Deletes every team mapping that points at the resource before deleting the resource itself,
     * so no ResourceForTeam in the session is left referring to a removed resource.
     */
    @Override
    public void deleteResource(SecurityResource resource) {
        if (resource == null) {
            throw new NullPointerException("Resource was null");
        }
        
        // Delete associated resourceForTeams
        Criteria deleteResourceForTeamCriteria = getSession().createCriteria(ResourceForTeam.class);
        deleteResourceForTeamCriteria.add(Restrictions.eq("resource", resource));
        List<ResourceForTeam> deleteResourceForTeamList = deleteResourceForTeamCriteria.list();
        for (ResourceForTeam rft : deleteResourceForTeamList) {
            getSession().delete(rft);
        }
        
        getSession().delete(resource);
    }
    
    /**
     * DISTINCT_ROOT_ENTITY collapses repeated root rows that joined associations could produce.
     * The list is then ordered by name in memory with NamedComparator.
     */
    @Override
    public List<SecurityResource> getAllResources() {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    /**
     * The database orders by name, but the in-memory NamedComparator sort that follows decides the
     * order the caller sees.
     */
    @Override
    public List<SecurityResource> getAllResourcesForResourceType(SecurityResourceType type) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("type", type));
        criteria.addOrder(Order.asc("name"));
        
        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    /**
     * Works like getAllResourcesForResourceType but also requires the enabled flag to be true.
     */
    @Override
    public List<SecurityResource> getAllActiveResourcesForResourceType(SecurityResourceType type) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("type", type));
        criteria.add(Restrictions.eq("enabled", true));
        criteria.addOrder(Order.asc("name"));
        
        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    /**
     * Returns every mapping of any resource onto the team, including mappings of disabled
     * resources, ordered by ResourceForTeamComparator.
     */
    @Override
    public List<ResourceForTeam> getAllResourcesForTeam(TeamSpace teamSpace) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        
        return results;
    }
    
    /**
     * Both arguments are required. The result is a sorted list rather than a single mapping,
     * because nothing here limits the match to one row.
     */
    @Override
    public List<ResourceForTeam> getAllResourcesForTeamByResource(TeamSpace teamSpace, SecurityResource resource) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        if (resource == null) {
            throw new NullPointerException("Resource is required.");
        }
        
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class); 
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("resource", resource));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
    
        return results;
    }
    
    /**
     * The alias on resource lets the query filter on the joined resource's type and order by its
     * name. Only teamSpace is null-checked; resourceType goes into the equality as given.
     */
    @Override
    public List<ResourceForTeam> getAllResourcesForTeamByResourceType(TeamSpace teamSpace, SecurityResourceType resourceType) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.createAlias("resource", "resource");
        criteria.add(Restrictions.eq("resource.type", resourceType));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.addOrder(Order.asc("resource.name"));
        
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * Runs one query per chunk of resource ids and merges the chunk results through ResForTeam
     * wrappers. The caller's limitToResources list is consumed: each chunk's ids are removed from
     * it, so the list is empty on return and a null list fails at the loop test. A null
     * resourceRole selects only mappings that have no resource role; it does not mean "any role".
     */
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRoleForResources(TeamSpace teamSpace,
            SecurityResourceType resourceType, SecurityResourceRole resourceRole, List<String> limitToResources) {
        
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        List<ResourceForTeam> results = new ArrayList<ResourceForTeam>();
        Set<ResForTeam> uniqueResults = new HashSet<ResForTeam>();
        // Each pass takes at most HIBERNATE_MAX_LIST_QUERY ids. For a limit L, a list of 2L+5 ids
        // runs as three queries of L, L and 5 ids.
        while (! limitToResources.isEmpty() ) {
            List<String> limitToResourcesChunk = new ArrayList<String>(limitToResources.subList(0, 
                    Math.min(limitToResources.size(), HIBERNATE_MAX_LIST_QUERY)));
            // removeAll drops every occurrence of the chunk's ids. A duplicate id further down the
            // list therefore leaves with the first copy and is not queried again, and the loop
            // always shrinks the list.
            limitToResources.removeAll(limitToResourcesChunk);
            
            Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
            criteria.add(Restrictions.eq("resource.enabled", true));
            criteria.createAlias("resource", "resource");
            // A null role becomes an IS NULL test on resourceRole, because an equality against
            // null would match nothing useful.
            if (resourceRole == null) {
                criteria.add(Restrictions.isNull("resourceRole"));
            }
            else {
                criteria.add(Restrictions.eq("resourceRole", resourceRole));
            }
            criteria.add(Restrictions.eq("resource.type", resourceType));
            criteria.add(Restrictions.eq("teamSpace", teamSpace));
            criteria.add(Restrictions.in("resource.id", limitToResourcesChunk));
            // No DISTINCT_ROOT_ENTITY transformer is set on this query. The wrapper set removes
            // repeated mappings by id instead, both within a chunk and across chunks.
            for (ResourceForTeam resourceForTeam : (List<ResourceForTeam>) criteria.list()) {
                uniqueResults.add(new ResForTeam(resourceForTeam));
            }
        }
        
        // The hash set has no order, so the ResourceForTeamComparator sort below sets the final
        // order.
        for (ResForTeam resForTeam : uniqueResults) {
            results.add(resForTeam.getResourceMapping());
        }
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    
    /**
     * A single-query version of the role filter above with no id limit: only enabled resources of
     * the type on the team, and an IS NULL test when role is null.
     */
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRole(TeamSpace teamSpace,
            SecurityResourceType resourceType, SecurityResourceRole role) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("resource.enabled", true));
        criteria.createAlias("resource", "resource");
        if (role == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        }
        else {
            criteria.add(Restrictions.eq("resourceRole", role));
        }
        criteria.add(Restrictions.eq("resource.type", resourceType));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.addOrder(Order.asc("resource.name"));
        
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * Same chunked and consuming walk over limitToResources as the role-based variant, but with no
     * resource-role condition. Mappings of every resource role, and of none, are returned for
     * enabled resources of the type.
     */
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeForResources(TeamSpace teamSpace,
            SecurityResourceType resourceType, List<String> limitToResources) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        List<ResourceForTeam> results = new ArrayList<ResourceForTeam>();
        Set<ResForTeam> uniqueResults = new HashSet<ResForTeam>();
        while (! limitToResources.isEmpty() ) {
            List<String> limitToResourcesChunk = new ArrayList<String>(limitToResources.subList(0, 
                    Math.min(limitToResources.size(), HIBERNATE_MAX_LIST_QUERY)));
            limitToResources.removeAll(limitToResourcesChunk);
            
            Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
            criteria.add(Restrictions.eq("resource.enabled", true));
            criteria.createAlias("resource", "resource");
            criteria.add(Restrictions.eq("resource.type", resourceType));
            criteria.add(Restrictions.eq("teamSpace", teamSpace));
            criteria.add(Restrictions.in("resource.id", limitToResourcesChunk));
            for (ResourceForTeam resourceForTeam : (List<ResourceForTeam>) criteria.list()) {
                uniqueResults.add(new ResForTeam(resourceForTeam));
            }
        }
        
        for (ResForTeam resForTeam : uniqueResults) {
            results.add(resForTeam.getResourceMapping());
        }
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * Returns the team's mappings for enabled resources of the given type, whatever their resource
     * role, in one query.
     */
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(TeamSpace teamSpace, 
            SecurityResourceType resourceType) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("resource.enabled", true));
        criteria.createAlias("resource", "resource");
        criteria.add(Restrictions.eq("resource.type", resourceType));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.addOrder(Order.asc("resource.name"));

        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }
    
    /**
     * Builds the ACL from two queries: every user-role grant and every group-role grant attached
     * to this resource, across all teams.
     */
    @Override
    public ACL getResourceACL(SecurityResource resource) {
        Criteria criteria = null;
        
        criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("resource", resource));
        List<UserRoleForTeam> userACLs = criteria.list();

        criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Restrictions.eq("resource", resource));
        List<GroupRoleForTeam> groupACLs = criteria.list();
        
        return new ACL(resource, userACLs, groupACLs);
    }
    
    /**
     * Session.get returns null when no resource has this id.
     */
    @Override
    public SecurityResource getResourceById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (SecurityResource) getSession().get(SecurityResource.class, id);
    }
    
    /**
     * Returns the first matching resource or null. setMaxResults(1) keeps uniqueResult from
     * throwing when several resources share the same type and name.
     */
    @Override
    public SecurityResource getResourceByName(SecurityResourceType type, String name) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.add(Restrictions.eq("type", type));
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        
        return (SecurityResource) criteria.uniqueResult();
    }
    
    /**
     * The query already projects distinct resources. The hash set removes duplicates again in
     * memory before the list is rebuilt and sorted by name.
     */
    @Override
    public List<SecurityResource> getResourcesForGroup(Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.setProjection(Projections.distinct(Projections.property("resource")));
        criteria.add(Restrictions.eq("group", group));
        
        List<SecurityResource> result = criteria.list();
        Set<SecurityResource> resultSet = new HashSet<SecurityResource>();
        resultSet.addAll(result);
        result = new ArrayList<SecurityResource>();
        result.addAll(resultSet);
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    /**
     * A ghosted user is rejected. A null user passes this check and goes into the query as the
     * user value.
     */
    @Override
    public List<SecurityResource> getResourcesForUser(SecurityUser user) {
        if (user != null && user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }
        
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.distinct(Projections.property("resource")));
        criteria.add(Restrictions.eq("user", user));
        
        List<SecurityResource> result = criteria.list();
        Set<SecurityResource> resultSet = new HashSet<SecurityResource>();
        resultSet.addAll(result);
        result = new ArrayList<SecurityResource>();
        result.addAll(resultSet);
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    /**
     * Matches the name across all resource types and is true when at least one resource has it.
     */
    @Override
    public boolean resourceExists(String name) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        
        return criteria.uniqueResult() != null;
    }
    
    /**
     * Returns the resource's mappings in query order, with no in-memory sort, unlike most list
     * lookups here.
     */
    @Override
    public List<ResourceForTeam> getResourceTeamMappings(SecurityResource resource) {
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.add(Restrictions.eq("resource", resource));
        return criteria.list();
    }
    
    /**
     * Groups mappings by their resource; a resource with no mappings gets no key at all. The input
     * set is copied into a list first, so the caller's set is left unchanged.
     */
    @Override
    public Map<SecurityResource, List<ResourceForTeam>> getResourceTeamMappings(Set<SecurityResource> resources) {
        Map<SecurityResource, List<ResourceForTeam>> result = new HashMap<SecurityResource, List<ResourceForTeam>>();
        
        List<SecurityResource> remaining = new ArrayList<SecurityResource>(resources);
        while (remaining.size() > 0) {
            Criteria criteria = getSession().createCriteria(ResourceForTeam.class);

            int split = Math.min(HIBERNATE_MAX_LIST_QUERY, remaining.size());
            // chunk is a subList view of the current list. remaining then becomes a view of the
            // tail, so with a limit L and 2L+5 resources the queries cover L, L and 5 resources.
            List<SecurityResource> chunk = remaining.subList(0, split);
            remaining = remaining.subList(split, remaining.size());
            
            criteria.add(Restrictions.in("resource", chunk));

            List<ResourceForTeam> mappings = criteria.list();
            for (ResourceForTeam rft : mappings) {
                List<ResourceForTeam> teams = result.get(rft.getResource());
                if (teams == null) {
                    teams = new ArrayList<ResourceForTeam>();
                    result.put(rft.getResource(), teams);
                }
                teams.add(rft);
            }
        }

        return result;
    }

    
    /**
     * Validates the arguments, then loads the group's team grants, the role actions of its roles
     * and the mappings of the type on the qualifying teams. These are joined in memory, and each
     * mapping's resource role is matched against the role actions. Every failed check throws
     * AirSecurityException, including a disabled action, group or resource type.
     */
    @Override
    public List<SecurityResource> getAllResourcesGroupHasActionToForResourceType(Group group, Action action,
            SecurityResourceType resourceType) throws AirSecurityException {
        
        List<SecurityResource> resultList = new ArrayList<SecurityResource>();
        
        if (group == null) {
            throw new AirSecurityException("Group is required");
        }
        if (action == null) {
            throw new AirSecurityException("Action is required");
        }
        if (resourceType == null) {
            throw new AirSecurityException("ResourceType is required");
        }
        if ( ! action.isEnabled()) {
            throw new AirSecurityException("Action '%s' is disabled", action.getName());
        }
        if ( ! group.isEnabled()) {
            throw new AirSecurityException("Group %s is disabled", group.getName());
        }
        if ( ! resourceType.isEnabled()) {
            throw new AirSecurityException("ResourceType %s is disabled", resourceType.getName());
        }
        
        // Maps each team to those of its group roles that can grant the action. allGroupRoles
        // collects every role the group holds, whether or not it carries the action.
        Map<TeamSpace, Set<Role>> teamsToRolesForGroup = new HashMap<TeamSpace, Set<Role>>();

        Criteria groupRoleForTeamCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleForTeamCriteria.add(Restrictions.eq("group", group));
        List<GroupRoleForTeam> groupRoleForTeams = groupRoleForTeamCriteria.list();

        Set<Role> allGroupRoles = new HashSet<Role>();
        for (GroupRoleForTeam g : groupRoleForTeams) {
            TeamSpace team = g.getTeamSpace();
            Role role = g.getRole();
            // Only roles that carry the action in some resource role mark their team. Other roles
            // still reach allGroupRoles, so their role actions are loaded below as well.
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
            allGroupRoles.add(role);
        }
        
        // A group with no team grants at all has access to nothing.
        if (allGroupRoles.isEmpty()) {
            return resultList;
        }
        
        // Loads the role actions of all group roles in chunks of at most HIBERNATE_MAX_LIST_QUERY
        // roles. Each chunk is removed from the working list until the list is empty.
        Set<RoleAction> groupRoleActions = new HashSet<RoleAction>();
        List<Role> allGroupRoleList = new ArrayList<Role>(allGroupRoles);
        while (allGroupRoleList.size() > 0) {
            List<Role> groupRoles = new ArrayList<Role>(allGroupRoleList.subList(0, 
                    Math.min(allGroupRoleList.size(), HIBERNATE_MAX_LIST_QUERY)));
            allGroupRoleList.removeAll(groupRoles);
            
            Criteria roleActionCriteria = getSession().createCriteria(RoleAction.class);
            roleActionCriteria.add(Restrictions.in("role", groupRoles));
            groupRoleActions.addAll(roleActionCriteria.list());
        }
        
        // Indexes role actions by role id, so the join below can collect them for each team's
        // roles.
        Map<String, Set<RoleAction>> roleActionHash = new HashMap<String, Set<RoleAction>>();
        for (RoleAction r : groupRoleActions) {
            if (roleActionHash.containsKey(r.getRole().getId())) {
                roleActionHash.get(r.getRole().getId()).add(r);
            }
            else {
                Set<RoleAction> toAdd = new HashSet<RoleAction>();
                toAdd.add(r);
                roleActionHash.put(r.getRole().getId(), toAdd);
            }
        }
        
        // No team gave the group a role carrying the action, so no resource can match.
        if (teamsToRolesForGroup.keySet().isEmpty()) {
            return resultList;
        }
        
        // Loads the mappings of the requested resource type on the qualifying teams, in chunks of
        // teams. The enabled flag of the resource is not checked here.
        Set<ResourceForTeam> groupResourceForTeams = new HashSet<ResourceForTeam>();
        List<TeamSpace> teamSpaceList = new ArrayList<TeamSpace>(teamsToRolesForGroup.keySet());
        while (teamSpaceList.size() > 0) {
            List<TeamSpace> teamSpaces = new ArrayList<TeamSpace>(teamSpaceList.subList(0, 
                    Math.min(teamSpaceList.size(), HIBERNATE_MAX_LIST_QUERY)));
            teamSpaceList.removeAll(teamSpaces);
            
            Criteria resourceForTeamCriteria = getSession().createCriteria(ResourceForTeam.class);
            resourceForTeamCriteria.createAlias("resource", "resource");
            resourceForTeamCriteria.add(Restrictions.in("teamSpace", teamSpaces));
            resourceForTeamCriteria.add(Restrictions.eq("resource.type", resourceType));

            groupResourceForTeams.addAll(resourceForTeamCriteria.list());
        }
        
        // For each mapping, collects the union of the role actions of every qualifying role the
        // group holds on that mapping's team.
        Map<ResourceForTeam, Set<RoleAction>> joinMapping = new HashMap<ResourceForTeam, Set<RoleAction>>();
        for (ResourceForTeam r : groupResourceForTeams) {
            Set<RoleAction> roleActionsForRole = new HashSet<RoleAction>();
            for (Role ro : teamsToRolesForGroup.get(r.getTeamSpace())) {
                roleActionsForRole.addAll(roleActionHash.get(ro.getId()));
            }
            joinMapping.put(r, roleActionsForRole);
        }
        
        // Figure out what matches.
        Set<SecurityResource> results = new HashSet<SecurityResource>();
        // Keeps a mapping's resource when at least one of its collected role actions names the
        // requested action and passes the resource-role test below.
        for (ResourceForTeam r : joinMapping.keySet()) {
            SecurityResource resource = r.getResource();
            SecurityResourceRole resourceRole = r.getResourceRole();
            // The mapping has a resource role R. A role action matches when its own resource role
            // is null or equals R, so a role action without a resource role applies to mappings in
            // any role.
            if (resourceRole != null) {
                for (RoleAction ra : joinMapping.get(r)) {
                    SecurityResourceRole roleActionResourceRole = ra.getResourceRole();
                    if (roleActionResourceRole != null) {
                        if ( ! resourceRole.equals(roleActionResourceRole)) {
                            continue;
                        }
                    }
                    if ( ! ra.getAction().equals(action)) {
                        continue;
                    }

                    results.add(resource);
                }
            }
            else {
                // The mapping has no resource role, so only role actions that also have no
                // resource role can match.
                for (RoleAction ra : joinMapping.get(r)) {
                    SecurityResourceRole roleActionResourceRole = ra.getResourceRole();
                    if (roleActionResourceRole == null) {
                        if ( ! ra.getAction().equals(action)) {
                          continue;
                        }
                        
                        results.add(resource);
                    }
                }
            }
        }
        
        // The results set holds each resource once, even when several mappings or role actions
        // matched it.
        resultList.addAll(results);
        
        Collections.sort(resultList, new NamedComparator());
        return resultList;
    }
    
    /**
     * Projects the resource of each mapping with the given role on the team. No de-duplication is
     * done, so a resource mapped twice with that role appears twice, sorted by name.
     */
    @Override
    public List<SecurityResource> getAllResourcesInResourceRoleOnTeam(SecurityResourceRole role, TeamSpace team) {
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.property("resource"));
        criteria.add(Restrictions.eq("resourceRole", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    /**
     * Validates the user, action and resource type and throws AirSecurityException for a missing,
     * disabled or ghosted one. It then runs the query from getCriteriaForResourcesUserHasActionTo
     * and collects the mapped resources, sorted by name.
     */
    @Override
    public List<SecurityResource> getAllResourcesUserHasActionToForResourceType(SecurityUser user, Action action,
            SecurityResourceType resourceType) throws AirSecurityException {
        List<SecurityResource> resultList = new ArrayList<SecurityResource>();
        
        if (user == null) {
            throw new AirSecurityException("User is required");
        }
        if (action == null) {
            throw new AirSecurityException("Action is required");
        }
        if (resourceType == null) {
            throw new AirSecurityException("ResourceType is required");
        }
        if ( ! action.isEnabled()) {
            throw new AirSecurityException("Action '%s' is disabled", action.getName());
        }
        if (user.isGhosted()) {
            throw new AirSecurityException("User %s is ghosted", user.getName());
        }
        if ( ! user.isEnabled()) {
            throw new AirSecurityException("User %s is disabled", user.getName());
        }
        if ( ! resourceType.isEnabled()) {
            throw new AirSecurityException("ResourceType %s is disabled", resourceType.getName());
        }
        
        DetachedCriteria criteria = getCriteriaForResourcesUserHasActionTo(user, action, resourceType);
        // Clearing the id projection set by getCriteriaForResourcesUserHasActionTo lets the query
        // return whole rows. Each row is an array, and element 0 is the team mapping whose
        // resource is taken.
        criteria.setProjection(null);
        
        // The detached criteria is made executable through the transaction manager when one is
        // present, and otherwise bound directly to the current session.
        TxManager txManager = getTxManager();
        Criteria executableCriteria;
        if (txManager != null) {
            executableCriteria = txManager.getExecutableCriteria(criteria);
        }
        else {
            executableCriteria = criteria.getExecutableCriteria(getSession());
        }
        
        List<?> list = executableCriteria.list();
        for (Object rawResult : list) {
            Object[] resultArray = (Object[]) rawResult;
            // Results are not de-duplicated, so a resource appears once for each matching team
            // mapping it has.
            SecurityResource resultResource =  ((ResourceForTeam) resultArray[0]).getResource();
            resultList.add(resultResource);
        }
        
        Collections.sort(resultList, new NamedComparator());
        return resultList;
    }
    
    /**
     * Builds a query over ResourceForTeam that projects the ids of enabled resources of the type
     * that the user may perform the action on. The action can be granted directly through
     * UserRoleForTeam or through membership in a group with a GroupRoleForTeam on the mapping's
     * team. The role subquery refers to the outer alias "resourceForTeam", so it is correlated and
     * only valid nested inside resourceCriteria.
     */
    public DetachedCriteria getCriteriaForResourcesUserHasActionTo(SecurityUser user, Action action,
            SecurityResourceType resourceType) {
       
        // Query for the list of roles that have the given action.
        DetachedCriteria roleCriteria = DetachedCriteria.forClass(RoleAction.class, "roleAction");
        roleCriteria.add(Restrictions.eq("roleAction.action", action));
        // A role action matches the outer mapping when both have the same resource role or both
        // have none. A role action without a resource role does not match a mapping that has one,
        // because the first test compares against null and the second requires both to be null.
        roleCriteria.add(Restrictions.or(
                Restrictions.eqProperty("roleAction.resourceRole.id", "resourceForTeam.resourceRole.id"),
                Restrictions.and(
                        Restrictions.isNull("roleAction.resourceRole"),
                        Restrictions.isNull("resourceForTeam.resourceRole"))));
        roleCriteria.setProjection(Property.forName("role"));
        
        // Query for the list of teams that give this user one of the given action roles.
        DetachedCriteria userTeamCriteria = DetachedCriteria.forClass(UserRoleForTeam.class, "uft");
        // Teams where the user directly holds a role that passes the role subquery for the mapping
        // being tested.
        userTeamCriteria.add(Subqueries.propertyIn("uft.role", roleCriteria));
        userTeamCriteria.add(Restrictions.eq("uft.user", user));
        userTeamCriteria.setProjection(Property.forName("teamSpace"));
        
        // Query for the list of teams that give this user one of the given action roles due to group membership.
        DetachedCriteria groupTeamCriteria = DetachedCriteria.forClass(GroupRoleForTeam.class, "gft");
        // Teams where some group holds such a role; the join through group.users below keeps only
        // groups that have this user as a member.
        groupTeamCriteria.add(Subqueries.propertyIn("gft.role", roleCriteria));
        groupTeamCriteria.createAlias("gft.group", "group");
        groupTeamCriteria.setProjection(Property.forName("teamSpace"));
        
        DetachedCriteria groupMemberCriteria = groupTeamCriteria.createCriteria("group.users");
        groupMemberCriteria.add(Restrictions.idEq(user.getId()));

        
        // Query for the list of resources they have the permission to.
        DetachedCriteria resourceCriteria = DetachedCriteria.forClass(ResourceForTeam.class, "resourceForTeam");
        resourceCriteria.createAlias("resourceForTeam.resource", "rtfResource");
        resourceCriteria.add(Restrictions.eq("rtfResource.type", resourceType));
        resourceCriteria.add(Restrictions.eq("rtfResource.enabled", true));
        
        // A user configured to hold all permissions skips the team restriction, so every enabled
        // resource of the type that has any team mapping qualifies.
        if (!SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            resourceCriteria.add(Restrictions.or(
                    Subqueries.propertyIn("resourceForTeam.teamSpace", userTeamCriteria),
                    Subqueries.propertyIn("resourceForTeam.teamSpace", groupTeamCriteria)));
        }

        // Projects resource ids so the criteria can serve as a subquery.
        // getAllResourcesUserHasActionToForResourceType clears this projection to fetch whole rows
        // instead.
        resourceCriteria.setProjection(Property.forName("rtfResource.id"));
        
        return resourceCriteria;
    }
    
    /**
     * The name is used as a LIKE pattern as given, so the caller supplies any wildcards. Matching
     * ignores case, and the result keeps the database order by name with no in-memory sort.
     */
    @Override
    public List<SecurityResource> getActiveResourcesOfTypeWithLikeName(SecurityResourceType type, String name) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.add(Restrictions.eq("type", type));
        criteria.add(Restrictions.eq("enabled", true));
        criteria.addOrder(Order.asc("name"));
        
        return criteria.list();
    }
}
