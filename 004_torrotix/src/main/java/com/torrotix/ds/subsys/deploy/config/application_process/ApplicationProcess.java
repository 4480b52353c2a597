package com.torrotix.ds.subsys.deploy.config.application_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange.ChangeSelection;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange.ChangeType;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.activity.AllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachAgentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.InventoryVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity.SelectionType;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity.RollbackType;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;
import com.torrotix.ds.subsys.process.RoleLimitedProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class ApplicationProcess
    extends AbstractPersistentProcess
    implements RoleLimitedProcess {


    /**
     * Changing this value breaks deserialization of instances serialized with the current one.
     */
    private static final long serialVersionUID = 6155534141164385597L;
    private static final Logger log = Logger.getLogger(ApplicationProcess.class);
    public static final String METADATA_TYPE = "applicationProcess";


    public enum InventoryManagementType {
        AUTOMATIC,
        BASIC,
        ADVANCED,
    }

    public enum OfflineAgentHandling {
        PRE_EXECUTION_CHECK,
        FAIL_BUT_CONTINUE,
        ALLOW_OFFLINE,
    }

    /*
     * Persisted Properties
     */
    UUID applicationId;
    UUID applicationTemplateId;
    Boolean active = Boolean.TRUE;
    List<ApplicationProcessInventoryChange> inventoryChanges;
    /**
     * key: Component UUID
     * value: version selector formatted string
     */
    Map<UUID, String> versionPresets = new HashMap<>();
    InventoryManagementType inventoryManagementType = InventoryManagementType.AUTOMATIC;
    OfflineAgentHandling offlineAgentHandling = OfflineAgentHandling.PRE_EXECUTION_CHECK;
    String requiredRoleId = null;


    /**
     * Restore path for loaded records: restoreName skips validation and the duplicate check, and
     * the object starts clean so loading alone does not schedule a write.
     */
    protected ApplicationProcess(UUID id, String name) {
        super(id);
        super.restoreName(name);
        getPersistenceData().setDirty(false);
    }


    protected ApplicationProcess(Application application, String name) {
        // applicationId must be set before setName, because duplicateCheck looks up the owning
        // application. The path is built from the id, e.g. "<application path>/processes/<process
        // id>".
        applicationId = application.getId();
        setName(name);
        getPersistenceData().setPath(application.getPath() + "/processes/" + getId());
    }


    protected ApplicationProcess(ApplicationTemplate appTemplate, String name) {
        // The template id must precede setName so the duplicate check searches the template's
        // processes.
        applicationTemplateId = appTemplate.getId();
        setName(name);
        getPersistenceData().setPath(appTemplate.getPath() + "/processes/" + getId());
        getPersistenceData().setDirty(false);
        // The process ends marked dirty, so the new process will be persisted.
        getPersistenceData().setDirty(true);
    }


    /**
     * Set a new name for this Application Process.
     * @param name New name for this Application Process.  The name must be
     *             unique among the Application Processes for a given Application
     *             or Application Template.
     * @throws TranslatableException if the name is already in use by
     *         another Application Process for the same Application or Application Template.
     */
    @Override
    public void setName(String name) {
        // The name is trimmed first, so the length limit (1 to 255) and the uniqueness check apply
        // to the stored form; " a " and "a" collide.
        name = StringUtil.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);
        duplicateCheck(name);
        super.restoreName(name);
    }


    public Boolean isActive() {
        // A null flag reads as active and is repaired in memory without marking the object dirty.
        if (active == null) {
            active = true;
        }
        return Boolean.TRUE.equals(active);
    }


    /**
     * Mark this ApplicationProcess as active or not.
     * @param active If true, the Process will be active
     */
    public void setActive(Boolean active) {
        // null is stored as false.
        this.active = Boolean.TRUE.equals(active);
        getPersistenceData().setDirty(true);
    }


    public UUID getApplicationId() {
        return applicationId;
    }


    public UUID getApplicationTemplateId() {
        return applicationTemplateId;
    }


    public Application getApplication() {
        Application result = null;
        if (applicationId != null) {
            result = getApplicationFactory().getApplicationForId(applicationId);
        }
        return result;
    }


    public ApplicationTemplate getApplicationTemplate() {
        ApplicationTemplate result = null;
        if (applicationTemplateId != null) {
            result = getApplicationTemplateFactory().getApplicationTemplateById(applicationTemplateId);
        }
        return result;
    }


    /**
     * Retrieves an application template bypassing security, after checking that
     * this application process is readable.
     *
     * @return The application template of this application process bypassing security.
     */
    public ApplicationTemplate getApplicationTemplateAsAdmin() {
        // Readability is checked as the real user before switching, so the system-user lookup
        // cannot expose a template the caller may not read. The finally block restores the caller
        // even if the lookup throws.
        assertRead();

        SecurityUser user = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            return getApplicationTemplate();
        }
        finally {
            UserLookup.setUser(user);
        }
    }


    public List<ApplicationProcessInventoryChange> getInventoryChanges() {
        return getInventoryChanges(getApplication());
    }


    public List<ApplicationProcessInventoryChange> getInventoryChanges(Application application) {
        List<ApplicationProcessInventoryChange> result = new ArrayList<>();
        // AUTOMATIC derives changes from the activity graph on every call. BASIC returns the
        // stored list. ADVANCED, or BASIC with nothing stored, returns an empty list. The list is
        // always new, so callers may modify it freely.
        if (InventoryManagementType.AUTOMATIC.equals(getInventoryManagementType())) {
            result.addAll(generateInventoryChanges(application));
        }
        else if (InventoryManagementType.BASIC.equals(getInventoryManagementType())
                && inventoryChanges != null) {
            result.addAll(inventoryChanges);
        }

        return result;
    }


    public void addInventoryChange(ApplicationProcessInventoryChange change) {
        if (inventoryChanges == null) {
            inventoryChanges = new ArrayList<>();
        }

        // Equal changes are ignored and leave the dirty flag unchanged.
        if (!inventoryChanges.contains(change)) {
            inventoryChanges.add(change);
            getPersistenceData().setDirty(true);
        }
    }


    /**
     * Retrieves the version or version selection union selected for a particular
     * component. This defines the versions that will ever be used by this application
     * process.
     *
     * @param component the component of interest
     * @return the version or version selection used by this process. null if none is defined.
     */
    public String getVersionPresetForComponent(Component component) {
        return versionPresets.get(component.getId());
    }


    /**
     * Associate a version or version selection union with a particular
     * component.
     *
     * @param componentId the component UUID of interest
     * @param selector the version or version selection as a string.
     */
    public void setVersionPreset(UUID componentId, String selector) {
        // A null selector is stored and then reads the same as no preset, but removeVersionPreset
        // reports false for it.
        versionPresets.put(componentId, selector);
        getPersistenceData().setDirty(true);
    }


    /**
     * Associate a version or version selection union with a particular
     * component.
     *
     * @param component the component of interest
     * @param selector the version or version selection as a string.
     */
    public void setVersionPreset(Component component, String selector) {
        setVersionPreset(component.getId(), selector);
    }


    public void setVersionPresets(Map<UUID, String> presets) {
        // Merges into the existing presets without clearing others. An empty map leaves the dirty
        // flag untouched.
        for (Map.Entry<UUID, String> preset : presets.entrySet()) {
            setVersionPreset(preset.getKey(), preset.getValue());
        }
    }


    public void clearVersionPresets() {
        versionPresets.clear();
        getPersistenceData().setDirty(true);
    }


    public Map<UUID, String> getVersionPresets() {
        // Read-only view backed by the live map, so later preset changes show through it.
        return Collections.unmodifiableMap(versionPresets);
    }


    /**
     * Remove any associated version or version selection union with
     * a particular component.  This returns this specific version preset
     * to unspecified.
     *
     * @param component the component of interest
     *
     * @return Whether or not a version preset existed to remove
     */
    public boolean removeVersionPreset(Component component) {
        if (versionPresets.remove(component.getId()) != null) {
            getPersistenceData().setDirty(true);
            return true;
        }

        return false;
    }


    private List<ApplicationProcessInventoryChange> generateInventoryChanges(Application application) {
        List<ApplicationProcessInventoryChange> result = new ArrayList<>();

        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List <Activity> componentChildren = rootActivity.getDescendantsWithClass(new Class[]{RunComponentProcessActivity.class});
            for (Activity rawChild : componentChildren) {
                RunComponentProcessActivity componentChild = (RunComponentProcessActivity) rawChild;
                Map<Component, ComponentProcess> componentProcessMap = componentChild.getComponentProcessForComponents(componentChild.getAvailableComponents(application));

                for (Component component : componentProcessMap.keySet()) {
                    ComponentProcess componentProcess = componentProcessMap.get(component);
                    // Components with no matching process contribute no change.
                    if (componentProcess != null) {
                        ApplicationProcessInventoryChange change = createApplicationProcessInventoryChange(component, componentProcess, componentChild);
                        // Duplicates are found by equals. The first occurrence wins and discovery
                        // order is kept.
                        if (change != null && !result.contains(change)) {
                            result.add(change);
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns an application process inventory change associated with the given
     * component process and activity. The component process must take a version and must
     * have an inventory action type set. The activity must have a parent, and that parent's
     * parent must be a component environment iterator activity. The activity must also yield
     * a change selection type. The component's ID will be associated with the inventory change.
     *
     * @param component needed to get the id to use for the inventory change
     * @param componentProcess needed to get the inventory action type and take version flag
     * @param activity needed to get the change selection type
     * @return null if invalid inputs, otherwise a new application process inventory change. Does not check for uniqueness before creating.
     */
    private ApplicationProcessInventoryChange createApplicationProcessInventoryChange(Component component, ComponentProcess componentProcess, RunComponentProcessActivity activity) {
        ApplicationProcessInventoryChange result = null;

        // determine whether to even create one
        Boolean takesVersion = componentProcess.isTakesVersion();
        ChangeType inventoryActionType = componentProcess.getInventoryActionType();

        if (takesVersion && inventoryActionType != null) {
            Activity firstParent = activity.getParentActivity();
            if (firstParent != null) {
                Activity secondParent = firstParent.getParentActivity();
                // Required shape: resource iterator, then version iterator, then this run
                // activity. Activities placed elsewhere produce no inventory change.
                if (secondParent != null && secondParent instanceof ComponentEnvironmentIteratorActivity) {
                    UUID componentId = component.getId();
                    String statusName = componentProcess.getStatus();
                    ChangeSelection changeSelection = getChangeSelectionForComponentActivity(activity);
                    if (changeSelection != null) {
                        result = new ApplicationProcessInventoryChange(componentId, statusName, inventoryActionType, changeSelection);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns the change selection type associated with the given activity using the
     * following rules:
     *
     * AllVersionsIteratorActivity as Parent
     * -------------------------------------
     * ALL_SELECTED
     *
     * UninstallAllVersionsIterator as Parent
     * --------------------------------------
     * all existing selection type = ALL_WITH_STATUS
     * selected selection type = ALL_SELECTED_WITH_STATUS
     *
     * InventoryVersionDiffActivity as Parent
     * --------------------------------------
     * all selection = ALL_SELECTED_WITHOUT_STATUS
     *
     * UninstallVersionDiffActivity as Parent
     * --------------------------------------
     * Undesired rollback type = ALL_NOT_IN_SNAPSHOT
     *
     * Any Other Case
     * --------------
     * null
     *
     *
     * @param activity available in determining the change selection type.
     * @return one of the values of the change selection enum, or null if none applies.
     */
    private ChangeSelection getChangeSelectionForComponentActivity(RunComponentProcessActivity activity) {
        ChangeSelection result = null;

        // Only the direct parent decides. Selection or rollback types not listed above give null,
        // and callers then skip the activity.
        Activity parent = activity.getParentActivity();
        if (parent != null) {
            if (parent instanceof AllVersionsIteratorActivity) {
                result = ChangeSelection.ALL_SELECTED;
            }
            else if (parent instanceof InventoryVersionDiffActivity) {
                result = ChangeSelection.ALL_SELECTED_WITHOUT_STATUS;
            }
            else if (parent instanceof UninstallAllVersionsIteratorActivity) {
                UninstallAllVersionsIteratorActivity uninstallParent = (UninstallAllVersionsIteratorActivity) parent;
                SelectionType selectionType = uninstallParent.getSelectionType();
                if (SelectionType.ALL_EXISTING.equals(selectionType)) {
                    result = ChangeSelection.ALL_WITH_STATUS;
                }
                else if (SelectionType.SELECTED.equals(selectionType)) {
                    result = ChangeSelection.ALL_SELECTED_WITH_STATUS;
                }
            }
            else if (parent instanceof UninstallVersionDiffActivity) {
                UninstallVersionDiffActivity uninstallParent = (UninstallVersionDiffActivity) parent;
                if (uninstallParent.getRollbackType() == RollbackType.UNDESIRED) {
                    result = ChangeSelection.ALL_NOT_IN_SNAPSHOT;
                }
            }
        }

        return result;
    }


    public InventoryManagementType getInventoryManagementType() {
        // A null, e.g. from persisted data, reads as ADVANCED rather than the AUTOMATIC default of
        // new objects, and is repaired without marking the object dirty.
        if (inventoryManagementType == null) {
            inventoryManagementType = InventoryManagementType.ADVANCED;
        }
        return inventoryManagementType;
    }


    public void setInventoryManagementType(InventoryManagementType inventoryManagementType) {
        this.inventoryManagementType = inventoryManagementType;
        getPersistenceData().setDirty(true);
    }


    public OfflineAgentHandling getOfflineAgentHandling() {
        return offlineAgentHandling;
    }


    public void setOfflineAgentHandling(OfflineAgentHandling offlineAgentHandling) {
        this.offlineAgentHandling = offlineAgentHandling;
        getPersistenceData().setDirty(true);
    }


    /**
     * Determines what unfilled properties there will be.
     *
     * This assumes that the latest component versions are used.
     *
     * @param application
     *            the application to use for the properties
     *
     * @return the tree with the properties that have not been filled in
     */
    public PropSheetDefTree getUnfilledProperties(Application application) {
        return getUnfilledProperties(application, null);
    }

    /**
     * Determines what unfilled properties there will be.
     *
     * @param application
     *            the application to use for the properties
     *
     * @return the tree with the properties that have not been filled in
     */
    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot) {
        PropSheetDefTree result = new PropSheetDefTree(getName(), getPropSheetDef());

        // Pending changes are flushed first so the reads below see them; COMMIT mode then stops
        // Hibernate from auto-flushing while the activity graph is read as the system user. Both
        // the flush mode and the caller's user are restored in the finally block, even if the
        // flush itself throws.
        Session sess = UDTxManagerLookup.get().getSession();
        FlushMode curMode = sess.getFlushMode();

        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            sess.flush();
            sess.setFlushMode(FlushMode.COMMIT);
            Activity rootActivity = getActivityGraph().getRootActivity();
            if (rootActivity != null) {
                List <Activity> rawComponentChildren = rootActivity.getDescendantsWithClass(new Class[]{RunComponentProcessActivity.class});
                for (Activity rawComponentChild : rawComponentChildren) {
                    RunComponentProcessActivity componentChild = (RunComponentProcessActivity) rawComponentChild;
                    result.addPropSheetDefTree(componentChild.getUnfilledProperties(application, snapshot));
                }
            }
        }
        finally {
            sess.setFlushMode(curMode);
            UserLookup.setUser(currentUser);
        }

        return result;
    }

    /**
     * Gets the filled properties (non-blank default values)
     *
     * @return the map of property name to property default value
     *
     */
    public Map<String, String> getFilledProperties() {
        Map<String, String> result = new HashMap<>();

        List<PropDef> properties = getPropSheetDef().getPropDefList();

        for (PropDef property : properties) {
            String propertyName = property.getName();
            String propertyDefault = property.getDefaultValue();

            // Both null and empty defaults count as unfilled and are left out.
            if (propertyDefault != null && propertyDefault.length() > 0) {
                result.put(propertyName, propertyDefault);
            }
        }

        return result;
    }


    public Map<Component, Set<ResourceRole>> getComponentsTakingVersions(Application application) {
        // Insertion-ordered, so components come out in the order the activity graph yields them.
        Map<Component, Set<ResourceRole>> result = new LinkedHashMap<>();

        try {
            Activity rootActivity = getActivityGraph().getRootActivity();
            if (rootActivity != null) {
                List<Activity> runProcessChildren = rootActivity.getDescendantsWithClass(new Class[]{RunComponentProcessActivity.class});
                for (Activity rawChild : runProcessChildren) {
                    RunComponentProcessActivity child = (RunComponentProcessActivity) rawChild;
                    ChangeSelection changeSelection = getChangeSelectionForComponentActivity(child);
                    if (changeSelection != null) {
                        try {
                            List<Component> components = child.getAvailableComponents(application);
                            Map<Component, ComponentProcess> componentProcessMap = child.getComponentProcessForComponents(components);
                            for (Component component : components) {
                                // Deleted components are never offered for version selection.
                                if (!component.isDeleted()) {
                                    ComponentProcess process = componentProcessMap.get(component);
                                    if ((process != null) && process.isTakesVersion()) {
                                        putRoleToComponent(component, changeSelection, result);
                                    }
                                }
                            }
                        }
                        catch (SecurityException e) {
                            if (log.isDebugEnabled()) {
                                log.debug("Error getting component(s)", e);
                            }
                        }
                    }
                }
            }
        }
        catch (ClassCastException e) {
            log.error("Unexpected child class of an activity", e);
        }

        return result;
    }


    private void putRoleToComponent(Component component, ChangeSelection changeSelection, Map<Component, Set<ResourceRole>> componentRoles) {

        // Components are not recorded for ALL_NOT_IN_SNAPSHOT or ALL_WITH_STATUS selections, or
        // when a version preset already fixes their versions.
        if (!ChangeSelection.ALL_NOT_IN_SNAPSHOT.equals(changeSelection)
                && !ChangeSelection.ALL_WITH_STATUS.equals(changeSelection)
                && (component != null)
                && (getVersionPresetForComponent(component) == null)) {
            ResourceRole role = null;
            Set<ResourceRole> roleSet = componentRoles.get(component);
            if (roleSet == null) {
                roleSet = new LinkedHashSet<>();
                componentRoles.put(component, roleSet);
            }
            roleSet.add(role);
        }
    }


    /**
     * Get a list of resource inventory change requests that would be given to execute this process.
     * This will not check statuses of the resulting inventory changes. These are generated by looking
     * at each component process, getting its inventory actions, and applying the tree on each component.
     * Due to this arbitrary direct ordering of the tree, resource/version combinations may appear multiple
     * times. This will filter out those duplicates. This may cause slower performance or side effects if
     * the iterator activities have more children underneath them besides the component process. This should
     * only occur if the children that are present are components. Even though the user cannot set multiple
     * components for a single component process in an environment, a component can show up multiple times in
     * this structure.
     *
     *
     * @param environment the environment to use
     * @param snapshot properties are retrieved from and all versions need to be selected from the version list. This overrides the version list.
     * @param onlyChanged if none, install, upgrade, or uninstall must be made with respect to the resource
     * @return a list of ResourceInventoryChange.
     */
    public List<ResourceInventoryChange> getResourceInventoryChanges(Environment environment, Snapshot snapshot, boolean onlyChanged) {
        return getResourceInventoryChanges(environment, null, snapshot, onlyChanged);
    }


    /**
     * Get a list of resource inventory change requests that would be given to execute this process.
     * This will not check statuses of the resulting inventory changes. These are generated by looking
     * at each component process, getting its inventory actions, and applying the tree on each component.
     * Due to this arbitrary direct ordering of the tree, resource/version combinations may appear multiple
     * times. This will filter out those duplicates. This may cause slower performance or side effects if
     * the iterator activities have more children underneath them besides the component process. This should
     * only occur if the children that are present are components. Even though the user cannot set multiple
     * components for a single component process in an environment, a component can show up multiple times in
     * this structure.
     *
     *
     * @param environment the environment to use
     * @param versionList the versions to use
     * @param onlyChanged if none, install, upgrade, or uninstall must be made with respect to the resource
     * @return a list of ResourceInventoryChange.
     */
    public List<ResourceInventoryChange> getResourceInventoryChanges(Environment environment, List<Version> versionList, boolean onlyChanged) {
        return getResourceInventoryChanges(environment, versionList, null, onlyChanged);
    }


    private List<ResourceInventoryChange> getResourceInventoryChanges(Environment environment, List<Version> versionList, Snapshot snapshot, boolean onlyChanged) {

        // A snapshot's version list replaces any version list passed in. The public snapshot
        // overload passes null here, so the snapshot is then the only version source.
        if (snapshot != null) { // logic below is easier with version list
            versionList = snapshot.getVersionList();
        }

        List<ResourceInventoryChange> result = new ArrayList<>();
        Set<String> encounteredChangeStrings = new HashSet<>(); // for uniqueness

        // get all component processes and versions to use
        Application application = environment.getApplication();
        ComponentProcess componentProcess = null;
        Activity rootActivity = getActivityGraph().getRootActivity();

        if (rootActivity != null) {
            // Component Actions
            List <Activity> componentChildren = rootActivity.getDescendantsWithClass(new Class[]{RunComponentProcessActivity.class});
            for (Activity rawChild : componentChildren) {
                RunComponentProcessActivity componentChild = (RunComponentProcessActivity) rawChild;
                // component and component process
                List<Component> componentsToExecuteOn = componentChild.getAvailableComponents(application);

                Map<UUID, ComponentProcess> component2ComponentProcess;

                // Multi-component activities resolve a process per component by the configured
                // process name. Otherwise the map holds a single entry keyed by the configured
                // component id, so any other available component gets null and is skipped below.
                if (componentChild.canInformForMultipleComponents()) {
                    component2ComponentProcess = getComponentProcessFactory().getComponentProcessForComponentsByName(componentsToExecuteOn, componentChild.getComponentProcessName());
                }
                else {
                    component2ComponentProcess = new HashMap<>();
                    component2ComponentProcess.put(componentChild.getComponentId(), componentChild.getComponentProcess(snapshot));
                }

                for (Component component : componentsToExecuteOn) {
                    componentProcess = component2ComponentProcess.get(component.getId());
                    Activity firstParent = componentChild.getParentActivity();

                    if (componentProcess != null && firstParent != null && component != null) {
                        Activity secondParent = firstParent.getParentActivity();

                        // Run process under a version iterator under a resource iterator: versions
                        // are chosen by the version iterator, per resource.
                        if (secondParent != null && secondParent instanceof ComponentEnvironmentIteratorActivity) {
                            ComponentEnvironmentIteratorActivity resourceIterator = (ComponentEnvironmentIteratorActivity) secondParent;

                            List<Resource> resourceList = resourceIterator.getResourceList(environment, resourceIterator.getTag(), component);

                            for (Resource resource : resourceList) {
                                List<ResourceInventoryChange> changes = getResourceInventoryChangesFromResourceAndActivity(resource, componentChild, environment, versionList, onlyChanged, component, componentProcess);
                                for (ResourceInventoryChange change : changes) {
                                    // Duplicates are detected by toString(), so two changes with
                                    // equal strings count as one and only the first is kept.
                                    // Result order follows the first time each change is met.
                                    String changeString = change.toString();
                                    if (!encounteredChangeStrings.contains(changeString)) {
                                        result.add(change);
                                        encounteredChangeStrings.add(changeString);
                                    }
                                }
                            }
                        }
                        // Need to take into consideration an iterator activity right above
                        // the run component process
                        else if (firstParent instanceof ComponentEnvironmentIteratorActivity) {
                            ComponentEnvironmentIteratorActivity resourceIterator = (ComponentEnvironmentIteratorActivity) firstParent;
                            List<Resource> resourceList = resourceIterator.getResourceList(environment, resourceIterator.getTag(), component);

                            for (Resource resource : resourceList) {
                                ResourceInventoryChange change = new ResourceInventoryChange(resource, componentProcess, component, null, null, null);
                                String changeString = change.toString();
                                if (!encounteredChangeStrings.contains(changeString)) {
                                    result.add(change);
                                    encounteredChangeStrings.add(changeString);
                                }
                            }
                        }
                        // else do not add the component process with the Resource/Versions
                    }
                }
            }
        }

        return result;
    }


    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }


    private List<ResourceInventoryChange> getResourceInventoryChangesFromResourceAndActivity(Resource resource, Activity activity, Environment environment, List<Version> versionList, boolean onlyChanged, Component component, ComponentProcess componentProcess) {
        Activity parentActivity = activity.getParentActivity();
        List<ResourceInventoryChange> result = new ArrayList<>();
        List<Version> newVersionList;
        // The preset applies only to the all-versions and inventory-diff branches, where it
        // replaces the passed version list. Uninstall-all ignores both the preset and the list.
        // Uninstall-diff uses the list but not the preset. Any other parent yields an empty
        // result.
        String preset = getVersionPresetForComponent(component);

        if (parentActivity instanceof AllVersionsIteratorActivity) {
            // verify versions to get
            newVersionList = new ArrayList<>();
            if (preset != null) {
                // The preset selector is resolved against this environment and component,
                // replacing the passed version list.
                newVersionList = new VersionSelector(environment, component, preset, null).getVersionList();
            } else {
                newVersionList = getVersionsForComponent(component, versionList);
            }

            for (Version version : newVersionList) {
                result.addAll(componentProcess.getResourceInventoryChanges(resource, version));
            }
        }
        else if (parentActivity instanceof InventoryVersionDiffActivity) {
            InventoryVersionDiffActivity versionIterator = (InventoryVersionDiffActivity) parentActivity;

            // verify versions to get
            List<Version> initialVersionList;
            if (preset != null) {
                initialVersionList = new VersionSelector(environment, component, preset, null).getVersionList();
            } else {
                initialVersionList = getVersionsForComponent(component, versionList);
            }

            // The diff activity narrows the versions per resource; onlyChanged is passed through
            // to it.
            newVersionList = versionIterator.getVersionList(resource, component, initialVersionList, onlyChanged);
            for (Version version : newVersionList) {
                result.addAll(componentProcess.getResourceInventoryChanges(resource, version));
            }
        }
        else if (parentActivity instanceof UninstallAllVersionsIteratorActivity) {
            UninstallAllVersionsIteratorActivity versionIterator = (UninstallAllVersionsIteratorActivity) parentActivity;
            // The uninstall-all iterator picks its own versions from the resource, independent of
            // any list or preset.
            newVersionList = versionIterator.getVersionList(null, resource, component);
            for (Version version : newVersionList) {
                result.addAll(componentProcess.getResourceInventoryChanges(resource, version));
            }
        }
        else if (parentActivity instanceof UninstallVersionDiffActivity) {
            UninstallVersionDiffActivity versionIterator = (UninstallVersionDiffActivity) parentActivity;

            // verify versions to get
            newVersionList = versionIterator.getVersionList(resource, versionList, component, onlyChanged);
            for (Version version : newVersionList) {
                result.addAll(componentProcess.getResourceInventoryChanges(resource, version));
            }
        }

        return result;
    }


    public Set<Tag> getAllAffectedTags() {

        Set<Tag> result = new HashSet<>();

        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List<Activity> iteratorActivities = rootActivity.getDescendantsWithClass(new Class[]{ComponentEnvironmentIteratorActivity.class});
            for (Activity rawActivity : iteratorActivities) {
                ComponentEnvironmentIteratorActivity iteratorActivity = (ComponentEnvironmentIteratorActivity) rawActivity;
                // Duplicates collapse in the set. A null tag from an iterator is added as is.
                result.add(iteratorActivity.getTag());
            }

            List<Activity> eachAgentActivities = rootActivity.getDescendantsWithClass(new Class[]{EachAgentIteratorActivity.class});
            for (Activity rawActivity : eachAgentActivities) {
                EachAgentIteratorActivity eachAgentActivity = (EachAgentIteratorActivity) rawActivity;
                result.addAll(eachAgentActivity.getTags());
            }
        }

        return result;
    }


    /**
     * Creates an ApplicationProcessRequestBuilder based on the properties and version mappings from a submitted process request.
     *
     * @param submittedProperties        the properties submitted.
     * @param snapshot                   the snapshot to use for versions and properties
     * @param environment                the environment to deploy to
     * @param versionMappingList         the version mappings to use if versionSelectorList is empty.
     * @param versionSelectorList        the version selectors
     * @param onlyChanged                the onlyChanged flag
     * @param scheduleDate               the initial scheduled processing date
     * @param recurrencePattern          recurrence pattern for creating new schedule
     * @param description                description for schedule
     * @return builder                   the new, initialized request builder
     * @throws JSONException Error reading the submitted properties
     */
    public ApplicationProcessRequestBuilder createApplicationProcessRequestBuilder(
            JSONObject submittedProperties,
            Snapshot snapshot,
            Environment environment,
            List<VersionMapping> versionMappingList,
            List<VersionSelector> versionSelectorList,
            boolean onlyChanged,
            Date scheduleDate,
            String recurrencePattern,
            String description) throws JSONException {
        Application application = environment.getApplication();
        Map<String, String> properties = new HashMap<>();

        SecurityUser user = UserLookup.getUser();
        ApplicationProcessRequestBuilder builder = new ApplicationProcessRequestBuilder(user, this, environment);
        // Precedence: snapshot first, then version selectors when the list is non-empty, then
        // version mappings. Without a snapshot, versionSelectorList must not be null.
        if (snapshot != null) {
            builder.setSnapshot(snapshot);
        } else {
            if (versionSelectorList.isEmpty()) {
                for (VersionMapping versionMapping : versionMappingList) {
                    builder.addVersionMapping(versionMapping.getComponentVersion());
                }
            } else {
                for (VersionSelector selector : versionSelectorList) {
                    builder.addVersionSelector(selector);
                }
            }
        }

        // Validation and secure-value lookups use the unfilled properties computed without a
        // snapshot.
        PropSheetDefTree unfilledProperties = getUnfilledProperties(application);

        if (submittedProperties != null) {
            Iterator<?> submittedPropertyIterator = submittedProperties.keys();
            while (submittedPropertyIterator.hasNext()) {
                String propertyName = (String) submittedPropertyIterator.next();
                String propValue = submittedProperties.getString(propertyName);
                    // "****" is the masked form of a value. It is replaced by the definition's
                    // default when the name is found in the unfilled tree; an unknown name keeps
                    // the literal text.
                    if (propValue.equals("****")) {
                        PropDef securePropDef = unfilledProperties.getPropDef(propertyName);
                        if (securePropDef != null) {
                            propValue = securePropDef.getDefaultValue();
                        }
                    }
                properties.put(propertyName, propValue);
            }
        }

        // fill in defaults
        for (PropDef propDef : getPropSheetDef().getPropDefList()) {
            if (propDef.getDefaultValue() != null) {
                builder.setProperty(propDef.getName(), propDef.getDefaultValue(), propDef.isSecure());
            }
        }

        // set the user's properties
        for (Map.Entry<String, String> requestProperty : properties.entrySet()) {
            String name = requestProperty.getKey();
            // A value that fails its definition's pattern aborts the whole build with a
            // TranslatableException.
            if (!unfilledProperties.isValueValid(name, requestProperty.getValue())) {
                throw new TranslatableException("Property %s was given an invalid value: %s. The value must match the pattern set in its definition's pattern.", requestProperty.getKey(), requestProperty.getValue());
            }
            String value = requestProperty.getValue();
            boolean secure = unfilledProperties.isPropertySecure(name);

            // Second unmasking, limited to properties the tree marks secure.
            if ( secure && StringUtils.equals(value, "****")) {
                PropDef propDef = unfilledProperties.getPropDef(name);
                if (propDef != null) {
                    value = propDef.getDefaultValue();
                }
            }
            builder.setProperty(name, value, secure);
        }
        builder.setOnlyChanged(onlyChanged);
        builder.setScheduleDate(scheduleDate);
        builder.setRecurrencePattern(recurrencePattern);
        builder.setDescription(description);

        return builder;
    }


    @Override
    public String getRequiredRoleId() {
        return requiredRoleId;
    }


    public void setRequiredRoleId(String requiredRoleId) {
        this.requiredRoleId = requiredRoleId;
        getPersistenceData().setDirty(true);
    }


    /**
     * A null role clears the requirement, letting every user execute.
     */
    public void setRequiredRole(Role requiredRole) {
        String requiredRoleId = null;

        if (requiredRole != null) {
            requiredRoleId = requiredRole.getId();
        }

        setRequiredRoleId(requiredRoleId);
    }


    public boolean userCanExecute(Environment environment) {
        boolean result = false;
        // With no required role, every user may execute. Otherwise the user must hold that role in
        // at least one team that has the environment's security resource. If there are no such
        // teams, the result is false.
        if (requiredRoleId != null) {
            Role userRole = SecurityConfiguration.getRoleFactory().getRoleById(requiredRoleId);

            SecurityUser user = UserLookup.getUser();

            List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(environment.getSecurityResource());
            for (TeamSpace team : teams) {
                List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, user);
                if (roles.contains(userRole)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }

        return result;
    }


    private List<Version> getVersionsForComponent(Component component, List<Version> versionList) {
        List<Version> result = new ArrayList<>();

        for (Version version : versionList) {
            // Keeps only versions belonging to this component, in list order.
            if (version.getComponent().equals(component)) {
                result.add(version);
            }
        }

        return result;
    }


    public String getMetadataType() {
        // Fixed type key, "applicationProcess".
        return METADATA_TYPE;
    }


    private void duplicateCheck(String name) {
        ApplicationProcess duplicateProcess = null;

        Application app = getApplication();
        if (app != null) {
            duplicateProcess = getApplicationProcessFactory().getApplicationProcessForName(app, name);
        }

        ApplicationTemplate appTemplate = getApplicationTemplate();
        if (appTemplate != null) {
            duplicateProcess = getApplicationProcessFactory().getApplicationProcessForName(appTemplate, name);
        }

        // Finding this same process is allowed, so re-setting the current name passes. When both
        // an application and a template are set, the template lookup replaces the application
        // result. With neither, no check is made.
        if (duplicateProcess != null && !duplicateProcess.equals(this)) {
            if (app != null) {
                throw new TranslatableException("An application process named %s already exists for application %s.", name, app.getName());
            }
            else if (appTemplate != null) {
                throw new TranslatableException("An application process named %s already exists for application template %s.", name, appTemplate.getName());
            }
        }
    }


    /**
     * Ensures that this application process is readable.
     *
     * If the user cannot read the application template of this application process,
     * read access is still granted as long as the user can see at least one application
     * that uses that template.
     *
     * @throws SecurityException If the user does not have enough access to read this application process
     */
    public void assertRead() {
        if (applicationId != null) {
            // Called only for its security check; a SecurityException from it propagates and
            // denies read.
            getApplication();
        }

        if (applicationTemplateId != null) {
            try {
                getApplicationTemplate();
            }
            catch (SecurityException e) {
                // The template is loaded as the system user so it can be looked up despite the
                // denial. The application query then runs as the original user again, so read is
                // granted only if that user can see at least one application using the template.
                // Otherwise the original exception is rethrown.
                ApplicationTemplate template = null;

                SecurityUser user = UserLookup.getUser();

                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    template = getApplicationTemplate();
                }
                finally {
                    UserLookup.setUser(user);
                }

                List<Application> applicationsForTemplate = getApplicationFactory().getApplicationsUsingApplicationTemplate(template);
                if (applicationsForTemplate.isEmpty()) {
                    throw e;
                }
            }
        }
    }


    /**
     * Determines if this application process is readable.
     *
     * If the user fails to have enough access, this method returns false instead of throwing.
     *
     * @return Whether or not the user can read this application process.
     * @see ApplicationProcess#assertRead
     */
    public boolean userHasRead() {
        boolean result = true;

        try {
            assertRead();
        }
        catch (SecurityException e) {
            result = false;
        }

        return result;
    }


    /**
     * Deletes this application process.
     */
    public void deleteApplicationProcess() {
        getApplicationProcessFactory().deleteApplicationProcess(this);
    }


    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }


    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }


    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
}
