/*
 * Builds and runs Hibernate table queries for one filter class on top of WebextTableFilter.
 * createCriteria turns the "tags" and "requiredActions" request filters into correlated
 * subqueries, removing each filter once it has been translated. When an owner is set, it also
 * narrows rows to the members of that owner entity's collection. getResult adds a ghostedDate = 0
 * filter and a default name ordering when the mapped class has those properties, then hands off to
 * the base class.
 */
package com.torrotix.ds.web.util;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.hibernate.HibernateResourceFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.metadata.ClassMetadata;

public class DeployTableFilter<T> extends WebextTableFilter<T> {
    
    private static final Logger log = Logger.getLogger( DeployTableFilter.class ); 
    
    /**
     * Owning entity and the name of its collection property. Both stay null unless the
     * five-argument constructor is used, and createCriteria applies the owner restriction only
     * when owner is set.
     */
    private AbstractEntity<?> owner = null;
    private String ownerListParam = null;
    
    private final DeployRuntimeFactory deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();

    
    
    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        super(uriInfo, request, clazz);
    }
    
    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request,
                             Class<?> clazz, AbstractEntity<?> owner, String listName) {
        this(uriInfo, request, clazz);
        this.owner = owner;
        this.ownerListParam = listName;
    }
    
    @Override
    public Criteria createCriteria() {
         // The security resource factory must be a HibernateResourceFactory or this cast fails; it
         // is used only below, for the requiredActions subqueries.
         HibernateResourceFactory hibernateFactory =
                (HibernateResourceFactory) SecurityConfiguration.getResourceFactory();
        
        // parentEntity must be added as subcriteria to avoid collision with other joins on the entity 
        Criteria result = deployRuntimeFactory.generateCriteria(getFilterClass(),"parentEntity");
        
        // Each tag value adds its own EXISTS subquery, so a row must match every listed tag. With
        // tags a and b and EQUALS, a row needs one tag named a and another named b; with LIKE, any
        // tag whose name contains the value matches, ignoring case.
        QueryFilter.Filter tagFilter = getFilter("tags");
        if (tagFilter != null) {
            for (Object rawTagName : tagFilter.getValues()) {
                String tagName = (String) rawTagName;

                // childEntity must be added as subcriteria to avoid collision with other joins on the entity 
                DetachedCriteria tagCriteria = DetachedCriteria.forClass(getFilterClass(),"childEntity"); 
                tagCriteria.setProjection(Projections.property("id"));
                // Correlates the subquery to the outer row by id, which is why the outer and inner
                // queries carry the distinct aliases parentEntity and childEntity.
                tagCriteria.add(Restrictions.eqProperty("childEntity.id","parentEntity.id"));      
 
                if (tagFilter.getFilterType() == QueryFilter.FilterType.EQUALS) {
                    tagCriteria.createCriteria("tags").add(Restrictions.eq("name", tagName));
                }
                else if (tagFilter.getFilterType() == QueryFilter.FilterType.LIKE) {
                    tagCriteria.createCriteria("tags").add(Restrictions.ilike("name", "%" + tagName + "%"));
                }
                else {
                    throw new TranslatableException("Filter type '%s' for tag '%s' is not handled by DeployTableFilter. Only '%s' or '%s' are acceptable filter types for component tags.",
                        tagFilter.getFilterType().toString(), tagName, QueryFilter.FilterType.EQUALS.toString(), QueryFilter.FilterType.LIKE.toString() );
                }
                
                // only keep entities that have a matching tag
                result.add(Subqueries.exists(tagCriteria));
            }
            // Removes the tag filter once it is expressed as subqueries, so a later
            // getFilter("tags") on this instance finds nothing.
            this.removeFilter("tags");
        }

        // find the items by required action
        QueryFilter.Filter actionsFilter = getFilter("requiredActions");
        if (actionsFilter != null) {
            // Each action name adds an IN restriction on resourceId, so rows are limited to
            // resources on which the current user holds every listed action. An action name
            // unknown for the filter class throws IllegalArgumentException.
            for (Object actionNameObject: actionsFilter.getValues()) {
                String actionName = (String) actionNameObject;
                
                Action action = SecuritySchemaHelper.getInstance().getActionForSecuredClass((Class) getFilterClass(),
                    actionName);
    
                SecurityUser user = UserLookup.getUser();
                if (action == null)
                {
                    throw new IllegalArgumentException("Action " + actionName + " could not be "
                            + "found for type " + getFilterClass() + ".");
                }
                
                DetachedCriteria subcriteria = hibernateFactory.getCriteriaForResourcesUserHasActionTo(
                    user, action, action.getResourceType());
                
                // restrict to resources the user has the action on
                result.add(Subqueries.propertyIn("resourceId", subcriteria));
            }
            
            this.removeFilter("requiredActions");
        }
        
        // support filtering objects based on a list in another object
        if (owner != null) {
            // Selects the ids of the items in the owner's collection named by ownerListParam. For
            // an owner with id 7 and list "components", only rows whose id is one of owner 7's
            // component ids are kept.
            DetachedCriteria dc = DetachedCriteria.forClass( owner.getClass() );
            dc.add( Restrictions.idEq( owner.getId() ) );
            dc.createAlias( ownerListParam, "joinListItem");
            dc.setProjection( Projections.property("joinListItem.id") );
            result.add( Subqueries.propertyIn("id", dc) );
        }
        
        return result;
    }
    
    /**
     * Overriding here to always add a filter on ghostedDate = 0 in order to ignore ghosted results
     */
    @Override
    public QueryResult<T> getResult(Criteria criteria) {
        // Reads the Hibernate mapping of the filter class so the ghostedDate filter and the name
        // ordering are added only when the class has those properties.
        SessionFactory factory = WebConfiguration.getInstance().getSessionLookup().getSession().getSessionFactory();
        ClassMetadata classMetadata = factory.getClassMetadata(getFilterClass());
        
        Set<String> propertyNames = new HashSet<String>();
        Collections.addAll(propertyNames, classMetadata.getPropertyNames());
        
        if (propertyNames.contains("ghostedDate"))
        {
            this.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        }
        
        // set default order to name for things that have it
        if (getOrderField() == null && propertyNames.contains("name")) {
            setOrderField("name");
        }
        
        return super.getResult(criteria);
    }
    
}
