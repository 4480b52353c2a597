/*
 * Creates, deletes, ghosts and queries roles, together with the role links to actions, users,
 * groups and team spaces. Most changing methods first call assertCurrentUserCanManageSecurity, and
 * many write a "Failure" or "Success" audit entry around that check and the change. Deleting a
 * role removes its mapping rows and then the role row. Ghosting removes the mappings, keeps the
 * row and sets its ghosted date; the name lookups and getAllRoles return only rows whose
 * ghostedDate is 0. getAllRolesForUser keeps its results in a per-thread cache that belongs to one
 * Hibernate session, and when a TxManager exists, finally work queued on it clears the cache.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.RoleActionComparator;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.RoleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateRoleFactory extends HibernateBaseFactory implements RoleFactory {
    
    private static final Logger log = Logger.getLogger(HibernateRoleFactory.class);

    /**
     * Holds role lists per user for one thread, and records the session that was current when the
     * cache was made so it can be checked later.
     */
    private class UserRoleListCache {
        Session sess;
        private Map<SecurityUser, List<Role>> cache;
        
        public UserRoleListCache() {
            this.sess = getSession();
            this.cache = new HashMap<SecurityUser, List<Role>>();
        }
        
        public synchronized List<Role> get(SecurityUser user) {
            return cache.get(user); 
        }
        
        public synchronized void put(SecurityUser user, List<Role> result) {
            cache.put(user, result);
        }
    }
    
    /**
     * Gives each thread its own UserRoleListCache, which lasts until the transaction's finally
     * work clears it or a different session is seen.
     */
    private class RoleCache {
        private ThreadLocal<UserRoleListCache > userRoleListCache = new ThreadLocal<UserRoleListCache >();
        
        private UserRoleListCache createUserRoleListCache() {
            UserRoleListCache cache = new UserRoleListCache();
            userRoleListCache.set(cache);
            TxManager txman = getTxManager();
            // With no TxManager nothing clears the thread-local, so the cache is only replaced
            // when getUserRoleListCache sees a different session.
            if (txman != null) {
                getTxManager().queueFinallyWork(new Runnable() {
                    public void run() {
                        userRoleListCache.set(null);
                    }
                });
            }
            return cache;
        }
        
        private UserRoleListCache getUserRoleListCache() {
            UserRoleListCache cache = userRoleListCache.get();
            if (cache == null) {
                cache = createUserRoleListCache();
            }
            else if (!cache.sess.equals(getSession())) {
                // The cached roles belong to a different session; replace the cache.
                if (getTxManager() != null) {
                    // The error is logged only when a TxManager exists, because in that case the
                    // queued finally work should already have cleared the old cache.
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createUserRoleListCache();
            }
            return cache;
        }
        
        // copies are handed out so callers cannot change the cached lists
        public List<Role> getUserRoles(SecurityUser user) {
            List<Role> returned = getUserRoleListCache().get(user);
            if (returned != null) {
                return new ArrayList<Role>(returned);
            }
            return null;
        }
        
        public void putUserRoles(SecurityUser user, List<Role> result) {
            // Stores a copy, so later changes to the caller's list do not reach the cache.
            getUserRoleListCache().put(user, new ArrayList<Role>(result));
        }
    }
    
    private RoleCache roleCache = new RoleCache();
    
    public RoleAction addActionToRole(Role role, Action action, SecurityResourceRole resourceRole)
    throws AirSecurityException {
        // Role and action are checked before the permission check because the failure audit entry
        // below reads their names, id and resource type.
        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        if (action == null) {
            throw new NullPointerException("Action is required");
        }
        
        SecurityHelper securityHelper = new SecurityHelper();
        try{
            securityHelper.assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException ae){
            // With no resource role, the audit entry records an empty resource-role name.
            String resRoleName = "";
            if(resourceRole != null){
                resRoleName = resourceRole.getName();
            }
            SecurityAuditHelper.savePermissionGrantedAuditEntry("Failure", Action.class, 
                    action.getName(), action.getId(), role.getName(), action.getResourceType().getName(), resRoleName);
            throw ae;
        }

        // The lookup matches the exact resource role, and a null resource role matches only a
        // mapping that has none, so the same action may be linked once for each resource role.
        RoleAction roleActionResourceRole = getRoleAction(role, action, resourceRole);

        if (roleActionResourceRole != null) {
            throw new AirSecurityException("Role %s already had Action %s", role.getName(), 
                    action.getName());
        }

        roleActionResourceRole = new RoleAction(role, action, resourceRole);
        getSession().save(roleActionResourceRole);
        
        String resRoleName = "";
        if(resourceRole != null){
            resRoleName = resourceRole.getName();
        }
        // The success audit is written only after the new mapping has been saved.
        SecurityAuditHelper.savePermissionGrantedAuditEntry("Success", Action.class, 
                action.getName(), action.getId(), role.getName(), action.getResourceType().getName(), resRoleName);
        
        return roleActionResourceRole;
    }
    
    public Role createRole(String name) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        SecurityHelper securityHelper = new SecurityHelper();
        try{
            securityHelper.assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException ae){
            // No role exists yet, so the failure entry has a null id.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Role.class, name, null);
            throw ae;
        }

        // roleIsLiving looks only at roles whose ghostedDate is 0, so a ghosted role with the same
        // name does not stop a new role from being created under that name.
        if (roleIsLiving(name)) {
            throw new AirSecurityException("Role '%s' already exists", name);
        }

        Role role = new Role(name);
        getSession().save(role);
        
        // The entry is written after save so that it carries the new role's id.
        SecurityAuditHelper.saveCreateAuditEntry("Success", Role.class, name, role.getId());

        return role;
    }
    
    public void deleteRole(Role role) throws AirSecurityException {
        if (role == null) {
            throw new NullPointerException("Role was null");
        }
        
        // The deletable check comes before the permission check, so a role that cannot be deleted
        // fails without writing an audit entry.
        if (!SecurityConfiguration.getInstance().isDeletable(role.getId())) {
            throw new AirSecurityException("Role '%s' cannot be deleted from the database.", 
                    role.getName());
        }
        
        SecurityHelper securityHelper = new SecurityHelper();
        try{
            securityHelper.assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException ae){
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Role.class, role.getName(), role.getId());
            throw ae;
        }

        // delete role-action mappings
        Criteria deleteRoleActionResourceRolesCriteria = getSession().createCriteria(RoleAction.class);
        deleteRoleActionResourceRolesCriteria.add(Restrictions.eq("role", role));
        List<RoleAction> deleteRoleActionResourceRolesList = deleteRoleActionResourceRolesCriteria.list();
        for (RoleAction rarr : deleteRoleActionResourceRolesList) {
            getSession().delete(rarr);
        }
        
        // delete user-team-role mappings
        Criteria deleteUserRoleForTeamsCriteria = getSession().createCriteria(UserRoleForTeam.class);
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("role", role));
        List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();
        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }
        
        // delete group-team-role mappings
        Criteria deleteGroupRoleForTeamsCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        deleteGroupRoleForTeamsCriteria.add(Restrictions.eq("role", role));
        List<GroupRoleForTeam> deleteGroupRoleForTeamsList = deleteGroupRoleForTeamsCriteria.list();
        for (GroupRoleForTeam grft : deleteGroupRoleForTeamsList) {
            getSession().delete(grft);
        }

        // delete role
        getSession().delete(role);
        // The role's name and id are still held in memory after the delete, so the audit entry can
        // use them.
        SecurityAuditHelper.saveDeleteAuditEntry("Success", Role.class, role.getName(), role.getId());
    }

    public void ghostRole(Role role) {
        if (role == null) {
            throw new NullPointerException("Role was null");
        }
        SecurityHelper securityHelper = new SecurityHelper();
        try{
            securityHelper.assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException ae){
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Role.class, role.getName(), role.getId());
            throw ae;
        }
        
        // deleteAllActionsForRole runs the manage-security check again and removes the role's
        // actions through the session.
        this.deleteAllActionsForRole(role);
        
        // Bulk HQL deletes go straight to the database and do not load the mapping objects into
        // the session.
        Query deleteUserRoleOnTeam = getSession().
                createQuery("delete from UserRoleForTeam urft where urft.role = :role");
        deleteUserRoleOnTeam.setParameter("role", role);
        deleteUserRoleOnTeam.executeUpdate();
        
        Query deleteGroupRoleOnTeam = getSession().
            createQuery("delete from GroupRoleForTeam grft where grft.role = :role");
        deleteGroupRoleOnTeam.setParameter("role", role);
        deleteGroupRoleOnTeam.executeUpdate();
        
        // The same millisecond value goes into the database row and the in-memory role, so both
        // show one ghosted date.
        long ghostedDate = System.currentTimeMillis();
        Query ghostRoleUpdate = getSession().
            createQuery("update Role set ghosted_date = :ghostedDate where id = :id");
        ghostRoleUpdate.setParameter("ghostedDate", ghostedDate);
        ghostRoleUpdate.setParameter("id", role.getId());
        ghostRoleUpdate.executeUpdate();
        
        // The bulk update does not change objects already loaded in the session, so the role
        // passed in is updated here by hand.
        role.setEnabled(false);
        role.setGhostedDate(ghostedDate);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", Role.class, role.getName(), role.getId());
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRoles() {
        Criteria criteria = getSession().createCriteria(Role.class);

        criteria.addOrder(Order.asc("name"));
        // A ghostedDate of 0 marks a role that is not ghosted, so ghosted roles are left out of
        // the list.
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    public Role getRoleById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        return (Role)getSession().get(Role.class, id);
    }

    public Role getRoleByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        Criteria criteria = getSession().createCriteria(Role.class);
        criteria.add(Restrictions.eq("name", name));
        // Ghosted roles are excluded here as well, so roleExists and roleIsLiving also never see a
        // ghosted role.
        criteria.add(Restrictions.eq("ghostedDate", 0l));

        criteria.setMaxResults(1);

        return (Role)criteria.uniqueResult();
    }

    
    @SuppressWarnings("unchecked")
    public List<Role> getRolesForGroup(Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        
        // The query projects GroupRoleForTeam rows to their role without distinct, so a group
        // holding the same role in two teams gets that role twice.
        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("group", group));
        
        List<Role> results = (List<Role>)criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getRolesForUser(SecurityUser user) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        
        if (user != null && user.isGhosted()) {
            // A ghosted user is refused, and its direct roles are returned with one entry for each
            // team mapping.
            throw new IllegalArgumentException("User is ghosted");
        }

        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);

        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("user", user));

        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }
    
    public void removeActionFromRole(Role role, Action action, SecurityResourceRole resourceRole) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        if (action == null) {
            throw new NullPointerException("Action is required");
        }
        
        SecurityHelper securityHelper = new SecurityHelper();
        try{
            securityHelper.assertCurrentUserCanManageSecurity();
        }
        catch(AirSecurityException ae){
            String resRoleName = "";
            if(resourceRole != null){
                resRoleName = resourceRole.getName();
            }
            SecurityAuditHelper.savePermissionRevokedAuditEntry("Failure", Action.class, 
                    action.getName(), action.getId(), role.getName(), action.getResourceType().getName(), resRoleName);
            throw ae;
        }
        
        RoleAction roleActionResourceRole = getRoleAction(role, action, resourceRole);
        // When no matching mapping exists the method does nothing, and it writes no audit entry.
        if (roleActionResourceRole != null) {
            
            String resRoleName = "";
            if(resourceRole != null){
                resRoleName = resourceRole.getName();
            }
            
            getSession().delete(roleActionResourceRole);
            SecurityAuditHelper.savePermissionRevokedAuditEntry("Success", Action.class, 
                    action.getName(), action.getId(), role.getName(), action.getResourceType().getName(), resRoleName);
        }
    }

    public boolean roleExists(String name) {
        boolean result = false;

        Role role = getRoleByName(name);

        if (role != null) {
            result = true;
        }

        return result;
    }
    
    public boolean roleIsLiving(String name) {
        boolean result = false;

        Role role = getRoleByName(name);

        if (role != null && !role.isGhosted()) {
            result = true;
        }

        return result;
    }
    
    public RoleAction createRoleActionResourceRole(Role role, Action action, SecurityResourceRole resourceRole)
    throws AirSecurityException {
        if (role == null) {
            throw new NullPointerException("Role is required.");
        }

        if (action == null) {
            throw new NullPointerException("Action is required.");
        }

        // Unlike addActionToRole, a resource role is required here, and no audit entry is written.
        if (resourceRole == null) {
            throw new NullPointerException("ResourceRole is required.");
        }

        // The role is looked up by name among non-ghosted roles, and this runs before the
        // permission check.
        if (!roleExists(role.getName())) {
            throw new AirSecurityException("Role '%s' does not exist", role.getName());
        }
        
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        RoleAction roleActionResourceRole = new RoleAction(role, action, resourceRole);
        
        getSession().save(roleActionResourceRole);

        return roleActionResourceRole;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForGroup(Group group) {
        
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.property("role"));
        groupCriteria.add(Restrictions.eq("group", group));
        List<Role> groupRoles = groupCriteria.list();
        
        Collections.sort(groupRoles, new NamedComparator());
        return groupRoles;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForGroupInTeam(TeamSpace team, Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.setProjection(Projections.property("role"));
        
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("teamSpace", team));
        
        // Both filters apply, so only roles the group holds in this team are returned.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForTeam(TeamSpace team) {
        Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userCriteria.setProjection(Projections.distinct(Projections.property("role")));
        userCriteria.add(Restrictions.eq("teamSpace", team));
        userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // The HashSet merges roles that come from both user mappings and group mappings into one
        // entry, using Role's equality.
        Set<Role> results = new HashSet<Role>();
        results.addAll(userCriteria.list());
        
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.distinct(Projections.property("role")));
        groupCriteria.add(Restrictions.eq("teamSpace", team));
        groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        results.addAll(groupCriteria.list());

        List<Role> resultsList = new ArrayList<Role>();
        resultsList.addAll(results);
        Collections.sort(resultsList, new NamedComparator());
        return resultsList;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForUser(SecurityUser user) {
        // A hit returns a copy of the list cached for this thread and session, and no query runs.
        List<Role> userRoles = roleCache.getUserRoles(user);
        
        if (userRoles == null) {
            Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
            userCriteria.setProjection(Projections.property("role"));
            userCriteria.add(Restrictions.eq("user", user));
            // Direct roles come from the user's team mappings, with no distinct, so there is one
            // entry for each mapping.
            userRoles = userCriteria.list();
            
            Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
            groupCriteria.setProjection(Projections.property("role"));
            // Group roles are found by joining each group mapping to the group's users and
            // matching the user's id.
            Criteria groupAlias = groupCriteria.createAlias("group", "g");
            groupAlias.createAlias("g.users", "u");
            groupAlias.add(Restrictions.eq("u.id", user.getId()));            
            // The two results are appended rather than merged, so a role held directly and also
            // through a group appears twice in the list.
            userRoles.addAll(groupCriteria.list());
            
            Collections.sort(userRoles, new NamedComparator());
            // The sorted list is cached for this thread and session, and later calls reuse it.
            roleCache.putUserRoles(user, userRoles);
        }
        
        return userRoles;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForUserInTeam(TeamSpace team, SecurityUser user) {
        // Same shape as getAllRolesForUser but limited to one team. The results are merged through
        // a set, so each role appears once, and nothing is cached.
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("role"));
        
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("teamSpace", team));
        
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<Role> userResults = criteria.list();
        Set<Role> resultSet = new HashSet<Role>();
        resultSet.addAll(userResults);
        
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.property("role"));
        groupCriteria.add(Restrictions.eq("teamSpace", team));
        Criteria groupAlias = groupCriteria.createAlias("group", "g");
        groupAlias.createAlias("g.users", "u");
        groupAlias.add(Restrictions.eq("u.id", user.getId()));    
        List<Role> groupResults = groupCriteria.list();
        resultSet.addAll(groupResults);
        
        List<Role> resultList = new ArrayList<Role>();
        resultList.addAll(resultSet);
        Collections.sort(resultList, new NamedComparator());
        return resultList;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesWithAction(Action action) {
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        // A role linked to the action through several resource roles is still returned once.
        criteria.setProjection(Projections.distinct(Projections.property("role")));
        criteria.add(Restrictions.eq("action", action));
        
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    public RoleAction getRoleAction(Role role, Action action, SecurityResourceRole resourceRole) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        if (action == null) {
            throw new NullPointerException("Action is required");
        }

        Criteria criteria = getSession().createCriteria(RoleAction.class);
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("action", action));

        // An equality test cannot match a NULL column, so a null resource role is turned into an
        // isNull condition.
        if (resourceRole == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        } else {
            criteria.add(Restrictions.eq("resourceRole", resourceRole));
        }

        criteria.setMaxResults(1);

        return (RoleAction)criteria.uniqueResult();
    }
    
    @SuppressWarnings("unchecked")
    public List<RoleAction> getRoleActions(Role role, Action action) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        
        if (action == null) {
            throw new NullPointerException("Action is required");
        }

        Criteria criteria = getSession().createCriteria(RoleAction.class);
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("action", action));

        List<RoleAction> list = criteria.list();
        // Returns every mapping of the role to the action, whatever its resource role, ordered by
        // RoleActionComparator.
        Collections.sort(list, new RoleActionComparator());

        return list;
    }

    public void deleteAllActionsForRole(Role role) throws AirSecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // The mappings come from the action factory that SecurityConfiguration supplies, and each
        // one is deleted through this factory's session.
        List<RoleAction> roleActions =
            SecurityConfiguration.getActionFactory().getAllActionsForRole(role);
        for (RoleAction roleAction : roleActions) {
            getSession().delete(roleAction);
        }
    }
}
