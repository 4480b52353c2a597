/*
 * Queries and soft-deletes plugin entities of the type that a subclass returns from
 * getPluginClass, through the inherited Hibernate session. A row counts as live while its
 * ghostedDate is 0, so nearly every query filters on that value, and deletePlugin ghosts a plugin
 * by stamping the current time rather than removing the row. Version lookups either match an exact
 * pluginVersion or take the highest one. Deleting an automation plugin also ghosts each of its
 * resource roles that no longer has a live plugin.
 */
package com.torrotix.ds.plugin;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public abstract class PluginFactory<T extends Plugin> extends DatabaseFactory {

    // Abstract functions

    public abstract Class<T> getPluginClass();

    public abstract T createPlugin(String id, Long pluginVersion);

    // Super class functions

    public T getPlugin(String id, Long version) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("pluginId", id));
        // The long literal 0l matters: the restriction is compared against the property's type,
        // and 0 means the plugin has not been ghosted.
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.add(Restrictions.eq("pluginVersion", version));

        // Hibernate's uniqueResult returns null when nothing matches and throws when more than one
        // row matches, so id plus version is expected to pick out at most one live plugin.
        T result = (T) criteria.uniqueResult();

        // When nothing matches and the id contains ".air.", every non-overlapping occurrence is
        // replaced and the lookup runs again through this same method with the rewritten id.
        if (result == null && id.indexOf(".air.") > -1) {
            String oldId = id.replace(".air.", ".anthill3.");
            result = getPlugin(oldId, version);
        }

        return result;
    }

    public T getPluginVersionForName(String name, Long version) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.add(Restrictions.eq("pluginVersion", version));

        return (T) criteria.uniqueResult();
    }

    public T getLatestPluginVersion(String id) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.add(Restrictions.eq("pluginId", id));
        // Sorting by descending version and capping the results at one row returns the highest
        // live version, or null when the id has no live rows.
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);

        return (T) criteria.uniqueResult();
    }

    public T getPluginForId(UUID id) {
        return (T) getEntityForId(getPluginClass(), id,
                getPluginClass().getSimpleName());
    }

    public T getPluginForName(String name) {
        return (T) getUnghostedEntityForName(getPluginClass(), name);
    }

    public List<T> getAllPluginsForName(String name) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.add(Restrictions.eq("name", name));
        return criteria.list();
    }

    public List<T> getAllPlugins() {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        // The ignoreCase call makes the alphabetical order case-insensitive, so names starting "a"
        // and "B" sort as a, B rather than B, a.
        criteria.addOrder(Order.asc("name").ignoreCase());
        return criteria.list();
    }

    public List<T> getPluginsLikeName(String name) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        // The caller's string is used as the LIKE pattern unchanged, so wildcards such as % must
        // be included by the caller; the match ignores case.
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.addOrder(Order.asc("name").ignoreCase());
        return criteria.list();
    }

    public List<T> getLatestPlugins() {
        // The correlated subquery keeps, for each pluginId, only the row whose version equals the
        // highest live version. For example, versions 1, 2 and a ghosted 3 return version 2. The
        // simple class name is used as the HQL entity name.
        Query query = getSession().createQuery(
                "select p from " + getPluginClass().getSimpleName()
                        + " p " + "where p.ghostedDate = 0 and "
                        + "p.pluginVersion = "
                        + "(select max(p2.pluginVersion) " + "from "
                        + getPluginClass().getSimpleName() + " p2 "
                        + "where p2.pluginId = p.pluginId and "
                        + "p2.ghostedDate = 0) " + "order by p.name");
        return query.list();
    }

    public List<T> getLatestPluginsLikeName(String name) {
        Query query = getSession().createQuery(
                "select p from " + getPluginClass().getSimpleName()
                        + " p " + "where p.ghostedDate = 0 and "
                        + "p.pluginVersion = "
                        + "(select max(p2.pluginVersion) " + "from "
                        + getPluginClass().getSimpleName() + " p2 "
                        + "where p2.pluginId = p.pluginId and "
                        + "p2.ghostedDate = 0) "
                        + "and p.name like :name " + "order by p.name");
        // The pattern is bound as a named parameter rather than joined into the HQL text.
        query.setParameter("name", name);
        return query.list();
    }

    public T getLatestPluginForName(String name) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.add(Restrictions.eq("name", name));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        return (T) criteria.uniqueResult();
    }

    public T getLatestPluginForId(UUID id) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        // This filters on the entity's own id, so the descending order and one-row limit only
        // choose among rows that share that id.
        criteria.add(Restrictions.eq("id", id));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        return (T) criteria.uniqueResult();
    }

    public void deletePlugin(T plugin) {
        // The permission check runs before any field is changed.
        SecuritySchemaHelper.getInstance().assertAction(
                "Manage Plugins");

        // A single timestamp is computed and passed down, so the plugin and any roles ghosted with
        // it carry the same ghostedDate.
        long ghostedDate = System.currentTimeMillis();
        plugin.setGhostedDate(ghostedDate);

        if (plugin instanceof AutomationPlugin) {
            AutomationPlugin automationPlugin = (AutomationPlugin) plugin;
            deleteResourceRoles(automationPlugin, ghostedDate);
        }
    }

    private void deleteResourceRoles(AutomationPlugin automationPlugin,
            long ghostedDate) {
        // Need to do the following:
        //
        // 1) Get all resource roles for automation automationPlugin
        // 2) For each resource role:
        //    a) Iterate through all the plugins
        //    b) If you find an unghosted plugin, do not ghost the resource role
        // 3) If no unghosted plugins were found, ghost the resource roles

        List<ResourceRole> resourceRoles = automationPlugin.getResourceRoles();
        for (ResourceRole resourceRole : resourceRoles) {
            boolean canDelete = true;

            List<AutomationPlugin> plugins = resourceRole.getPlugins();
            for (Plugin pluginForResourceRole : plugins) {
                // The plugin being deleted already has a non-zero ghostedDate, so if this list
                // holds that same object it does not keep the role alive. For example, a role
                // shared with another live plugin stays unghosted.
                if (pluginForResourceRole.getGhostedDate() == 0l) {
                    canDelete = false;
                    break;
                }
            }
            if (canDelete) {
                resourceRole.setGhostedDate(ghostedDate);
            }
        }
    }
}
