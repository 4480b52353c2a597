package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.SecuredCollectionFilter;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.template.TemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateRetriever;
import com.torrotix.ds.subsys.deploy.repo.integration.ComponentVersionIntegrationRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VFSRepoRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.UUIDCharType;

/**
 * A factory used to create component objects.
 */
public class ComponentFactory extends DatabaseFactory implements SecurableFactory {
    private static final Logger log = Logger.getLogger(ComponentFactory.class);
    
    private final ComponentProcessFactory componentProcessFactory;
    
    private final ResourceFactory resourceFactory;
    
    private final ApplicationFactory applicationFactory;
    
    /** Helper class to retrieve the components currently using a template */
    private final TemplateEntityRetriever<ComponentTemplate, Component> templateEntityRetriever;
    
    public ComponentFactory() {
        super();
        
        componentProcessFactory = FactoryLookup.getComponentProcessFactory();
        resourceFactory = FactoryLookup.getResourceFactory();
        applicationFactory = FactoryLookup.getApplicationFactory();
        // The retriever is handed this factory, so it must be built last in the constructor.
        templateEntityRetriever = new VCTemplateEntityRetriever<ComponentTemplate, Component>(Component.class, this);
    }

    
    public Component createComponentFromCopy(String name, Component source, SourceConfigPlugin sourceConfigPlugin,
                    Map<String, String> sourceConfigProperties, SecurityResource resource) {
        // Every create path rejects a taken name with a TranslatableException before anything is
        // saved.
        if (componentExists(name)) {
            throw new TranslatableException("Component with name %s already exists", name);
        }
        
        ComponentTemplate componentTemplate = source.getComponentTemplate();
        
        Component result;
        
        if (componentTemplate != null) {
            result = new Component(name, componentTemplate, sourceConfigPlugin, sourceConfigProperties, resource);
        }
        else {
            result = new Component(name, sourceConfigPlugin, sourceConfigProperties, resource);
        }
        
        // Init the prop sheets
        result.getCustomPropSheet();
        result.getTemplatePropSheet();
        
        // Every create path in this class saves a ComponentVersionIntegrationRecord and a
        // VFSRepoRecord keyed by the new component's id, read after the component is saved.
        getSession().save(result);
        ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
        VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
        getSession().save(lockRec);
        getSession().save(vfsRec);
        
        // Processes are copied before properties.
        copyComponentProcesses(result, source);
        copyComponentProperties(result, source);
        
        return result;
    }
    
    private void copyComponentProperties(Component target, Component source) {
        // Copy prop sheet defs
        PropSheetDef environmentPropSheetDef = target.getEnvironmentPropSheetDef();
        PropSheetDef copyEnvironmentPropSheetDef = source.getEnvironmentPropSheetDef();
        
        // Only direct prop defs are copied. Each copy is built against the target's sheet def
        // before being added to it.
        for (PropDef propDef : copyEnvironmentPropSheetDef.getDirectPropDefList()) {
            PropDef propDefCopy = new PropDef(environmentPropSheetDef, propDef);
            environmentPropSheetDef.addPropDef(propDefCopy);
        }
        
        PropSheetDef versionPropSheetDef = target.getVersionPropSheetDef();
        PropSheetDef copyVersionPropSheetDef = source.getVersionPropSheetDef();
        
        for (PropDef propDef : copyVersionPropSheetDef.getDirectPropDefList()) {
            PropDef propDefCopy = new PropDef(versionPropSheetDef, propDef);
            versionPropSheetDef.addPropDef(propDefCopy);
        }
        
        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        PropSheetDef copyResourcePropSheetDef = source.getResourcePropSheetDef();
        
        for (PropDef propDef : copyResourcePropSheetDef.getDirectPropDefList()) {
            PropDef propDefCopy = new PropDef(resourcePropSheetDef, propDef);
            resourcePropSheetDef.addPropDef(propDefCopy);
        }
        
        // Copy prop sheets
        PropSheet customPropSheet = target.getCustomPropSheet();
        PropSheet copyCustomPropSheet = source.getCustomPropSheet();
        
        // Only direct prop values are copied, each as a new PropValue.
        for (PropValue propValue : copyCustomPropSheet.getDirectPropValueList()) {
            PropValue propValueCopy = new PropValue(propValue);
            customPropSheet.addPropValue(propValueCopy);
        }
        
        PropSheet templatePropSheet = target.getTemplatePropSheet();
        PropSheet copyTemplatePropSheet = source.getTemplatePropSheet();
        
        for (PropValue propValue : copyTemplatePropSheet.getDirectPropValueList()) {
            PropValue propValueCopy = new PropValue(propValue);
            templatePropSheet.addPropValue(propValueCopy);
        }
    }

    private void copyComponentProcesses(Component target, Component source) {
        List<ComponentProcess> sourceProcesses = source.getComponentProcessList();
        Map<UUID, ComponentProcess> sourceProcessMap = new HashMap<UUID, ComponentProcess>();
        // Keys are compared by reference, so the lookup only works with the very instance stored
        // in sourceProcessMap, independent of ComponentProcess equals and hashCode.
        Map<ComponentProcess, ComponentProcess> newProcessMap = new IdentityHashMap<ComponentProcess, ComponentProcess>();
        
        // Copy the processes
        for (ComponentProcess process : sourceProcesses) {
            // Processes that carry a component template id are not copied here.
            if (process.getComponentTemplateId() == null) {
                ComponentProcess newProcess = componentProcessFactory.createComponentProcess(target, process); 
                sourceProcessMap.put(process.getId(), process);
                newProcessMap.put(process, newProcess);
            }
        }
        
        // Update the activities in new processes to reference the new component (and processes)
        for (ComponentProcess process : target.getComponentProcessList()) {
            // This walks every process of the target, so activities in processes not created from
            // sourceProcessMap are also re-pointed at the new component.
            updateComponentReferencesInProcess(process, sourceProcessMap, newProcessMap);
        }
    }
    
    /**
     * Update the references in a process to component processes from a new Component.
     */
    private void updateComponentReferencesInProcess(ComponentProcess target, Map<UUID, ComponentProcess> sourceProcessMap,
                    Map<ComponentProcess, ComponentProcess> newProcessMap) {
        Activity rootActivity = target.getActivityGraph().getRootActivity();
        
        Component component = target.getComponent();
        if (rootActivity != null && component != null) {
            for (Activity activity : rootActivity.getDescendantsWithClass(RunComponentProcessActivity.class)) {
                RunComponentProcessActivity componentProcessActivity = (RunComponentProcessActivity) activity;
                
                // Every RunComponentProcessActivity is pointed at the owning component, whatever
                // component it referred to before.
                componentProcessActivity.setComponentId(component.getId());
                
                // Lookup the process id from the source to change it to the new one on the new component
                UUID processId = componentProcessActivity.getComponentProcessId();
                ComponentProcess newProcess = null;
                if (processId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Could not find process ID associated with component process when"
                            + "copying a component. Attempt to lookup by name instead");
                    }
                    
                    String processName = componentProcessActivity.getComponentProcessLatestVersionName();
                    // Name lookup runs against the new component, so it only succeeds for a
                    // process that was already copied to it.
                    newProcess = componentProcessFactory.getComponentProcessForName(
                        target.getComponent(), processName);
                }
                else {
                    // An id that was not copied, such as one belonging to a template process, is
                    // not in sourceProcessMap. The lookup then yields null, IdentityHashMap
                    // returns null for the null key, and the activity keeps its old process id.
                    ComponentProcess oldComponentProcess = sourceProcessMap.get(processId);
                    newProcess = newProcessMap.get(oldComponentProcess);
                }
                
                if (newProcess != null) {
                    componentProcessActivity.setComponentProcessId(newProcess.getId());
                }
            } // For each RunProcess activity
        }
    }
    
    public boolean componentExists(String name) {
        return getComponentForName(name) != null;
    }
    
    /**
     * Retrieve the factory's object, by unique name, but
     * return only an object which is not ghosted.
     * @param name - the object name
     * @return an object having this name, or null if none matches
     */
    public Component getComponentForName(String name) {
        return (Component) getUnghostedEntityForName(Component.class, name);
    }
    
    /**
     * Get the component's active versions.
     * @param component - the specific component whose versions are to be returned
     * @return the list of active versions
     */
    public List<Version> getActiveVersionsForComponent(Component component) {
        return getVersionsForComponent(component, false, 0);
    }
    
    /** 
     * Retrieve the component's associated versions.
     * @param component - the component 
     * @return - the list of versions for the component, including inactive ones
     */
    public List<Version> getVersionsForComponent(Component component) {
        return getVersionsForComponent(component, true, 0);
    }
    
    /** 
     * Retrieve the component's associated versions.
     * @param component - the component 
     * @param includeInactive - whether or not to include versions that are not active
     * @param numResults - the maximum number of versions to return
     * @return - the list of versions for the component, newest first
     */
    public List<Version> getVersionsForComponent(Component component, 
                    boolean includeInactive, int numResults) {
        Criteria criteria = getSession().createCriteria(Version.class);
        
        // Zero or a negative count means no limit.
        if (numResults > 0) {
            criteria.setMaxResults(numResults);
        }
        if (!includeInactive) {
            criteria.add(Restrictions.eq("active", true));
        }
        criteria.add(Restrictions.eq("component", component));
        // Newest first, by creation date.
        criteria.addOrder(Order.desc("dateCreated"));
        return criteria.list();
    }
    
    /** 
     * Retrieve the component's associated active versions with name similar to given
     * @param component - the component 
     * @param name - name like given name
     * @return - the list of versions for the component
     */
    public List<Version> getVersionsForComponentLikeName(Component component, 
                    String name) {
        Criteria criteria = getSession().createCriteria(Version.class);

        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.add(Restrictions.eq("component", component));
        criteria.add(Restrictions.eq("active", true));
        criteria.addOrder(Order.desc("dateCreated"));
        
        return criteria.list();
    }
    
    /** 
     * Retrieve the component's associated version with "name".
     * @param component - the component 
     * @return - the version, or null if none matches
     */
    public Version getVersionForComponentAndName(Component component, 
                    String name) {
        Criteria criteria = getSession().createCriteria(Version.class);

        criteria.add(Restrictions.eq("component", component));
        criteria.add(Restrictions.eq("name", name));
        
        // uniqueResult throws if more than one version of this component has the name.
        return (Version) criteria.uniqueResult();
    }
    
    public Version getLockedVersionForComponentAndName(Component component, 
                    String name) {
        Query query = getSession().createQuery("SELECT v FROM Version v WHERE component = "
                        + ":component AND name = :name");
        // UPGRADE takes a pessimistic row lock on the version, held until the transaction ends.
        // uniqueResult throws if more than one row matches.
        query.setLockOptions(LockOptions.UPGRADE);
        query.setParameter("component", component);
        query.setParameter("name", name);
        
        return (Version) query.uniqueResult();
    }
    
    /**
     * Retrieve the list of versions that have a specific status.
     * @param component - the component whose versions are being checked
     * @param status - the status to be checked
     * @return the list of versions that have the specified status
     */
    public List<Version> getVersionForComponentWithStatus(Component component, Status status) {
        // Get ids of all versions having the status
        DetachedCriteria versionIdCriteria = DetachedCriteria.forClass(VersionStatus.class);
        versionIdCriteria.add(Restrictions.eq("statusName", status.getName()));
        // The subquery yields the version ids that carry a status with this name, and the outer
        // query keeps only this component's versions among them.
        versionIdCriteria.setProjection(Property.forName("componentVersion"));
        
        Criteria criteria = getSession().createCriteria(Version.class);
        criteria.add(Restrictions.eq("component", component));
        criteria.add(Property.forName("id").in(versionIdCriteria));
        
        return criteria.list();
    }
    
    /**
     * Retrieve the latest version - i.e. based on created date - that has the specified status.
     * @param component - the component whose versions are being checked
     * @param status - the status to be checked
     * @return the latest version for the component that has the specified status (or null)
     */
    public Version getLatestVersionForComponentWithStatus(Component component, Status status) {
        // Get ids of all versions having the status
        DetachedCriteria versionIdCriteria = DetachedCriteria.forClass(VersionStatus.class);
        versionIdCriteria.add(Restrictions.eq("statusName", status.getName()));
        versionIdCriteria.setProjection(Property.forName("componentVersion"));
        
        Criteria criteria = getSession().createCriteria(Version.class);
        criteria.add(Restrictions.eq("component", component));
        criteria.add(Property.forName("id").in(versionIdCriteria));
        criteria.addOrder(Order.desc("dateCreated"));
        // Limiting to one row keeps uniqueResult from throwing when several versions have the
        // status.
        criteria.setMaxResults(1);
        
        return (Version) criteria.uniqueResult();
    }

    protected void deleteVersion(Version version) {
        Component component = version.getComponent();
        // Deletion is refused unless the current user may perform "Manage Versions" on the owning
        // component.
        component.assertAction("Manage Versions");
        
        getSession().delete(version);
    }
    
    /**
     * Retrieve the componentList which refer to team.
     * @param team - the team of the components 
     * @return - the list of components for the team
     */
    public List<Component> getComponentsForTeam(TeamSpace team) {
        List<ResourceForTeam> resources = team.getResourcesForResourceType(
            SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName("Component"));
        
        List<String> idList = new ArrayList<String>();
        for (ResourceForTeam resource : resources) {
            idList.add(resource.getResource().getId());
        }

        List<Component> result = new ArrayList<Component>();
        while (idList.size() > 0) {
            // IN lists are built 500 ids at a time; for example, 1200 team resources become
            // queries of 500, 500 and 200. removeAll also drops any later duplicates of ids
            // already taken, so each id is queried once.
            List<String> ids = new ArrayList<String>(idList.subList(0, Math.min(idList.size(), 500)));
            idList.removeAll(ids);
            Criteria criteria = generateCriteria(Component.class);
            criteria.add(Restrictions.in("resourceId", ids));
            
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            
            result.addAll(criteria.list());
        }
        
        return result;
    }

    /**
     * Retrieve the componentList which are tagged by tag.
     * @param tag - the tag selected for this operation 
     * @param includeInactive - whether or not to include components that are not active
     * @return - the list of components for the tag
     */
    public List<Component> getComponentsForTag(Tag tag, boolean includeInactive) {
        List<Component> result = new ArrayList<Component>();

        Criteria criteria = generateCriteria(Component.class);

        // An inner join on tags, so only components carrying this tag id match.
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        if (!includeInactive) {
            criteria.add(Restrictions.eq("active", true));
        }

        result.addAll(criteria.list());

        return result;
    }

    /**
     * Get components by ids, 500 at a time.
     * Does not sort the list.
     * @param ids - ids of components to retrieve
     * @return - the set of requested components
     */
    public List<Component> getManyComponents(List<UUID> ids) {
        List<Component> results = new ArrayList<Component>();
        
        List<UUID> idList = new ArrayList<UUID>(ids);
        while (idList.size() > 0) {
            // Same 500-id batching as getComponentsForTeam, done on a copy so the caller's list is
            // left as given. Results keep database order per batch, not the order of ids.
            List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0, Math.min(idList.size(), 500)));
            idList.removeAll(idSubList);
            Criteria criteria = generateCriteria(Component.class, "component");
            criteria.add(Restrictions.in("component.id", idSubList));
            
            results.addAll(criteria.list());
        }

        return results;
    }
    
    /**
     * Get the most recent version of the component that is active and not archived.
     * @param component - the component
     * @return - the version or null if there is no active and not archived version
     */
    public Version getLatestVersionForComponent(Component component) {
        Version result = null;
        
        Query query = getSession().createQuery(
                        "select v from Version v where v.component.id = :componentId" +
                        "   and v.active = true" + 
                        "   and v.archived = false" + 
                        "   and v.dateCreated = (" + 
                        "   select max(vCheck.dateCreated)" + 
                        "   from Version vCheck" + 
                        "   where vCheck.component.id = :componentId" +
                        "   and vCheck.active = true" + 
                        "   and vCheck.archived = false)");
        query.setParameter("componentId", component.getId());
        List<?> results = query.list();
        
        if (results.size() > 0) {
            result = (Version) results.get(0);
        }
        
        return result;
    }
    
    /**
     * Retrieve the complete list of components, sorted by name.
     * @param includeGhosted - whether to include components that are ghosted
     * @return the list of components 
     */
    public List<Component> getAllComponents(boolean includeGhosted) {
        List<Component> result = new ArrayList<Component>();
        
        Criteria criteria;
        
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        // Only a user with all permissions gets a plain session criteria for ghosted rows.
        // Everyone else goes through generateCriteria, keeping ghosted rows only when
        // includeGhosted is set.
        if (isAdmin && includeGhosted) {
            criteria = getSession().createCriteria(Component.class);
        }
        else {
            criteria = generateCriteria(Component.class);

            if (!includeGhosted) {
                criteria.add(Restrictions.eq("ghostedDate", 0L));
            }
        }

        // Sorting ignores case, so "alpha" comes before "Beta".
        criteria.addOrder(Order.asc("name").ignoreCase());

        List<Component> components = criteria.list();
        result.addAll(components);
        
        return result;
    }

    /**
     * Return details (latest component process, is importing, and latest component version) for
     * components that are not ghosted.
     *
     * @return Map<UUID, Map<String, String>>
     */
    @SuppressWarnings("unchecked")
    public Map<UUID, Map<String, String>> getComponentDetails()
    {
        // latest component process
        Map<UUID, Map<String, String>> detailsMap = new HashMap<UUID, Map<String, String>>();
        // A left outer join keeps every unghosted component. One without a finished run gets a
        // null status, and its times become the string "null" through String.valueOf. CANCELLED,
        // WAITING and EXECUTING runs never count as the latest finished run.
        Query query = getSession().createSQLQuery(
                        "select c.id, p.status, p.start_time, p.end_time from ds_component c " +
                        "   left outer join " +
                        "(select p1.component_id, p1.status, p1.start_time, p1.end_time from pl_source_config_execution p1 " +
                        "   inner join " +
                        "(select component_id, max(start_time) as start_time from pl_source_config_execution where " +
                        "   status != 'CANCELLED' and status != 'WAITING' and status != 'EXECUTING' " +
                        "   group by component_id) p2 " +
                        "   on p1.start_time=p2.start_time and p1.component_id=p2.component_id " +
                        "   and status != 'CANCELLED' and status != 'WAITING' and status != 'EXECUTING') p " +
                        "   on c.id = p.component_id where c.ghosted_date = 0");
        List<Object[]> details = query.list();

        for (Object[] record : details)
        {
            // Ids come back from native SQL as strings and are parsed to UUIDs. A malformed value
            // throws IllegalArgumentException.
            UUID id = UUID.fromString((String)record[0]);
            // All passes merge into one map per component id. A tie on max start_time yields
            // several rows, and the last row read wins.
            if (!detailsMap.containsKey(id))
            {
                detailsMap.put(id, new HashMap<String, String>());
            }
            detailsMap.get(id).put("status", (String)record[1]);
            detailsMap.get(id).put("startTime", String.valueOf(record[2]));
            detailsMap.get(id).put("endTime", String.valueOf(record[3]));
        }
        
        // is importing
        query = getSession().createSQLQuery(
                        "select c.id, p.status, p.start_time, p.end_time from ds_component c " +
                        "   inner join " +
                        "(select p1.component_id, p1.status, p1.start_time, p1.end_time from pl_source_config_execution p1 " +
                        "   inner join " +
                        "(select component_id, max(start_time) as start_time from pl_source_config_execution " +
                        "   where" +
                        " (status = 'WAITING' or status = 'EXECUTING') " +
                        "   group by component_id) p2 " +
                        "   on p1.start_time=p2.start_time and p1.component_id=p2.component_id " +
                        "   where (p1.status = 'WAITING' or p1.status = 'EXECUTING')) p " +
                        "   on c.id = p.component_id where c.ghosted_date = 0");
        details = query.list();
        
        for (Object[] record : details)
        {
            UUID id = UUID.fromString((String)record[0]);
            if (!detailsMap.containsKey(id))
            {
                detailsMap.put(id, new HashMap<String, String>());
            }
            // "importing" is present only for a component with a WAITING or EXECUTING run. It is
            // never set to "false".
            detailsMap.get(id).put("importing", "true");
        }
        
        // latest component version
        query = getSession().createSQLQuery(
                "select c.id, v.version, v.name, v.size_on_disk from ds_component c left outer join (" +
                "  select v1.component_id, v1.version, v1.name, v1.size_on_disk " +
                "  from ds_version v1 " +
                "  inner join (" +
                "    select component_id, max(version) as version " +
                "    from ds_version group by component_id) v2 " +
                "  on v1.version=v2.version and v1.component_id=v2.component_id) v " +
                "on c.id = v.component_id where c.ghosted_date = 0");
        details = query.list();
        
        for (Object[] record : details)
        {
            UUID id = UUID.fromString((String)record[0]);
            if (!detailsMap.containsKey(id))
            {
                detailsMap.put(id, new HashMap<String, String>());
            }
            detailsMap.get(id).put("version", String.valueOf(record[1]));
            detailsMap.get(id).put("versionName", (String)record[2]);
            // "hasArtifact" is set only when size_on_disk is present and above zero.
            if (record[3] != null && ((Number)record[3]).longValue() > 0) {
                detailsMap.get(id).put("hasArtifact", "true");
            }
        }
        
        return detailsMap;
    }
    
    
    @SuppressWarnings("unchecked")
    public Map<UUID, Map<String, String>> getComponentDetails(List<UUID> idList)
    {
        Map<UUID, Map<String, String>> detailsMap = new HashMap<UUID, Map<String, String>>();
        
        // latest component process
        while (idList.size() > 0) {
            // This loop consumes the caller's idList: each batch of up to 500 is removed from it,
            // so the list is empty on return.
            List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0, Math.min(idList.size(), 500)));
            idList.removeAll(idSubList);        
            
            // Unlike the no-argument variant, these are inner joins. A component with no finished
            // import run gets no entry from this query.
            Query query = getSession().createSQLQuery(
                "select p1.component_id, p1.status, p1.start_time, end_time from pl_source_config_execution p1 " +
                "   inner join " +
                "(select component_id, max(start_time) as start_time from pl_source_config_execution where component_id in (:ids) " +
                "   and status != 'CANCELLED' and status != 'WAITING' and status != 'EXECUTING' " +
                "  group by component_id) p2 on p1.start_time=p2.start_time and p1.component_id=p2.component_id " +
                "   and status != 'CANCELLED' and status != 'WAITING' and status != 'EXECUTING'");
            query.setParameterList("ids", idSubList, UUIDCharType.INSTANCE);
            List<Object[]> details = query.list();
            
            for (Object[] record : details)
            {
                UUID id = UUID.fromString((String)record[0]);
                if (!detailsMap.containsKey(id))
                {
                    detailsMap.put(id, new HashMap<String, String>());
                }
                detailsMap.get(id).put("status", (String)record[1]);
                detailsMap.get(id).put("startTime", String.valueOf(record[2]));
                detailsMap.get(id).put("endTime", String.valueOf(record[3]));
            }
            
            // is importing
            query = getSession().createSQLQuery(
                "select p1.component_id, p1.status, p1.start_time, end_time from pl_source_config_execution p1 " +
                "   inner join " +
                "(select component_id, max(start_time) as start_time from pl_source_config_execution where component_id in (:ids) " +
                "   and (status = 'WAITING' or status = 'EXECUTING') group by component_id) p2 on p1.start_time=p2.start_time and p1.component_id=p2.component_id " +
                "   where (status = 'WAITING' or status = 'EXECUTING')");
            query.setParameterList("ids", idSubList, UUIDCharType.INSTANCE);
            details = query.list();
            
            for (Object[] record : details)
            {
                UUID id = UUID.fromString((String)record[0]);
                if (!detailsMap.containsKey(id))
                {
                    detailsMap.put(id, new HashMap<String, String>());
                }
                detailsMap.get(id).put("importing", "true");
            }

            // This variant reports the newest active, unarchived version by date_created under
            // "lastDateCreated". The no-argument variant reports the highest version number under
            // "version" and does not filter on active or archived.
            addLatestComponentVersionInfoToDetailsMap(detailsMap, idSubList);
        }

        return detailsMap;
    }

    public void addLatestComponentVersionInfoToDetailsMap(Map<UUID, Map<String, String>> detailsMap, List<UUID> componentIds) {
        // latest component version
        Query query = getSession().createSQLQuery(
                "select v1.component_id, v1.date_created, v1.name, v1.size_on_disk from ds_version v1 " +
                "inner join " +
                "   (select component_id, max(date_created) as last_date_created from ds_version " +
                "       where component_id in (:ids) and active = 'Y' and archived = 'N' " +
                "       group by component_id) " +
                "   v2 on v1.date_created=v2.last_date_created and v1.component_id=v2.component_id");
        query.setParameterList("ids", componentIds, UUIDCharType.INSTANCE);
        List<Object[]> details = query.list();
        
        for (Object[] record : details)
        {
            UUID id = UUID.fromString((String)record[0]);
            if (!detailsMap.containsKey(id))
            {
                detailsMap.put(id, new HashMap<String, String>());
            }
            detailsMap.get(id).put("lastDateCreated", String.valueOf(record[1]));
            detailsMap.get(id).put("versionName", (String)record[2]);
            
            // As in getComponentDetails, the key is absent rather than "false" when there is no
            // artifact size.
            if (record[3] != null && ((Number)record[3]).longValue() > 0) {
                detailsMap.get(id).put("hasArtifact", "true");
            }
        }   
    }

    /**
     * Retrieve the complete list of components (alphabetical), excluding items that
     * are ghosted.
     * @return the list of components
     */
    public List<Component> getAllComponents() {
        return getAllComponents(false);
    }
    

    /**
     * Retrieve the list of components that are based on a specific template.
     * @return the list of components
     */
    public List<Component> getAllComponentsForTemplate(ComponentTemplate componentTemplate) {
        Criteria criteria = getSession().createCriteria(Component.class);

        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", componentTemplate.getId()));

        List<Component> result = criteria.list();
        // The query itself has no permission filter. Components the user cannot read are removed
        // from the list afterwards.
        new SecuredCollectionFilter().filterOnReadPermission(result);

        return result;
    }
    
    /**
     * Get the components which are currently active and refer to the latest or most recent version
     * of the specified component template. If there is not latest template, it will get the most recent
     * one.
     * 
     * @param componentTemplate - the template for which the components are being retrieved
     * @return - the list of components
     */
    public List<Component> getComponentsForLatestOrMostRecentTemplate(ComponentTemplate componentTemplate) {
        VCUtil vcUtil = VCUtil.getInstance();
        TemplateRetriever<ComponentTemplate> templateRetriever = 
                        new VCTemplateRetriever<ComponentTemplate>(vcUtil);
        
        return templateEntityRetriever.getEntitiesForLatestOrMostRecentTemplate(
                        templateRetriever, componentTemplate.getId());
    }
    
    /**
     * Get the components which are currently active and refer to the latest version of the specified component template.
     */
    public List<Component> getComponentsForLatestTemplate(ComponentTemplate componentTemplate) {
        return templateEntityRetriever.getEntitiesForLatestTemplate(componentTemplate.getId());
    }
    
    /**
     * Get the components which have the "import automatically" option set. 
     * @return A list of components
     */
    public List<Component> getComponentsForAutoImport() {

        Criteria criteria = getSession().createCriteria(Component.class);

        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.eq("importAutomatically", true));
        // The database filter admits rows with a template id and no plugin name. The loop below
        // still drops any component whose plugin name is null or empty, so only components with a
        // plugin name are returned.
        criteria.add(
            Restrictions.or(Restrictions.isNotNull("sourceConfigPluginName"), Restrictions.isNotNull("templateId")));
        
        List<Component> components = criteria.list();
        
        // filter out null source config plugin name
        ArrayList<Component> filteredComponents = new ArrayList<Component>();
        
        for (Component c : components) {
            String pluginName = c.getSourceConfigPluginName();
            if (!StringUtils.isEmpty(pluginName)) {
                filteredComponents.add(c);
            }
        }
        
        return filteredComponents;
    }
    
    /**
     * Retrieve the complete list of active components, sorted by name.
     * @return the list of components 
     */
    public List<Component> getAllActiveComponents() {
        return getAllComponentsByActive(true);
    }
    
    /**
     * Retrieve a list of the inactive components, sorted by name.
     * @return the list of components 
     */
    public List<Component> getAllInactiveComponents() {
        return getAllComponentsByActive(false);
    }        
    
    private List<Component> getAllComponentsByActive(boolean active) {
        List<Component> result = new ArrayList<Component>();
        
        Criteria criteria = generateCriteria(Component.class);

        criteria.add(Restrictions.eq("active", active));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        criteria.addOrder(Order.asc("name").ignoreCase());

        List<Component> components = criteria.list();
        result.addAll(components);
        
        return result;
    }

    /** 
     * Retrieve the list of active components whose name has a substring that matches
     * the specified string.
     * @param name - the name/substring that is being looked for, using wildcards if desired 
     * @return - the list of matching active components
     */
    public List<Component> getActiveComponentsLikeName(String name) {
        Criteria criteria = generateCriteria(Component.class);

        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        criteria.addOrder(Order.asc("name").ignoreCase());

        return criteria.list();
    }

    /**
     * Retrieve the factory's object, by name.
     * @param name - the object name
     * @return an object having this name, or null if none matches
     */
    public Component getComponentForName(String name, boolean includeGhosted) {
        Component result = null;
        
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("name", name));
        
        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            // uniqueResult throws if two unghosted components share this name.
            result = (Component) criteria.uniqueResult();
        }
        else {
            // Ordered by ghosted date, so a component that is not deleted comes first and is preferred;
            // otherwise the most recently deleted one is returned.
            criteria .addOrder(Order.asc("ghostedDate"));
            List<Component> components = criteria.list();
            if (components.size() > 0) {
                // Ghosted dates 0, 100 and 250 return the row with 0. Dates 100 and 250 return the
                // one with 250.
                if (!components.get(0).isDeleted()) {
                    result = components.get(0);
                }
                else {
                    result = components.get(components.size() - 1);
                }
            }
        }
        
        return result;
    }
    
    public Component getOrCreateGhostedComponent(String name) {
        Component result = getComponentForName(name, true);
        
        if (result == null) {
            log.debug(String.format("Creating ghosted component '%s'", name));
            
            // Create a new resource for the component
            SecurityResource resource = createResourceForSecured(Component.class, name);
            
            // The placeholder has no source config plugin and empty properties. It is ghosted
            // immediately, with the creation time as its ghosted date.
            result = new Component(name, null, new HashMap<String, String>(), resource);
            result.setGhostedDate(System.currentTimeMillis());
            
            getSession().save(result);
            ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
            VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
            getSession().save(lockRec);
            getSession().save(vfsRec);
        }
        else {
            // The word "ghosted" is logged for any inactive component, with an empty string
            // otherwise.
            log.debug(String.format("Found %s component '%s'", (result.isActive() ? "" : "ghosted"), name));
        }
        
        return result;
    }
    
    /**
     * Get the number of components using a specific template.
     * @param template
     */
    public Long getNumComponentsUsingComponentTemplate(ComponentTemplate template) {
        Criteria criteria = getSession().createCriteria(Component.class);
        
        criteria.setProjection(Projections.rowCount());
        // No ghosted-date filter here, so ghosted components using the template are counted too.
        criteria.add(Restrictions.eq("templateId", template.getId()));
        
        return (Long) criteria.uniqueResult();
    }
    
    /**
     * Get the active and applicable components which have the given component template.
     */
    public List<Component> getActiveComponentsForTemplate(ComponentTemplate template) {
        Criteria criteria = generateCriteria(Component.class);
        
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", template.getId()));
        
        return criteria.list();
    }
    
    /**
     * Get the components that are currently using the specific version of the component's template.
     * 
     * @param template - a component template object whose version will be used to determine
     *     which components are currently using it
     * 
     * @return - the components that are currently active and using the specified component template version
     */
    public List<Component> getActiveComponentsForVersionOfTemplate(ComponentTemplate template) {
        Criteria criteria = generateCriteria(Component.class);
        
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", template.getId()));
        
        // If the specified version of the template is the latest one at the moment, make sure any components
        // that are "latest" are also included.
        PersistenceData data = template.getPersistenceData();
        // A template at its newest version also matches components whose templateVersion is -1.
        // For example, with 5 versions and relative version 5, components on 5 or -1 match; with
        // relative version 3, only components on 3 match.
        if (data.getRelativeVersion() == data.getVersionCount()) {
            criteria.add(Restrictions.or(
                Restrictions.eq("templateVersion", data.getRelativeVersion()),
                Restrictions.eq("templateVersion", -1)));
        }
        else {
            criteria.add(Restrictions.eq("templateVersion", template.getPersistenceData().getRelativeVersion()));
        }
        
        return criteria.list();
    }

    /**
     * Create a component object.
     * @param name - component name
     * @param sourceConfigPlugin - the source config plugin to use in the component
     * @param sourceConfigProperties - properties for the source config.
     * @param resource the security resource assigned to the component
     * @return the object
     */
    public Component createComponent(String name, SourceConfigPlugin sourceConfigPlugin, 
            Map<String, String> sourceConfigProperties, SecurityResource resource) {
        
        if (componentExists(name)) {
            throw new TranslatableException("Component with name %s already exists", name);
        }
        
        Component result = new Component(name, sourceConfigPlugin, sourceConfigProperties, resource);
        
        getSession().save(result);
        ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
        VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
        getSession().save(lockRec);
        getSession().save(vfsRec);
        
        return result;
    }
    
    /**
     * Create a component, instantiating it from a component template.
     * @param name - component name
     * @param template - the component template for which this is a instantiation
     * @param sourceConfigPlugin - the source config plugin to use in the component; if this is null, the
     *      source config plugin in the template (if any) will be used
     * @param sourceConfigProperties - properties for the source config. The template's source config
     *      properties, if any, are added to this map and replace entries with the same name.
     * @param resource the security resource assigned to the component
     * @return the object
     */
    public Component createComponentFromTemplate(String name, ComponentTemplate template, 
                    SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProperties, 
                    SecurityResource resource) {
        
        if (componentExists(name)) {
            throw new TranslatableException("Component with name %s already exists", name);
        }
        
        SourceConfigPlugin templateSourceConfigPlugin = template.getSourceConfigPlugin();
        
        if (sourceConfigPlugin == null) {
            // A plugin given by the caller wins. When both are null, the component has no source
            // config plugin.
            sourceConfigPlugin = templateSourceConfigPlugin;
        }
        
        Map<String, String> templateSourceConfigProperties = null;
        
        PropSheet templateSourceConfigPropSheet = template.getSourceConfigPropSheet();
        if (templateSourceConfigPropSheet != null) {
            templateSourceConfigProperties = templateSourceConfigPropSheet.getPropMap();
            // This writes into the caller's map: template properties replace entries with the same
            // name.
            sourceConfigProperties.putAll(templateSourceConfigProperties);
        }
        
        Component result = new Component(name, template, sourceConfigPlugin, sourceConfigProperties, resource);
        
        getSession().save(result);
        ComponentVersionIntegrationRecord lockRec = new ComponentVersionIntegrationRecord(result.getId());
        VFSRepoRecord vfsRec = new VFSRepoRecord(result.getId());
        getSession().save(lockRec);
        getSession().save(vfsRec);
        
        return result;
    }

    public void deleteComponent(Component component) {
        // The permission check comes before any lookup or change.
        component.assertAction("Delete");
        
        List<Application> applicationsUsingComponent =
            applicationFactory.getAllApplicationsForComponent(component);
        
        // Any application still including the component aborts the delete with an exception naming
        // all of them, joined by ", ".
        if (applicationsUsingComponent.size() > 0) {
            StringBuilder names = new StringBuilder();
            for (Application application : applicationsUsingComponent) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(application.getName());
            }
            
            throw new TranslatableException("Cannot delete component %s because " +
                                         "the following applications still include it: %s",
                           component.getName(), names.toString());
        }
        
        if (UDeployServer.getJMXMonitor()) {
            getMonitorImpl().removeDeletedComponent(component.getId());
        }
        
        InventoryService.getInstance().getResourceInventoryUpdater().removeEntriesForComponent(component.getId());
        
        InventoryService.getInstance().getDesiredInventoryUpdater().removeEntriesForComponent(component.getId());

        List<Resource> resources;
        
        SecurityUser user = UserLookup.getUser();
        // Resources with the component's role are looked up as the system user, so the list is not
        // narrowed by the caller's permissions. The finally block restores the caller even when
        // the lookup throws.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            resources = resourceFactory.getResourcesWithRole(component.getResourceRole());
        }
        finally {
            UserLookup.setUser(user);
        }
        
        VersionArtifactService artifactService = ServiceRegistry.getInstance()
                .getInstance(VersionArtifactService.class);
        
        for (Version version : component.getVersionList()) {
            if (!version.isArchived()) {
                // An artifact failure is only logged. The remaining versions and the rest of the
                // delete still run.
                try {
                    artifactService.deleteFilesForVersion(version.getName(), 
                        version.getId(), null, version.getComponent().getName());
                }
                catch (Exception e) {
                    log.warn("Failed to archive artifacts for version " + version 
                        + " while deleting " + component, e);
                }
            }
        }
        
        List<ComponentProcess> processes = component.getComponentProcessList();
        for (ComponentProcess process : processes) {
            // Only processes that do not come from a template are deleted here
            if (process.getComponentTemplateId() == null) {
                process.delete();
            }
        }

        component.setActive(false);

        // The component and its resource role are ghosted with the same timestamp.
        long ghostedDate = System.currentTimeMillis();
        
        component.setGhostedDate(ghostedDate);
        component.getResourceRole().setGhostedDate(ghostedDate);

        // delete all of the old resources that were using the component's resource role
        for (Resource resource : resources) {
            // Resources are force-deleted only after the component is ghosted. Ones already
            // deleted are skipped.
            if (!resource.isDeleted()) {
                resourceFactory.forceDeleteResource(resource);
            }
        }
    }

    /**
     * Get all components, ghosted ones included, that use the given source config plugin.
     */
    public List<Component> getComponentsUsingSourceConfig(SourceConfigPlugin sourceConfig) {
        List<Component> result = new ArrayList<Component>();

        Criteria criteria = getSession().createCriteria(Component.class);
        // No ghosted-date filter here, so ghosted components are included.
        criteria.add(Restrictions.eq("sourceConfigPluginName", sourceConfig.getName()));

        result.addAll(criteria.list());

        return result;
    }

    /**
     * Retrieve the factory's object, by unique id.
     * @param id - the object id
     * @return the object, or null if none matches
     */
    public Component getComponentForId(UUID id) {
        return (Component) getEntityForId(Component.class, id, "component");
    }

    /**
     * Get the first component using the given resource role, or null.
     */
    public Component getComponentUsingResourceRole(ResourceRole resourceRole) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.add(Restrictions.eq("resourceRole", resourceRole));
        // Limiting to one row keeps uniqueResult from throwing when several components share the
        // role. Which one is returned is not ordered.
        criteria.setMaxResults(1);
        return (Component) criteria.uniqueResult();
    }

    /**
     * Get the first component whose resource role has the given prop sheet def, or null.
     */
    public Component getComponentUsingResourceRolePropSheetDef(PropSheetDef propSheetDef) {
        Criteria criteria = getSession().createCriteria(Component.class);
        criteria.createAlias("resourceRole", "resourceRole");
        criteria.add(Restrictions.eq("resourceRole.propSheetDef", propSheetDef));
        // Same single-row limit as getComponentUsingResourceRole.
        criteria.setMaxResults(1);
        return (Component) criteria.uniqueResult();
    }
    
    /**
     * Retrieves the monitor from the MonitorLookup.
     * 
     * @return monitor
     */
    private MonitorImpl getMonitorImpl() {
        return MonitorLookup.getMonitorImpl();
    }
    
    /**
     * Get the ids of all of the components in an application associated with their component
     * template ids. If a component does not have a template, then the mapped id will be null.
     * 
     * @param appId
     * @return map of component id to component template id
     */
    public Map<UUID, UUID> getComponentIdToComponentTemplateIdForApplication(UUID appId) {
        Map<UUID, UUID> result = new HashMap<UUID, UUID>();

        // The template id is null for components without a template. The map still holds their id.
        String qryStr = "select comp.id, comp.templateId "
            + "from Application as app join app.components as comp "
            + "where app.id = :id";

        Query query = getSession().createQuery(qryStr);
        query.setParameter("id", appId);

        List<Object[]> rows = query.list();
        
        for (Object[] row : rows) {
            result.put((UUID) row[0], (UUID) row[1]);
        }
        
        return result;
    }

    /**
     * Get the component's template id.
     * 
     * @param compId
     * @return UUID
     */
    public UUID getComponentTemplateIdForComponentId(UUID compId) {
        UUID compTempId = null;
        Component comp = getComponentForId(compId);
        
        ComponentTemplate template = comp.getComponentTemplate();
        
        if (template != null) {
            compTempId = template.getId();
        }
        
        return compTempId;
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Both security retrievers are given the component table name "ds_component".
        return new GhostableDBMappedSecurityResourceRetriever("ds_component")
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_component")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}
