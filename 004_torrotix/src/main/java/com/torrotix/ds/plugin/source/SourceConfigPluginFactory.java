/*
 * Data access for source config plugins on top of the generic plugin factory. It names the entity
 * class, creates and saves new plugin rows in the current Hibernate session, and lists the names
 * of components that reference a plugin.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class SourceConfigPluginFactory extends PluginFactory<SourceConfigPlugin> {

    /**
     * Marked deprecated; it only delegates to FactoryLookup, which is where the other classes here
     * get the factory.
     */
    @Deprecated
    public static SourceConfigPluginFactory getInstance() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
    
    @Override
    public Class<SourceConfigPlugin> getPluginClass() {
        return SourceConfigPlugin.class;
    }

    @Override
    public SourceConfigPlugin createPlugin(String id, Long version) {
        SourceConfigPlugin result = new SourceConfigPlugin(id, version);
        
        // Saving in the current session makes the new entity persistent and cascades to its two
        // sheet definitions. The surrounding transaction decides when the rows are written.
        getSession().save(result);
        
        return result;
    }

    /**
     * Selects components whose sourceConfigPluginName equals the plugin's name and whose
     * ghostedDate is 0. The name projection makes the query return plain strings instead of
     * Component entities.
     */
    public List<String> getAllComponentNamesForSourceConfig(SourceConfigPlugin plugin) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("sourceConfigPluginName", plugin.getName()));
        criteria.setProjection(Projections.property("name"));
        return criteria.list();
    }

}
