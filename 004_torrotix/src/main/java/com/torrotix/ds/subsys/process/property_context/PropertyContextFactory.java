package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/***
 * The DB Factory for property contexts
 */
public class PropertyContextFactory
    extends DatabaseFactory {

    @Deprecated
    public static PropertyContextFactory getInstance() {
        // Delegates to the factory held by FactoryLookup.
        return FactoryLookup.getPropertyContextFactory();
    }

    /***
     * Creates an empty property context
     * @return an EMPTY property context
     */
    public PropertyContext createPropertyContext() {
        // The new context is saved in the current session right away, and its mapping indexes
        // start at 0.
        PropertyContext result = PropertyContext.create();
        getSession().save(result);
        return result;
    }

    /***
     * Creates a property context with provided properties.
     * @param properties list of properties
     * @param securePropertyNames names of the properties to store as secure
     * @return a created property context
     */
    public PropertyContext createPropertyContext(Map<String, String> properties,
                                                 List<String> securePropertyNames) {
        PropertyContext context = PropertyContext.create();

        // Properties are fully qualified names
        PropSheet propSheet = context.getPropSheet();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // Secure status is decided by key name. The list lookup is linear in the number of
            // secure names.
            if (securePropertyNames.contains(property.getKey())) {
                propSheet.setSecurePropValue(property.getKey(), property.getValue());
            }
            else {
                propSheet.setPropValue(property.getKey(), property.getValue());
            }
        }

        getSession().save(context);
        return context;
    }

    /**
     * Fetches the property context with the specified id
     * @param propertyContextId id of property context to get
     * @return a matching property context
     */
    public PropertyContext getPropertyContext(UUID propertyContextId) {
        return (PropertyContext) getEntityForId(PropertyContext.class, propertyContextId, PropertyContext.class.getSimpleName());
    }

    public boolean isPropertyContextPropertySheet(UUID propSheetId) {
        Criteria criteria = getSession().createCriteria(PropertyContext.class);
        criteria.createAlias("propSheet", "PropSheet");
        criteria.add(Restrictions.eq("PropSheet.id", propSheetId));

        // uniqueResult throws if more than one context owns the sheet, so each prop sheet is
        // expected to belong to at most one context.
        PropertyContext context = (PropertyContext) criteria.uniqueResult();

        return context != null;
    }

    /**
     * Queries for prop sheet mappings ordered by their "order" value
     * @param id - id of the property context entity
     * @param prefix property path prefix
     * @return mappings in ascending order
     */
    public List<PropertyContextGroupMapping> getMappingsForPropertyContext(UUID id,
                                                                           String prefix) {
        // Only mappings with exactly this prefix are returned, in ascending order, the same order
        // the entity's own mappings use.
        Criteria query = generateCriteria(PropertyContextGroupMapping.class);
        query.add(Restrictions.eq("propertyContext.id", id));
        query.addOrder(Order.asc("order"));
        query.add(Restrictions.eq("prefix", prefix));
        //noinspection unchecked
        return query.list();
    }


}
