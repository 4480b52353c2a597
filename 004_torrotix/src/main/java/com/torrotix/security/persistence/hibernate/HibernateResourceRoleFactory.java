/*
 * Creates, ghosts and looks up SecurityResourceRole records through the Hibernate session from the
 * base class. Creating or deleting a role requires the current user to pass the
 * security-management check and writes a Failure or Success audit entry. Deleting a role does not
 * remove its row; it sets ghostedDate, and lookups that exclude ghosted roles keep only a
 * ghostedDate of 0. Overloads without an excludeGhosted flag pass a fixed value that differs by
 * method: list and resource-type lookups include ghosted roles, while the name-only lookup and
 * resourceRoleExists exclude them.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-based implementation of {@link ResourceRoleFactory}.
 * The {@link SecurityResourceRole}s created by this factory are not cached.
 */
public class HibernateResourceRoleFactory extends HibernateBaseFactory implements ResourceRoleFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public SecurityResourceRole createResourceRole(SecurityResourceType resourceType, String name)
            throws AirSecurityException {
        // Check Role-based permission
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityResourceRole.class, name, null);
            throw e;
        }
        
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }
        // The duplicate check uses the name-only lookup without ghosted roles. A non-ghosted role
        // of any resource type blocks the name, while a ghosted role's name can be reused.
        if (resourceRoleExists(name)) {
            throw new AirSecurityException("ResourceType '%s' already exists", name);
        }
        
        SecurityResourceRole resourceRole = new SecurityResourceRole(resourceType, name);
        getSession().save(resourceRole);
        
        // Audit
        SecurityAuditHelper.saveCreateAuditEntry("Success", SecurityResourceRole.class, name, resourceRole.getId());
        
        return resourceRole;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteResourceRole(SecurityResourceRole resourceRole)
            throws AirSecurityException {
        // Check Role-based permission
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityResourceRole.class, resourceRole.getName(), resourceRole.getId());
            throw e;
        }
        
        if (resourceRole == null) {
            throw new NullPointerException("ResourceRole was null");
        }
        
        // Deletion is a soft delete: the current time in milliseconds becomes ghostedDate, which
        // removes the role from every query run with excludeGhosted true.
        resourceRole.setGhostedDate(new Date().getTime());
        
        // Audit
        SecurityAuditHelper.saveDeleteAuditEntry("Success", SecurityResourceRole.class, resourceRole.getName(), resourceRole.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SecurityResourceRole> getAllResourceRoles() {
        // Passes false, so ghosted roles are included.
        return getAllResourceRoles(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SecurityResourceRole> getAllResourceRoles(boolean excludeGhosted) {
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L)); // 0 means not ghosted
        }
        List<SecurityResourceRole> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(
            SecurityResourceType resourceType) {
        // Passes false, so ghosted roles of the type are included.
        return getAllResourceRolesForResourceType(resourceType, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(SecurityResourceType resourceType, boolean excludeGhosted) {
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }
        
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L)); // 0 means not ghosted
        }
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("resourceType", resourceType));
        List<SecurityResourceRole> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public SecurityResourceRole getResourceRoleById(String id) {
        if (id == null) {
            throw new NullPointerException("Id is required.");
        }
        
        // Returns null when no role has this id; ghosted roles are returned too.
        return (SecurityResourceRole)getSession().get(SecurityResourceRole.class, id);
    }
    
    @Override
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, String name) {
        // Delegates to the resource-type lookup with excludeGhosted false, so ghosted roles are
        // included.
        return getResourceRoleByName(resourceType, name, false);
    }
    
    @Override
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, String name, boolean excludeGhosted) {
        if (resourceType == null) {
            throw new NullPointerException("Resource type is required.");
        }
        
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("resourceType", resourceType));
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        // The lookup is scoped to one resource type; the first matching row is returned, or null.
        criteria.setMaxResults(1);
        
        return (SecurityResourceRole) criteria.uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated 
    public SecurityResourceRole getResourceRoleByName(String name) {
        // This name-only form defaults to excluding ghosted roles, the opposite of
        // getResourceRoleByName(resourceType, name).
        return getResourceRoleByName(name, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated 
    public SecurityResourceRole getResourceRoleByName(String name, boolean excludeGhosted) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        // Searches across every resource type, so when a name is used in several types, only the
        // first row found is returned.
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.add(Restrictions.eq("name", name));
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        criteria.setMaxResults(1);
        
        return (SecurityResourceRole) criteria.uniqueResult();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team) {
        // Passes false, so the ghosted filter is not applied.
        return getResourceRolesForTeam(team, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team, boolean excludeGhosted) {
        if (team == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        
        List<SecurityResourceRole> result = null;
        
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        // Lists resource roles through the team's ResourceForTeam rows instead of querying
        // SecurityResourceRole directly.
        criteria.setProjection(Projections.property("resourceRole"));
        criteria.add(Restrictions.eq("teamSpace", team));
        if (excludeGhosted) {
            // The ghostedDate restriction applies to ResourceForTeam, the root entity of this
            // criteria.
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        
        result = criteria.list();   
        Collections.sort(result, new NamedComparator());
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean resourceRoleExists(String name) {
        // Defaults to excluding ghosted roles, and createResourceRole relies on this default for
        // its duplicate check.
        return resourceRoleExists(name, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean resourceRoleExists(String name, boolean excludeGhosted) {
        boolean result = false;
        
        // Uses the name-only lookup, so existence is checked across all resource types.
        SecurityResourceRole resourceRole = getResourceRoleByName(name, excludeGhosted);

        if (resourceRole != null) {
            result = true;
        }
        
        return result;
    }
}
