/*
 * Stores and queries, through Hibernate, the mappings that tie users, groups and resources to
 * teams. It uses the session from HibernateBaseFactory for every read and write, so work joins the
 * caller's session and transaction, and nothing here commits. Each change first checks the current
 * user's rights, through SecurityHelper or, for resource mappings, through the configured policy
 * in assertPolicyAllows. Creating or deleting a team also records a success or failure audit
 * entry. Every team list is returned sorted with NamedComparator, and the user-based queries share
 * getTeamsOfUser.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserLookup;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-based implementation of {@link TeamFactory}. Membership changes are checked against
 * the current user: adding or removing a user or group in a role needs the right to manage that
 * role on the team, creating and deleting teams needs the right to manage security, and resource
 * mappings go through the configured security policy. Team lists come back sorted by name.
 */
public class HibernateTeamFactory extends HibernateBaseFactory implements TeamFactory {

    @Override
    public GroupRoleForTeam addGroupToTeam(TeamSpace teamSpace, Group group, Role role)
    throws AirSecurityException {
        // The arguments are checked before the permission check, so a missing argument fails with
        // a NullPointerException rather than a security error.
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        if (group == null) {
            throw new NullPointerException("Group is required.");
        }
        if (role == null) {
            throw new NullPointerException("Role is required.");
        }
        // Throws before any lookup or write when the current user may not manage this role on this
        // team.
        new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);

        // Only the exact group, role and team triple counts as a duplicate, so the same group may
        // still be given other roles on this team.
        if (isGroupInRoleForTeam(group, role, teamSpace)) {
            throw new AirSecurityException("Group '%s' already has role %s on team %s",
                    group.getName(), role.getName(), teamSpace.getName());
        }

        GroupRoleForTeam result = new GroupRoleForTeam(group, role, teamSpace);
        // The new mapping joins the session and is written when the session flushes, within the
        // caller's transaction.
        getSession().save(result);
        return result;
    }

    @Override
    public UserRoleForTeam addUserToTeam(TeamSpace team, SecurityUser user, Role role)
    throws AirSecurityException {
        if (team == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        if (user == null) {
            throw new NullPointerException("User is required.");
        }
        if (role == null) {
            throw new NullPointerException("Role is required.");
        }
        // A ghosted user is refused before the permission check runs.
        if (user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }
        new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(team, role);

        // Any existing mapping with the same team, user and role makes this a duplicate.
        if (!getUserRolesForTeam(team, user, role).isEmpty()) {
            throw new AirSecurityException("User '%s' already has role %s on team %s",
                    user.getName(), role.getName(), team.getName());
        }

        UserRoleForTeam result = new UserRoleForTeam(user, role, team);
        getSession().save(result);
        return result;
    }

    @Override
    public TeamSpace createTeam(String name) throws AirSecurityException {
        try {
            // The permission check runs before the name is checked. A refused caller is therefore
            // audited with whatever name was passed, even null, and with a null id because nothing
            // has been saved yet.
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", TeamSpace.class, name, null);
            throw e;
        }

        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        // the constructor refuses a name already in use
        TeamSpace team = new TeamSpace(name);
        getSession().save(team);

        // The id is read after save, which assigns the identifier, so the success entry records
        // the stored team's id.
        SecurityAuditHelper.saveCreateAuditEntry("Success", TeamSpace.class, name, team.getId());
        return team;
    }

    @Override
    public void deleteTeam(TeamSpace team) throws AirSecurityException {
        if (team == null) {
            throw new NullPointerException("TeamSpace was null");
        }
        // A team that the configuration marks as not deletable is refused before the permission
        // check, and no audit entry is written for it.
        if (!SecurityConfiguration.getInstance().isDeletable(team.getId())) {
            throw new AirSecurityException("Team '%s' cannot be deleted from the database.",
                    team.getName());
        }
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", TeamSpace.class, team.getName(),
                    team.getId());
            throw e;
        }

        // the mappings go first, so none is left pointing at the team
        for (Class<?> mappingClass : new Class<?>[] {
                UserRoleForTeam.class, GroupRoleForTeam.class, ResourceForTeam.class }) {
            // For each mapping class in turn, every row whose teamSpace is this team is loaded and
            // deleted one by one.
            Criteria criteria = getSession().createCriteria(mappingClass);
            criteria.add(Restrictions.eq("teamSpace", team));
            for (Object mapping : criteria.list()) {
                getSession().delete(mapping);
            }
        }
        // The team itself is deleted only after the mapping loop has deleted all three kinds of
        // mapping.
        getSession().delete(team);

        SecurityAuditHelper.saveDeleteAuditEntry("Success", TeamSpace.class, team.getName(),
                team.getId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeams() {
        Criteria criteria = getSession().createCriteria(TeamSpace.class);
        // The query orders by name, and the list is then sorted again with NamedComparator, so the
        // order returned is the comparator's.
        criteria.addOrder(Order.asc("name"));
        List<TeamSpace> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsForGroup(Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        // The distinct projection returns teams rather than mappings, so a group holding two roles
        // on one team yields that team once.
        criteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
        criteria.add(Restrictions.eq("group", group));
        return sorted(criteria.list());
    }

    @Override
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        // With no role condition, the result is every team where the user holds any role, directly
        // or through a group.
        return getTeamsOfUser(user, null, null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsUsingRole(Role role) {
        // The set merges teams where the role is held both by a user and by a group, so each team
        // appears once.
        Set<TeamSpace> teams = new HashSet<TeamSpace>();
        for (Class<?> mappingClass : new Class<?>[] { UserRoleForTeam.class, GroupRoleForTeam.class }) {
            Criteria criteria = getSession().createCriteria(mappingClass);
            criteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
            criteria.add(Restrictions.eq("role", role));
            teams.addAll(criteria.list());
        }
        return sorted(teams);
    }

    /**
     * A user has an action on a team when one of the roles the user holds there, directly or
     * through a group, is mapped to the action.
     */
    @Override
    public List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user, Action action) {
        // The condition is appended after "m.role", giving for example "... and m.role in (select
        // ra.role from RoleAction ra where ra.action = :action)" in both the direct and the group
        // query.
        return getTeamsOfUser(user,
                "in (select ra.role from RoleAction ra where ra.action = :action)", "action", action);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource) {
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
        criteria.add(Restrictions.eq("resource", resource));
        return sorted(criteria.list());
    }

    @Override
    public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role) {
        // This appends "and m.role = :role" to both queries and binds the role parameter.
        return getTeamsOfUser(user, "= :role", "role", role);
    }

    @Override
    public TeamSpace getTeamById(String teamId) {
        if (teamId == null) {
            throw new NullPointerException("id");
        }
        // Hibernate's get returns null when no team has this id.
        return (TeamSpace) getSession().get(TeamSpace.class, teamId);
    }

    @Override
    public TeamSpace getTeamByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        Criteria criteria = getSession().createCriteria(TeamSpace.class);
        criteria.add(Restrictions.eq("name", name));
        // Limiting to one row means uniqueResult sees at most one team. It returns null when no
        // team has the name.
        criteria.setMaxResults(1);
        return (TeamSpace) criteria.uniqueResult();
    }

    @Override
    public boolean teamExists(String name) {
        return getTeamByName(name) != null;
    }

    @Override
    public boolean removeUserFromRole(TeamSpace teamSpace, SecurityUser user, Role role) {
        // The permission check comes before the lookup, so a refused caller gets an exception even
        // when there is nothing to remove.
        new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);

        List<UserRoleForTeam> mappings = getUserRolesForTeam(teamSpace, user, role);
        for (UserRoleForTeam mapping : mappings) {
            getSession().delete(mapping);
        }
        // Returns true when at least one mapping was deleted; with no matching mapping it deletes
        // nothing and returns false.
        return !mappings.isEmpty();
    }

    @Override
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        return !getGroupRolesForTeam(teamSpace, group, role).isEmpty();
    }

    @Override
    public void removeGroupFromRole(TeamSpace team, Group group, Role role) {
        new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(team, role);

        // Every matching mapping is deleted. When there are none, the method returns without any
        // error.
        for (GroupRoleForTeam mapping : getGroupRolesForTeam(team, group, role)) {
            getSession().delete(mapping);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void removeResourceFromTeam(TeamSpace teamSpace,
            SecurityResourceRole securityResourceRole, SecurityResource securityResource) {
        // The policy is asked in its removing mode before anything is looked up or deleted.
        assertPolicyAllows(false, securityResource, teamSpace, securityResourceRole);

        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.add(Restrictions.eq("resource", securityResource));
        // A null role is matched with an IS NULL test, because in SQL an equality test against
        // null matches no row. A plain mapping without a role is therefore removed only when no
        // role is passed.
        if (securityResourceRole == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        }
        else {
            criteria.add(Restrictions.eq("resourceRole", securityResourceRole));
        }
        for (ResourceForTeam mapping : (List<ResourceForTeam>) criteria.list()) {
            getSession().delete(mapping);
        }
    }

    @Override
    public ResourceForTeam addResourceRoleForResourceToTeam(SecurityResourceRole role,
            SecurityResource selectedResource, TeamSpace team)
    throws AirSecurityException {
        if (selectedResource == null) {
            throw new NullPointerException("Resource is required.");
        }
        if (team == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        // The policy is asked in its adding mode before the mapping is built or saved.
        assertPolicyAllows(true, selectedResource, team, role);

        // the constructor refuses a deleted resource role
        ResourceForTeam result = new ResourceForTeam(role, selectedResource, team);
        // The duplicate test relies on ResourceForTeam equality against the team's existing
        // mappings for this resource, so the same resource may still be added in a different role.
        if (SecurityConfiguration.getResourceFactory()
                .getAllResourcesForTeamByResource(team, selectedResource).contains(result)) {
            throw new AirSecurityException("Team %s already has %s in that role",
                    team.getName(), selectedResource.getName());
        }
        getSession().save(result);
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Asks the configured security policy whether the current user may add (or remove) the
     * resource in the role on the team; passes when there is no policy or no current user.
     */
    private void assertPolicyAllows(boolean adding, SecurityResource resource, TeamSpace team,
            SecurityResourceRole role) {
        // The check passes without asking anything when there is no policy, no user lookup or no
        // current user; otherwise, any refusal from the policy propagates to the caller.
        SecurityPolicy policy = SecurityConfiguration.getInstance().getSecurityPolicy();
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (policy != null && userLookup != null) {
            SecurityUser user = userLookup.getCurrentUser();
            if (user != null) {
                if (adding) {
                    policy.assertUserCanAddResourceToTeam(user, resource, team, role);
                }
                else {
                    policy.assertUserCanRemoveResourceFromTeam(user, resource, team, role);
                }
            }
        }
    }

    /**
     * The teams where the user holds a role directly or through a group, sorted by name.
     *
     * @param roleCondition what the role must satisfy, written after "role " (for example
     *        "= :role"), or null for any role
     * @param parameter the name of the one parameter of the condition, or null for none
     */
    @SuppressWarnings("unchecked")
    private List<TeamSpace> getTeamsOfUser(SecurityUser user, String roleCondition,
            String parameter, Object value) {
        // The set merges teams found both through a direct mapping and through a group, so each
        // team appears once before sorting.
        Set<TeamSpace> teams = new HashSet<TeamSpace>();
        // The first query finds direct user mappings. The second finds group mappings for groups
        // whose users include this user.
        String[] queries = {
            "select distinct m.teamSpace from UserRoleForTeam m where m.user = :user",
            "select distinct m.teamSpace from GroupRoleForTeam m join m.group g "
                + "where :user in elements(g.users)" };
        for (String hql : queries) {
            // With roleCondition "= :role", the first query becomes "select distinct m.teamSpace
            // from UserRoleForTeam m where m.user = :user and m.role = :role".
            Query query = getSession().createQuery(
                    (roleCondition != null) ? hql + " and m.role " + roleCondition : hql);
            query.setParameter("user", user);
            if (parameter != null) {
                // Only the one named parameter of the condition is bound, and only when a
                // condition was given.
                query.setParameter(parameter, value);
            }
            teams.addAll(query.list());
        }
        return sorted(teams);
    }

    /**
     * This looks up the exact team, user and role triple. addUserToTeam refuses to create a second
     * such mapping, so there is normally at most one.
     */
    @SuppressWarnings("unchecked")
    private List<UserRoleForTeam> getUserRolesForTeam(TeamSpace team, SecurityUser user, Role role) {
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    private List<GroupRoleForTeam> getGroupRolesForTeam(TeamSpace team, Group group, Role role) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("role", role));
        return criteria.list();
    }

    /**
     * Copies any iterable, such as a query list or a set, into a new list and sorts it with
     * NamedComparator.
     */
    private List<TeamSpace> sorted(Iterable<TeamSpace> teams) {
        List<TeamSpace> result = new ArrayList<TeamSpace>();
        for (TeamSpace team : teams) {
            result.add(team);
        }
        Collections.sort(result, new NamedComparator());
        return result;
    }
}
