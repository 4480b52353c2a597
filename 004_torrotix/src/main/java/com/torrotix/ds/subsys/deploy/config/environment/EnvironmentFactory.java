/*
 * Creates, copies, looks up, soft-deletes and purges deployment environments. All of this goes
 * through the Hibernate session inherited from DatabaseFactory, reached via one singleton built
 * when the class loads. Creation checks for a name clash and saves the Environment. It then either
 * copies another environment's properties, base resources and approval graph, or builds a new base
 * resource tree with team grants. Queries that take many ids split them into batches of 500, and a
 * resource belongs to an environment when its path is a base resource's path or lies beneath it.
 * Per-component property sheets live at a path built from application, environment and component
 * ids; missing sheets are created under the admin user, and purging runs under the system user,
 * each time swapping the user held by UserLookup and then restoring the caller's.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class EnvironmentFactory extends DatabaseFactory {
    /**
     * Single shared instance, created when the class loads; the private constructor below stops
     * other code from making more, so every caller goes through getInstance.
     */
    private static EnvironmentFactory instance = new EnvironmentFactory();
    private static final Logger log = Logger.getLogger(EnvironmentFactory.class);
    
    public static EnvironmentFactory getInstance() {
        return instance;
    }
    
    private EnvironmentFactory() {
    }
    
    /**
     * Creates an environment.
     * @param name The name of the environment to be created.
     * @param application The application which the environment is created under.
     * @param resource The security resource associated with created environment.
     * @return A newly created environment.
     */
    public Environment createEnvironment(String name, Application application, SecurityResource resource) {
        // The permission check runs first, before the name lookup and the save, so a denied call
        // neither reads nor writes environments.
        application.assertAction("Manage Environments");
        Environment result = null;
        // Name uniqueness is checked through the application's own lookup, so the same name may
        // still exist under a different application.
        Environment existingEnvironment = application.getEnvironment(name);
        
        if (existingEnvironment != null) {
            throw new TranslatableException("Environment with name %s already exists on this application", new Object[]{name});
        }
        else {
            result = new Environment(name, application, resource);
            // Makes the new entity persistent in the current session; the caller receives that
            // managed instance.
            getSession().save(result);
        }
        
        return result;
    }
    
    /**
     * Template variant: it makes no Manage Environments check itself and detects name clashes with
     * environmentExists, which ignores ghosted environments. It then builds the base resource tree
     * as the plain variant does.
     */
    public Environment createEnvironment(String name, Application application,
            ResourceTemplate template, Resource baseResource, SecurityResource secResource, EnvironmentTemplate envTemplate) {
        Environment result = createEnvironmentFromTemplate(name, application, envTemplate, secResource);
        setupBaseResourcesOnCreate(name, result, template, baseResource, secResource);
        return result;
    }
    
    
    /**
     * Creates the environment through the permission-checked overload, then gives it a new base
     * resource, named after the environment, under baseResource.
     */
    public Environment createEnvironment(String name, Application application, ResourceTemplate template,
            Resource baseResource, SecurityResource secResource) {
        Environment result = createEnvironment(name, application, secResource);
        setupBaseResourcesOnCreate(name, result, template, baseResource, secResource);
        return result;
    }
    
    /**
     * Clones an existing environment into a new one under the same application. After the new row
     * is saved, it carries over environment properties, base resources, per-component properties
     * and the approval graph's root activity, in that order.
     */
    public Environment createEnvironment(String name, Environment environment, SecurityResource resource) {
        Application application = environment.getApplication();
        application.assertAction("Manage Environments");
        
        Environment result = null;
        Environment existingEnvironment = application.getEnvironment(name);
        if (existingEnvironment != null) {
            throw new TranslatableException("Environment with name %s already exists on this application", new Object[]{name});
        }
        else {
            result = new Environment(name, application, resource);
            // Saved before anything is copied; the per-component sheets below are found by paths
            // that include the new environment's id, and the approval process is created for this
            // saved entity.
            getSession().save(result);
            
            // copy properties
            PropSheet copyPropSheet = environment.getPropSheet();
            PropSheet destPropSheet = result.getPropSheet();
            for (PropValue propValue : copyPropSheet.getPropValueList()) {
                // Each value is rebuilt through the PropValue copy constructor, so the destination
                // sheet gets its own value objects instead of the source's.
                PropValue newPropValue = new PropValue(propValue);
                destPropSheet.addPropValue(newPropValue);
            }
            
            // copy base resources
            for (Resource baseResource : environment.getBaseResources()) {
                // Base resources are shared, not cloned: both environments now refer to the same
                // resource trees.
                result.addBaseResource(baseResource);
            }
            
            // copy component properties
            for (Component component : application.getComponentList()) {
                PropSheet propSheet = environment.getPropertiesForComponent(component);
                PropSheet newPropSheet = result.getPropertiesForComponent(component);
                // The new environment's sheet for the component receives the source sheet's whole
                // property map in a single setPropValues call. The loop covers every component of
                // the application.
                newPropSheet.setPropValues(propSheet.getPropMap());
            }
            
            // copy approval process
            ApprovalProcess copyApprovalProcess = environment.getApprovalProcess();
            // Nothing is created when the source has no approval process or its process has no
            // activity graph; the copy then has no approval process from this method.
            if (copyApprovalProcess != null) {
                // The cast assumes the approval graph is a VersionedActivityGraph; any other graph
                // type raises ClassCastException here.
                VersionedActivityGraph copyApprovalGraph = (VersionedActivityGraph) copyApprovalProcess.getActivityGraph();
                if (copyApprovalGraph != null) {
                    Activity copyRootActivity = copyApprovalGraph.getRootActivity();
                    ApprovalProcess approvalProcess = ApprovalProcessFactory.getInstance().createApprovalProcess(result);
                    // The new process's graph is given the source's root Activity object itself,
                    // so both graphs start from the same instance.
                    approvalProcess.getActivityGraph().setRootActivity(copyRootActivity);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Creates an {@link Environment} from an {@link EnvironmentTemplate}.
     * @param envName The desired name for the environment.
     * @param application The application the environment will live in.
     * @param template The template used in creating the environment.
     * @param secRes The security resource for the environment (used for access control).
     * @return The created environment.
     */
    public Environment createEnvironmentFromTemplate(String envName, Application application, EnvironmentTemplate template,
            SecurityResource secRes) {
        // Check for a name conflict.
        if (environmentExists(envName, application)) {
            throw new TranslatableException("Environment with name %s already exists", new Object[]{envName});
        }
        log.debug("Creating environment " + envName);
        // The four-argument constructor takes the template; no base resources are set here, and
        // the six-argument createEnvironment adds them afterwards.
        Environment result = new Environment(envName, application, template, secRes);
        getSession().save(result);
        return result;
    }
    
    public Environment getEnvironmentForId(UUID id) {
        // Loads by primary key through the DatabaseFactory helper.
        return (Environment) getEntityForId(Environment.class, id, "environment");
    }
    
    public List<Environment> getAllEnvironments() {
        // No filters: inactive and ghosted environments are included, unlike
        // getEnvironmentsForApplication.
        Criteria criteria = getSession().createCriteria(Environment.class);
        return (List<Environment>) criteria.list();
    }
    
    /**
     * @param application The application whose environments should be returned.
     * @return The environments beneath the given application.
     */
    public List<Environment> getEnvironmentsForApplication(Application application) {
        Criteria criteria = generateCriteria(Environment.class);
        
        criteria.add(Restrictions.eq("application", application));
        
        // A ghostedDate of 0 marks a live environment. deleteEnvironment sets it to the deletion
        // time in milliseconds, which drops the environment from this list.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        // Ascending by the stored order property, so callers get the environments in their
        // configured sequence.
        criteria.addOrder(Order.asc("order"));
        
        return (List<Environment>) criteria.list();
    }
    
    /**
     * @return the live environments made from the template that follow its latest version
     */
    public List<Environment> getEnvironmentsForLatestTemplate(EnvironmentTemplate envTemplate) {
        // The generic retriever is given the entity class and this factory, and looks entities up
        // by the template's id alone.
        return new VCTemplateEntityRetriever<EnvironmentTemplate, Environment>(Environment.class, this)
                .getEntitiesForLatestTemplate(envTemplate.getId());
    }

    /**
     * Soft delete: the environment is made inactive and ghosted. The row stays until the ghosted
     * environment cleanup purges it once no request refers to it.
     */
    public void deleteEnvironment(Environment environment) {
        environment.assertAction("Delete");
        // The row is kept. A non-zero ghostedDate is what the queries here test: equality with 0
        // keeps an environment out of getEnvironmentsForApplication, and a value above 0 makes it
        // eligible for the purge query.
        environment.setActive(false);
        environment.setGhostedDate(new Date().getTime());
    }

    /**
     * Environments ghosted at or before the date that no process request refers to, newest
     * ghosting first, at most batchSize of them.
     */
    @SuppressWarnings("unchecked")
    public List<Environment> getEnvsGhostedBeforeDateWithNoHistory(int batchSize, Date date) {
        // Application and component requests are checked with separate not-exists clauses, so a
        // reference from either kind keeps the environment out. The ghostedDate > 0 test excludes
        // live environments, and the <= makes an environment ghosted at exactly the given
        // millisecond eligible.
        Query query = getSession().createQuery("select e from Environment e"
                + " where e.ghostedDate > 0 and e.ghostedDate <= :date"
                + " and not exists (select r.id from ApplicationProcessRequest r where r.environment = e)"
                + " and not exists (select r.id from ComponentProcessRequest r where r.environment = e)"
                + " order by e.ghostedDate desc");
        // Bound as epoch milliseconds to match ghostedDate, which deleteEnvironment stores as
        // Date.getTime().
        query.setLong("date", date.getTime());
        // Caps the result at batchSize rows. Purged environments no longer match, so running the
        // query again after purging yields the next batch.
        query.setMaxResults(batchSize);
        return query.list();
    }

    /**
     * Removes a ghosted environment with no process requests from the database. Its base
     * resources are only unlinked, never deleted with it.
     */
    public void purgeGhostedEnvironmentWithNoHistory(Environment environment) {
        // History is checked again here rather than relying on the selection query. Asking for at
        // most one request id bound to this environment is enough to tell whether any exists.
        Criteria history = getSession().createCriteria(ProcessRequestBase.class);
        history.add(Restrictions.eq("environment", environment));
        history.setProjection(Projections.id());
        history.setMaxResults(1);
        // Refuses live environments and ghosted ones that gained a request after being selected,
        // throwing before anything is changed.
        if (!environment.isDeleted() || history.uniqueResult() != null) {
            throw new IllegalStateException("Cannot purge environment that is not ghosted or has history");
        }
        SecurityUser user = UserLookup.getUser();
        // The unlink and delete run as the system user whoever triggered the purge; the finally
        // block puts the caller's user back even if the delete throws.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // Iterates over a copy, because removeBaseResource may change the collection that
            // getBaseResources returns while the loop is still reading it.
            for (Resource resource : new ArrayList<Resource>(environment.getBaseResources())) {
                environment.removeBaseResource(resource);
            }
            getSession().delete(environment);
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    public List<Environment> getEnvironmentsWithResourceRecursively(Resource resource) {
        // Where base equals resource or base is an ancestor of resource.
        List<UUID> baseResourceIds = new ArrayList<UUID>();
        // The resource itself is included along with all its ancestors, so an environment matches
        // when its base is the resource or any node above it. For a resource at /a/b/c, the ids of
        // c, b and a are searched.
        baseResourceIds.add(resource.getId());
        
        List<Resource> allAncestors = resource.getAllAncestors();
        for (Resource ancestor : allAncestors) {
            baseResourceIds.add(ancestor.getId());
        }
        
        return getEnvironmentsContainingBaseResources(baseResourceIds);
    }

    /**
     * Consumes the caller's list: the loop empties it, so callers must pass a list they own. An
     * environment is added once per matching row, so one environment can appear more than once in
     * the result.
     */
    public List<Environment> getEnvironmentsContainingBaseResources(List<UUID> baseResourceIds) {
        List<Environment> result = new ArrayList<Environment>();
        
        while (baseResourceIds.size() > 0) {
            // Takes up to 500 ids per query to keep each IN clause bounded; 1,200 ids run as 500,
            // 500 and 200.
            List<UUID> resourceIdSubList = new ArrayList<UUID>(baseResourceIds.subList(0,
                    Math.min(baseResourceIds.size(), 500)));
            // removeAll drops every occurrence of the batched ids, so duplicate ids, such as
            // shared ancestors, are queried once and each pass shrinks the list until the loop
            // ends.
            baseResourceIds.removeAll(resourceIdSubList);
            
            Criteria criteria = getSession().createCriteria(Environment.class);
            criteria.createAlias("baseResources", "baseResource");
            criteria.add(Restrictions.in("baseResource.id", resourceIdSubList));
            
            result.addAll((List<Environment>) criteria.list());
        }
        return result;
    }
    
    /**
     * Same ancestor expansion as getEnvironmentsWithResourceRecursively, over many resources at
     * once. Ids of shared ancestors are collected repeatedly but collapse when batched.
     */
    public List<Environment> getEnvironmentsWithResources(Collection<Resource> resourceList) {
        List<UUID> baseResourceIds = new ArrayList<UUID>();

        for (Resource resource : resourceList) {
            baseResourceIds.add(resource.getId());
            
            List<Resource> allAncestors = resource.getAllAncestors();
            for (Resource ancestor : allAncestors) {
                baseResourceIds.add(ancestor.getId());
            }
        }
        
        return getEnvironmentsContainingBaseResources(baseResourceIds);
    }
    
    public Map<Environment, List<Resource>> getEnvironmentBaseResourceMap() {
        Criteria criteria = getSession().createCriteria(Environment.class);
        // The join fetch loads each environment's base resources in the same query, so reading
        // getBaseResources below does not issue a query per environment. Repeated rows from the
        // join are the same session instance, so the map keeps one entry per environment.
        criteria.setFetchMode("baseResources", FetchMode.JOIN);
        
        Map<Environment, List<Resource>> result = new HashMap<Environment, List<Resource>>();
        for (Environment environment : (List<Environment>) criteria.list()) {
            result.put(environment, environment.getBaseResources());
        }
        
        return result;
    }
    
    /**
     * Returns the properties for a given component in an environment.
     * @param environment The environment for which the properties should be returned.
     * @param component The component whose properties should be returned.
     * @return The properties for the given component.
     */
    public PropSheet getEnvironmentPropertiesForComponent(Environment environment, Component component) {
        // A version of -1 selects the current sheet, as the three-argument overload documents.
        return getEnvironmentPropertiesForComponent(environment, component, -1);
    }
    
    public PropSheet getActiveEnvironmentPropertiesForComponent (Environment environment, Component component) {
        PropSheet result = null;
        List <EnvironmentPropertyInventoryEntry> propEntries =
            InventoryService.getInstance().getEnvironmentPropEntries(environment.getId().toString());

        // If several entries match the component, each one loads a sheet and the last wins. With
        // no match, null is returned rather than the current sheet.
        for (EnvironmentPropertyInventoryEntry propEntry : propEntries) {
            if (propEntry.getComponentUuid ().equals(component.getId())) {
                Integer version = propEntry.getPropVersion();
                // The version recorded in the inventory selects that exact sheet version instead
                // of the latest one.
                result = getEnvironmentPropertiesForComponent(environment, component, version.intValue());
            }
        }
        return result;
    }

    /** Returns current (ie most recent) resource inventory map for environment.
     * If there is no current resource inventory record for a
     * a given resource, it will not appear in the map.
     * 
     * @param environment
     * @return map of Resource to List of ResourceInventoryEntries
     */
    public Map<Resource, List<ResourceInventoryEntry>> getCurrentResourceInventoryMap(Environment environment) {
        // return inventory for all of an environment's components over all
        // base resources
        
        return getResourceInventoryForEnvironmentAndComponent(environment,
                environment.getApplication().getComponentList());
    }
    
    /**
     * Like getCurrentResourceInventoryMap, keyed by resource id.
     */
    public Map<UUID, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapById(Environment environment) {
        // Built on getCurrentResourceInventoryMap so the query logic stays in one place; only the
        // keys change, and the entry lists are the same objects.
        Map<UUID, List<ResourceInventoryEntry>> result = new HashMap<>();
        for (Map.Entry<Resource, List<ResourceInventoryEntry>> entry
                : getCurrentResourceInventoryMap(environment).entrySet()) {
            result.put(entry.getKey().getId(), entry.getValue());
        }
        return result;
    }

    public Map<Resource, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapForComponent
            (Environment environment, Component component) {
        List<Component> components = new ArrayList<Component>();
        // The single component is wrapped in a list to reuse the batched query.
        components.add(component);
        return getResourceInventoryForEnvironmentAndComponent(environment, components);
    }
    
    
    /**
     * Runs one HQL query per batch of up to 500 component ids and per base resource, and merges
     * all results by resource. For example, 3 base resources and 700 components give 2 × 3 = 6
     * queries.
     */
    private Map<Resource, List<ResourceInventoryEntry>> getResourceInventoryForEnvironmentAndComponent(Environment environment,
            List<Component> components) {
        Map<Resource, List<ResourceInventoryEntry>> result = new HashMap<>();
        
        List<String> componentIds = new ArrayList<>();
        for (Component component : components) {
            componentIds.add(component.getId().toString());
        }
        
        while (componentIds.size() > 0) {
            List<String> componentIdsSubset = new ArrayList<>(componentIds.subList(0,
                    Math.min(componentIds.size(), 500)));
            componentIds.removeAll(componentIdsSubset);
            
            for (Resource baseResource : environment.getBaseResources()) {
                // A resource falls under a base when its path equals the base path or starts with
                // the base path plus '/'. So base /web matches /web and /web/app but not /website.
                // Only entries with ghostedDate 0 are returned.
                final String queryString =
                    "select rie, udr " +
                    "from ResourceInventoryEntry as rie, Resource as udr " +
                    "where udr.id = rie.resourceId " + 
                    "and rie.componentId in :componentIds " + 
                    "and (udr.path like :basePath or udr.path = :exactPath) " +
                    "and rie.ghostedDate = 0";
                Query query = getSession().createQuery(queryString);
                query.setString("basePath", baseResource.getPath() + "/%");
                query.setString("exactPath", baseResource.getPath());
                // The batch is bound as a list parameter, so it must not be empty; the while
                // condition above guarantees that.
                query.setParameterList("componentIds", componentIdsSubset);
                
                for (Object queryResult : query.list()) {
                    Object[] queryResultArray = (Object[]) queryResult;
                    
                    ResourceInventoryEntry inventoryEntry = (ResourceInventoryEntry) queryResultArray[0];
                    Resource resource = (Resource) queryResultArray[1];
                   
                    // Entries accumulate per resource across batches and base resources. A
                    // resource beneath two nested base resources has its entries added once for
                    // each of them.
                    List<ResourceInventoryEntry> entriesForResource = result.get(resource);
                    
                    if (entriesForResource == null) {
                        entriesForResource = new ArrayList<>();
                        result.put(resource, entriesForResource);
                    }
                    
                    entriesForResource.add(inventoryEntry);
                }
            }
        }
        
        return result;
    }

    /**
     * Resolves environment sheets for many (component name, version) pairs with few lookups.
     * Current versions (-1) are fetched together by path, exact versions one at a time, and any
     * key still without a sheet gets a newly created one.
     */
    public Map<ComponentVersionKey, PropSheet> getEnvironmentPropertiesForComponentsWithVersions (
            Environment environment, Map<String, Component> componentMap,  Set<ComponentVersionKey> componentVersionKeys) {
        
        Map <ComponentVersionKey, String> componentVersionKey2Path = new HashMap <> ();
        List <String> pathsToRestore = new ArrayList <> ();
        Map <ComponentVersionKey, PropSheet> versionedPropSheets = new HashMap <> ();
        for (ComponentVersionKey key : componentVersionKeys) {
            String componentName = key.getComponentName();
            int version = key.getVersion();
            
            // Precondition: every key's component name must be in componentMap. Otherwise
            // component is null and building its path throws NullPointerException.
            Component component = componentMap.get(componentName);
            
            String path = getEnvironmentPropSheetPath(environment, component);
            Handle handle = new Handle(path, version);
            // Version -1 means the current sheet, which is loaded by path. Any other version is
            // loaded by exact handle and kept under its own key.
            if (version == -1) {
                pathsToRestore.add(handle.getPath());
            } else {
                versionedPropSheets.put(key, PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle));
            }
            // The path is kept for every key so the second pass can find current sheets by path
            // and create missing ones at the right place.
            componentVersionKey2Path.put(key, handle.getPath());
        }
            
        Map <String, PropSheet> path2PropSheet = new HashMap <> ();
        // All current sheets come back from one call; each is indexed by its persisted path so it
        // can be matched back to its keys.
        List<PropSheet> propSheetsForPaths = PropSheetFactoryRegistry.getFactory().getPropSheetsForPaths(pathsToRestore, true);
        for (PropSheet propSheet : propSheetsForPaths) {
            String path = propSheet.getPersistenceData().getPath();
            path2PropSheet.put(path, propSheet);
        }
        
        Map <ComponentVersionKey, PropSheet> result = new HashMap <> ();
        for (ComponentVersionKey key : componentVersionKeys) {
            Component component = componentMap.get(key.getComponentName());
            
            String path = componentVersionKey2Path.get(key);
            // Two keys for the same component at version -1 share a path and so receive the same
            // PropSheet instance.
            PropSheet propSheet = key.getVersion() == -1 ? path2PropSheet.get(path) : versionedPropSheets.get(key);
            if (propSheet == null) {
                // No sheet was found, so one is created under the admin user from the component's
                // environment property definition, and the original user is put back. For a
                // missing exact version, the key gets this new sheet, not that version.
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getAdminUser());
                
                propSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(path, null,
                        component.getEnvironmentPropSheetDef(), null);
                    
                UserLookup.setUser(currentUser);
            }
            
            result.put(key, propSheet);
        }
                
        return result;
    }
    
    /**
     * 
     * @param environment The environment containing the desired properties.
     * @param component The component whose properties are desired.
     * @param version -1 means the current version; otherwise, the exact version.
     * @return The properties for the given component.
     */
    public PropSheet getEnvironmentPropertiesForComponent(Environment environment, Component component, int version) {
        PropSheet result = null;
        String path = getEnvironmentPropSheetPath(environment, component);
        // The handle pairs the path with the version; -1 asks for the current sheet.
        Handle handle = new Handle(path, version);
        result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        if (result == null) {
            // When no sheet exists at this path and version, one is created under the admin user
            // from the component's environment definition, and the caller's user is restored
            // afterwards.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getAdminUser());
            
            result = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(path, null,
                    component.getEnvironmentPropSheetDef(), null);
                
            UserLookup.setUser(currentUser);
        }
        
        return result;
    }
    
    public Map<Component, PersistentRecord> getPersistentRecordsPerComponent(Environment environment,
            List<Component> componentList) {
        // Maps each component's sheet path back to its component, so records found by path can be
        // attributed.
        Map<String, Component> componentPathMap = new HashMap<>();
        for (Component component : componentList) {
            String path = getEnvironmentPropSheetPath(environment, component);
            componentPathMap.put(path, component);
        }
        
        Map<Component, PersistentRecord> result = new HashMap<>();
        
        List<String> pathList = new ArrayList<String>(componentPathMap.keySet());
        // Batches of 500 paths. The subList views are used without copying, because pathList is
        // never modified, only re-pointed at the remaining tail.
        while (!pathList.isEmpty()) {
            int split = Math.min(pathList.size(), 500);
            List<String> subList = pathList.subList(0, split);
            pathList = pathList.subList(split, pathList.size());

            final String queryString = "select  p " + 
                    " from   PersistentRecord p " +
                    " where    p.path in :path ";
            Query query = getSession().createQuery(queryString);
            query.setParameterList("path", subList);
            // Components with no stored record at their path are absent from the result map.
            for (PersistentRecord pr : (List<PersistentRecord>) query.list()) {
                result.put(componentPathMap.get(pr.getPath()), pr);
            }
        }
        
        return result;
    }
    
    public Map<String, PropSheetDef> getEnvironmentPropSheetDefsForComponents(List<Component> components) {
        Map<String, String> componentName2Path = new HashMap<String, String>();
        for (Component c : components) {
            String componentName = c.getName();
            // The definition path is built from the component id alone, unlike the per-environment
            // sheet path. Two components with the same name keep only the last one's path.
            String path = "components/" + c.getId() + "/environmentPropSheetDef";
            componentName2Path.put(componentName, path);
        }
        
        List<String> paths = new ArrayList<String>(componentName2Path.values());
        // All definitions are fetched in one call and then matched back by persisted path; a
        // component with no stored definition maps to null.
        List<PropSheetDef> propSheetDefs = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefsForPaths(paths, true);
        
        Map<String, PropSheetDef> path2PropSheetDef = new HashMap<>();
        for (PropSheetDef psd : propSheetDefs) {
            String path = psd.getPersistenceData().getPath();
            path2PropSheetDef.put(path, psd);
        }
        
        Map<String, PropSheetDef> componentName2PropSheetDef = new HashMap<String, PropSheetDef>();
        for (String componentName : componentName2Path.keySet()) {
        	String path = componentName2Path.get(componentName);
        	PropSheetDef propSheetForComponentName =  path2PropSheetDef.get(path);
        	componentName2PropSheetDef.put(componentName, propSheetForComponentName);
        }
        return componentName2PropSheetDef;
    }

    private String getEnvironmentPropSheetPath(Environment environment, Component component) {
        Application application = environment.getApplication();
        // Example: application A1, environment E1 and component C1 give
        // applications/A1/environments/E1/properties/C1. The single lookup, the bulk lookups and
        // sheet creation all depend on this exact format.
        String path = "applications/" + application.getId() +
                "/environments/" + environment.getId() + "/properties/" + component.getId();
        return path;
    }

    public List<Environment> getEnvironmentsBySecurityResources(List<String> securityResourceIds) {
        List<Environment> result = new ArrayList<Environment>();
        
        // Null or empty input returns an empty list without querying. No ghosted filter is
        // applied, so deleted environments are returned too.
        if (securityResourceIds != null && !securityResourceIds.isEmpty()) {
            // The input is copied first, so unlike getEnvironmentsContainingBaseResources the
            // caller's list is left intact while batches are removed.
            List<String> resourceList = new ArrayList<String>(securityResourceIds);
    
            while (resourceList.size() > 0) {
                List<String> resourceSubList = new ArrayList<String>(resourceList.subList(0,
                        Math.min(resourceList.size(), 500)));
                resourceList.removeAll(resourceSubList);
    
                Criteria criteria = getSession().createCriteria(Environment.class);
                criteria.add(Restrictions.in("resourceId", resourceSubList));
    
                result.addAll((List<Environment>) criteria.list());
            }
        }
        
        return result;
    }
    
    /**
     * A resource serves the component when it is live, lies at or beneath one of the environment's
     * base resources, and has the component's role or carries one of its tags. The prefix match
     * uses ilike, while the exact base path match uses eq.
     */
    public List<Resource> getResourcesForComponent(Environment environment, Component component) {
        List<Resource> result = new ArrayList<Resource>();
        
        ResourceRole role = component.getResourceRole(); 
        // A private copy of the component's tags, so the subList views below never touch the
        // component's own collection.
        List<Tag> tags = new ArrayList<Tag>(component.getTags());
        
        
        for (Resource resource : environment.getBaseResources()) {
            // With no tags only the role matters, and the IN restriction is left out entirely
            // rather than given an empty list.
            if (tags.size() > 0) {
                // Each base resource is queried against the full tag list.
                List<Tag> remainingTags = tags;
                // Tags go in batches of 500 for each base resource. A resource that matches by
                // role is returned by every batch, so with more than 500 tags it can appear
                // several times.
                while (!remainingTags.isEmpty()) {
                    int split = Math.min(remainingTags.size(), 500);
                    List<Tag> subList = remainingTags.subList(0, split);
                    remainingTags = remainingTags.subList(split, remainingTags.size());
                    
                    Criteria criteria = generateCriteria(Resource.class);
                    criteria.add(Restrictions.eq("ghostedDate", 0L));
                    criteria.add(Restrictions.or(
                            Restrictions.ilike("path", resource.getPath() + "/%"),
                            Restrictions.eq("path", resource.getPath())));
                    criteria.add(Restrictions.or(
                            Restrictions.eq("role", role),
                            Restrictions.in("componentTag", subList)));
                    result.addAll((List<Resource>) criteria.list());
                }
            }
            else {
                Criteria criteria = generateCriteria(Resource.class);
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                criteria.add(Restrictions.or(
                        Restrictions.ilike("path", resource.getPath() + "/%"),
                        Restrictions.eq("path", resource.getPath())));
                criteria.add(Restrictions.eq("role", role));
                result.addAll((List<Resource>) criteria.list());
            }
        }
        
        return result;
    }
    
    /**
     * Checks to see if an environment exists.
     * @param name The environment name.
     * @param application The application being checked for a duplicate environment.
     * @return True if an environment exists by that name, false otherwise.
     */
    private boolean environmentExists(String name, Application application) {
        // Only live environments count, since getEnvironmentsForApplication filters out ghosted
        // ones; a deleted environment's name can therefore be reused through the template path.
        // The comparison is case-sensitive.
        boolean result = false;

        List<Environment> environments = getEnvironmentsForApplication(application);
        for (Environment environment : environments) {
            if (name.equals(environment.getName())) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
     * A component of an environment's application and a resource of the environment that serves
     * it.
     */
    public static class ComponentResourceMapping {
        /**
         * Holds ids rather than entities; both are fixed at construction.
         */
        private final UUID componentId;
        private final UUID resourceId;

        public ComponentResourceMapping(UUID componentId, UUID resourceId) {
            this.componentId = componentId;
            this.resourceId = resourceId;
        }

        public UUID getComponentId() {
            return componentId;
        }

        public UUID getResourceId() {
            return resourceId;
        }
    }

    /**
     * @return a mapping for each component and each resource of the environment serving it, as
     *         getResourcesPerComponent finds them
     */
    public List<ComponentResourceMapping> getEnvironmentComponentResourceMappings(Environment environment) {
        // Adds one mapping per (component, resource) pair; a component with no resources adds
        // nothing.
        List<ComponentResourceMapping> result = new ArrayList<>();
        for (Map.Entry<Component, List<Resource>> entry : getResourcesPerComponent(environment).entrySet()) {
            for (Resource resource : entry.getValue()) {
                result.add(new ComponentResourceMapping(entry.getKey().getId(), resource.getId()));
            }
        }
        return result;
    }

    public Map<Component, List<Resource>> getResourcesPerComponent(Environment environment) {
        Map<Component, List<Resource>> result = new HashMap<>();
        
        // A single query covers all base resources of the environment. A resource qualifies when
        // its path equals a base path or starts with that path plus '/', it is live, and its role
        // equals the component's resource role or its tag is among the component's tags.
        final String queryString =
           "select  c,  r " +
           " from     Component as c,    Resource as r,     Environment as e join e.baseResources as baseRes " +
           " where    (substring(r.path, 1, length(concat(baseRes.path || '/'))) = concat(baseRes.path, '/') or r.path = baseRes.path) " +
           "   and r.ghostedDate = 0 and (r.role = c.resourceRole or r.componentTag in (select t from c.tags t)) " +
           "   and e.id = :environmentId";
        Query query = getSession().createQuery(queryString);
        query.setParameter("environmentId", environment.getId());
        
        for (Object queryResult : query.list()) {
            Object[] queryResultArray = (Object[]) queryResult;
            Component component = (Component) queryResultArray[0];
            Resource res = (Resource) queryResultArray[1];

            // A resource beneath two nested base resources is returned once per base, so it can be
            // listed twice for the same component.
            List<Resource> resourceList = result.get(component);
            if (resourceList == null) {
                resourceList = new ArrayList<>();
                result.put(component, resourceList);
            }
            
            if (res != null) {
                result.get(component).add(res);
            }
        }
        
        return result;
    }

    /**
     * Gives the new environment its own base resource: a security resource is made for it and
     * granted to the environment's teams. The resource is then created under baseResource and
     * linked to the environment together with the template. Its default children are created and
     * it is synced.
     */
    private void setupBaseResourcesOnCreate(String name, Environment environment, ResourceTemplate template,
            Resource baseResource, SecurityResource secResource) {

        SecurityResource resourceSecResource = createResourceForSecuredWithoutTeams(Resource.class, name);
        List<TeamSpace> teams = secResource.getTeamSpaces();
        for (TeamSpace team : teams) {
            // The system team is skipped; every other team of the environment's security resource
            // gets the resource role on the new resource.
            if (!team.getId().equals(SecurityConfiguration.getInstance().getSystemTeamId())) {
                SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(null, resourceSecResource, team);
            }
        }

        // Setup the resource tree for this environment and add the base resource.
        Resource newResource = ResourceFactory.getInstance().createResource(name, baseResource, resourceSecResource);
        environment.addBaseResource(newResource);
        environment.setResourceTemplate(template);

        // Create the default children of the new base resource.
        newResource.createDefaultChildren();
        
        // Sync runs last, after the resource is linked and its default children exist.
        ResourceSyncService.getInstance().syncResource(newResource);
    }

    /**
     * Groups live inventory entries beneath the environment's base resources by component, then by
     * resource. An entry goes under the component whose id it names, and under any component whose
     * tags include the resource's tag, so one entry may appear under several components.
     */
    public Map<Component, Map<Resource, List<ResourceInventoryEntry>>> getEnvironmentResourceInventoryPerComponent(Environment environment) {
        Map<Component, Map<Resource, List<ResourceInventoryEntry>>> result = new HashMap<>();
        
        final String queryString =
           "select  i, r, c " +
           " from    ResourceInventoryEntry as i, " + 
           "   Resource as r, " + 
           "   Component as c, " + 
           "   Environment as e join e.baseResources as baseRes " +
           " where    (substring(r.path, 1, length(concat(baseRes.path || '/'))) = concat(baseRes.path, '/') or r.path = baseRes.path) " +
           "   and r.id = i.resourceId and r.ghostedDate = 0 " +
           "   and (i.componentId = c.id or (r.componentTag in (select t from c.tags t) and r.id = i.resourceId)) " +
           "   and e.id = :environmentId";
        Query query = getSession().createQuery(queryString);
        query.setParameter("environmentId", environment.getId());
        
        for (Object queryResult : query.list()) {
            Object[] queryResultArray = (Object[]) queryResult;
            
            ResourceInventoryEntry inventoryEntry = (ResourceInventoryEntry) queryResultArray[0];
            Resource resource = (Resource) queryResultArray[1];
            Component component = (Component) queryResultArray[2];
           
            Map<Resource, List<ResourceInventoryEntry>> resourceMap = result.get(component);
            
            if (resourceMap == null) {
                resourceMap  = new HashMap<>();
                result.put(component, resourceMap);
            }
            
            List<ResourceInventoryEntry> entriesForResource = resourceMap.get(resource);
            
            if (entriesForResource == null) {
                entriesForResource = new ArrayList<>();
                resourceMap.put(resource, entriesForResource);
            }
            
            // Adds to the list prepared above; the two null checks guarantee both lookups find an
            // entry.
            result.get(component).get(resource).add(inventoryEntry);
        }
        
        return result;
    }

    /**
     * Copies seven settings from the template onto the environment, with no permission check and
     * no session call of its own. Name, base resources and properties are left as they are.
     */
    public void updateEnvironmentSettingsFromTemplate(Environment env, EnvironmentTemplate envTemplate) {
        env.setColor(envTemplate.getColor());
        env.setLockSnapshots(envTemplate.isLockSnapshots());
        env.setSnapshotLockType(envTemplate.getSnapshotLockType());
        env.setCleanupDaysToKeep(envTemplate.getCleanupDaysToKeep());
        env.setCleanupCountToKeep(envTemplate.getCleanupCountToKeep());
        env.setExemptProcessesString(envTemplate.getExemptProcessesString());
        env.setRequireApprovals(envTemplate.isRequireApprovals());
    }
}
