/*
 * Stores and looks up security resource types through the Hibernate session supplied by
 * HibernateBaseFactory. Creating or deleting a type first requires that the current user can
 * manage security. Deleting a type also deletes the actions that point to it. Reads are built as
 * Criteria queries, and every list result is sorted again with NamedComparator before it is
 * returned.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;

import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateResourceTypeFactory extends HibernateBaseFactory implements ResourceTypeFactory {

    public SecurityResourceType createResourceType(String name) throws AirSecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        // The existence check ignores case, so an existing "Build" type blocks creating "build",
        // even though getResourceTypeByName matches case-sensitively.
        if (resourceTypeExists(name)) {
            throw new AirSecurityException("Resource Type '%s' already exists", name);
        }

        SecurityResourceType type = new SecurityResourceType(name);

        // The type is saved in the current session and returned as that managed instance.
        getSession().save(type);

        return type;
    }

    public void deleteResourceType(SecurityResourceType resourceType) 
    throws AirSecurityException {

        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        if (resourceType == null) {
            throw new NullPointerException("ResourceType was null");
        }

        // delete actions
        Criteria deleteActionsCriteria = getSession().createCriteria(Action.class);
        // Each Action whose resourceType is this type is loaded and deleted one at a time before
        // the type itself is deleted.
        deleteActionsCriteria.add(Restrictions.eq("resourceType", resourceType));
        List<Action> deleteActionsList = deleteActionsCriteria.list();
        for (Action action : deleteActionsList) {
            getSession().delete(action);
        }

        // delete the resourcetype
        getSession().delete(resourceType);
    }


    @SuppressWarnings("unchecked")
    public List<SecurityResourceType> getAllResourceTypes() {
        Criteria criteria = getSession().createCriteria(SecurityResourceType.class);

        // DISTINCT_ROOT_ENTITY merges repeated rows for the same type into one entry in the list.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));
        List<SecurityResourceType> result = criteria.list();
        // The database order by name is replaced by NamedComparator's order, so that comparator
        // decides the final order.
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    @SuppressWarnings("unchecked")
    public List<SecurityResourceType> getAllResourceTypesForTeam(TeamSpace teamSpace) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }

        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);

        // The alias joins each mapping to its resource so the projection below can reach the
        // resource's type.
        criteria.createAlias("resource", "resource");
        // The distinct projection makes the query return resource types rather than
        // ResourceForTeam rows, and each type appears once even when the team has many resources
        // of that type.
        criteria.setProjection(Projections.distinct(Projections.property("resource.type")));

        criteria.add(Restrictions.eq("teamSpace", teamSpace));

        List<SecurityResourceType> results = (List<SecurityResourceType>) criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }

    public SecurityResourceType getResourceTypeById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }

        // Looks the type up by primary key, and returns null when no row has that id.
        return (SecurityResourceType)getSession().get(SecurityResourceType.class, id);
    }

    public SecurityResourceType getResourceTypeByName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
        criteria.add(Restrictions.eq("name", name));
        // Limiting the query to one row keeps uniqueResult from failing if more than one row has
        // the same name; a missing name gives null.
        criteria.setMaxResults(1);

        return (SecurityResourceType)criteria.uniqueResult();
    }

    public boolean resourceTypeExists(String name) {
        Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        criteria.setMaxResults(1);

        // A null name reaches the query unchecked, unlike the other lookups in this class.
        return (criteria.uniqueResult() != null);
    }

    @SuppressWarnings("unchecked")
    public List<ResourceForTeam> getAllResourceTeamMappingsForType(
            SecurityResourceType type) {
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        // Joins each mapping to its resource so the filter can compare the resource's type, and
        // the mappings themselves are returned without sorting.
        criteria.createAlias("resource", "resource");

        criteria.add(Restrictions.eq("resource.type", type));

        return criteria.list();
    }
}
