/*
 * Base class for persistent component processes, holding the settings shared by processes owned
 * either by a component (componentId) or by a component template (componentTemplateId). It
 * resolves its owner through factories from FactoryLookup on each call and uses that owner for
 * permission checks: read access, "Manage Processes" for edits and deletion, and name collisions
 * on rename. It walks the process's activity graph to gather unfilled property definitions and the
 * resource inventory changes a run would produce. Most setters mark the persistence data dirty so
 * the change is saved, and several getters turn stored nulls into defaults.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLock;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AbstractComponentProcess 
        extends AbstractPersistentProcess 
        implements ComponentProcess {
    /**
     * Returned by getDefaultWorkingDir whenever the field is null, so a process stored without a
     * value falls back to it.
     */
    public static final String DEFAULT_WORKING_DIR = "${p:resource/work.dir}/${p:component.name}";
    private static final Logger log = Logger.getLogger(ComponentProcess.class);
    /*
     * Attributes
     */
    String defaultWorkingDir = DEFAULT_WORKING_DIR;
    /**
     * Null means no role restriction, in which case userCanExecute returns true for any user.
     */
    String requiredRoleId = null;
    /**
     * Owner of this process; either owner ID may be null, and each non-null one drives owner
     * lookups, permission checks and the name-collision check.
     */
    UUID componentId;
    UUID componentTemplateId;
    /**
     * Boxed so a stored null can appear; isActive reads null as true.
     */
    Boolean active = true;
    Boolean takesVersion = false;
    /**
     * Change type added for this process itself by getResourceInventoryChanges, together with the
     * status named by statusName; null yields an entry with null status and type.
     */
    InventoryChange.ChangeType versionChangeType;
    String statusName;
    InventoryChange.ChangeType configChangeType;


    protected AbstractComponentProcess(UUID id) {
        super(id);
    }

    protected AbstractComponentProcess() {
        super();
    }
    
    /**
     * Sets the name of this component process.
     *
     * @param name the new name.
     */
    @Override
    public void setName(String name) {
        // The length, control-character and collision checks all run before the name is stored, so
        // a failing check leaves the old name in place.
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);
        checkExistingComponentIDForName(name);
        checkExistingComponentTemplateIDForName(name);

        super.restoreName(name);
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#isActive()
     */
    @Override
    public Boolean isActive() {
        // A null flag is read as active and written back to the field, without marking the process
        // dirty.
        if (active == null) {
            active = true;
        }

        return active;
    }

    @Override
    public void setActive(Boolean active) {
        // Null becomes false here, while a null field is read as true by isActive.
        this.active = Boolean.TRUE.equals(active);
        getPersistenceData().setDirty(true);
    }
    
    @Override
    public boolean isDeleted() {
        return getPersistenceData().isDeleted();
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getDefaultWorkingDir()
     */
    @Override
    public String getDefaultWorkingDir() {
        // Same fallback as in isActive: a null field is replaced by the default and kept.
        if (defaultWorkingDir == null) {
            defaultWorkingDir = DEFAULT_WORKING_DIR;
        }
        return defaultWorkingDir;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setDefaultWorkingDir(String)
     */
    @Override
    public void setDefaultWorkingDir(String defaultWorkingDir) {
        // Null is allowed; the next getDefaultWorkingDir call then returns DEFAULT_WORKING_DIR.
        this.defaultWorkingDir = defaultWorkingDir;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#isTakesVersion()
     */
    @Override
    public Boolean isTakesVersion() {
        // Null counts as false, so callers always get TRUE or FALSE.
        return Boolean.TRUE.equals(takesVersion);
    }

    /**
     * Sets the takes version field.
     *
     * @param takesVersion  the takes version field.
     */
    @Override
    public void setTakesVersion(Boolean takesVersion) {
        this.takesVersion = Boolean.TRUE.equals(takesVersion);
        getPersistenceData().setDirty(true);
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponent()
     */
    @Override
    public Component getComponent() {
        Component result = null;
        if (componentId != null) {
            // Looked up through the component factory on every call rather than kept in a field.
            result = getComponentFactory().getComponentForId(componentId);
        }
        // result is null when this process does not belong to a component
        return result;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponentId()
     */
    @Override
    public UUID getComponentId() {
        return componentId;
    }

    @Override
    public ComponentTemplate getComponentTemplate() {
        ComponentTemplate result = null;
        if (componentTemplateId != null) {
            result = getComponentTemplateFactory().getComponentTemplateForId(componentTemplateId);
        }
        // result is null when this process does not belong to a component template
        return result;
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponentTemplateAsAdmin()
     */
    @Override
    public ComponentTemplate getComponentTemplateAsAdmin() {
        // The caller must pass the read check first; only then is the template loaded as the
        // system user, so a template the caller cannot load directly is still returned.
        assertRead();
        ComponentTemplate template = null;
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            template = getComponentTemplate();
        } finally {
            // The caller is restored in the finally block even if the template lookup throws.
            UserLookup.setUser(user);
        }
        return template;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getComponentTemplateId()
     */
    @Override
    public UUID getComponentTemplateId() {
        return componentTemplateId;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getRequiredRoleId()
     */
    @Override
    public String getRequiredRoleId() {
        return requiredRoleId;
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#setRequiredRoleId(String)
     */
    @Override
    public void setRequiredRoleId(String requiredRoleId) {
        this.requiredRoleId = requiredRoleId;
        getPersistenceData().setDirty(true);
    }

    @Override
    public InventoryChange.ChangeType getInventoryActionType() {
        return versionChangeType;
    }

    @Override
    public void setInventoryActionType(InventoryChange.ChangeType type) {
        versionChangeType = type;
        getPersistenceData().setDirty(true);
    }

    @Override
    public InventoryChange.ChangeType getConfigActionType() {
        return configChangeType;
    }

    @Override
    public void setConfigActionType(InventoryChange.ChangeType type) {
        configChangeType = type;
        getPersistenceData().setDirty(true);
    }

    @Override
    public String getStatus() {
        return statusName;
    }

    @Override
    public void setStatus(String status) {
        statusName = status;
        getPersistenceData().setDirty(true);
    }
    
    @Override
    public void delete() {
        // test for permission on any objects that the process is derived from
        Component component = getComponent();
        // Each owner present must grant "Manage Processes"; a process with both IDs set needs the
        // permission on both before it is soft-deleted.
        if (component != null) {
            component.assertAction("Manage Processes");
        }
        ComponentTemplate componentTemplate = getComponentTemplate();
        if (componentTemplate != null) {
            componentTemplate.assertAction("Manage Processes");
        }
        getPersistenceData().setDeleted(true);
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getUnfilledProperties(String)
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix) {
        // Starts with no snapshot and an empty set of visited activity IDs.
        return getUnfilledProperties(prefix, null, new HashSet<UUID>());
    }

    /**
     * Checks the component of this process for another process with the specified name.
     *
     * @param name  the name to check.
     *
     * @throws TranslatableException if another process of the component has the specified name
     */
    private void checkExistingComponentIDForName(String name) {
        // Only processes owned by a component are checked here; template-owned processes go
        // through checkExistingComponentTemplateIDForName.
        if (componentId != null) {
            Component component = getComponent();
            ComponentProcess duplicateProcess = 
                getComponentProcessFactory().getComponentProcessForName(component, name);

            // A match equal to this process is allowed, so renaming a process to its own current
            // name passes.
            if (duplicateProcess != null && !duplicateProcess.equals(this)) {
                throw new TranslatableException(
                    "A component process named %s already exists for component %s.", new Object[] {name, component.getName()});
            }
        }
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getUnfilledProperties(String, Snapshot, Set)
     */
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix, Snapshot snapshot, Set<UUID> filledActivities) {
        // Builds the result from this process's own property sheet, then adds each plugin step's
        // unfilled properties and, through run-process steps, those of the processes they run.
        PropSheetDefTree result = new PropSheetDefTree(prefix, getPropSheetDef());
        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            // add each plugin command activity.
            List<Activity> rawPluginChildren = 
                rootActivity.getDescendantsWithClass(new Class[] { PluginCommandActivity.class });
            for (Activity rawPluginChild : rawPluginChildren) {
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                // Set.add returns false for an ID already recorded, so each activity contributes
                // once even when reached again.
                if (filledActivities.add(pluginChild.getId())) {
                    result.addPropSheetDefTree(pluginChild.getUnfilledProperties());
                }
            }

            List<Activity> rawRunChildren = 
                rootActivity.getDescendantsWithClass(new Class[] { RunComponentProcessActivity.class });
            for (Activity rawRunChild : rawRunChildren) {
                RunComponentProcessActivity runChild = (RunComponentProcessActivity) rawRunChild;
                if (filledActivities.add(runChild.getId())) {
                    // The same filledActivities set is passed on, so IDs stay unique across nested
                    // processes reached through run steps.
                    result.addPropSheetDefTree(
                            runChild.getUnfilledProperties(null, snapshot, filledActivities));
                }
            }
        }

        return result;
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#getResourceInventoryChanges(Resource, Version)
     */
    @Override
    public List<ResourceInventoryChange> getResourceInventoryChanges(
            Resource resource,
            Version version) {
        // Result size is one entry per add/remove inventory activity plus one final entry for this
        // process; for example, one add step, one remove step and a null versionChangeType give
        // three entries, the last with null status and change type.
        List<ResourceInventoryChange> result = new ArrayList<ResourceInventoryChange>();
        
        Activity rootActivity = getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            List<Activity> inventoryChildren = 
                rootActivity.getDescendantsWithClass(
                        new Class[] { AddResourceInventoryActivity.class, RemoveResourceInventoryActivity.class });
            
            String activityStatusName;
            InventoryChange.ChangeType changeType;
            for (Activity rawChild : inventoryChildren) {
                // Anything that is not an add activity is treated as a remove, which holds because
                // the descendants were filtered to just these two classes.
                if (rawChild instanceof AddResourceInventoryActivity) {
                    AddResourceInventoryActivity inventoryChild = (AddResourceInventoryActivity) rawChild;
                    activityStatusName = inventoryChild.getStatusName();
                    changeType = InventoryChange.ChangeType.ADD;
                }
                else {
                    RemoveResourceInventoryActivity inventoryChild = (RemoveResourceInventoryActivity) rawChild;
                    activityStatusName = inventoryChild.getStatusName();
                    changeType = InventoryChange.ChangeType.REMOVE;
                }
                
                // Each entry's status is looked up by the activity's own status name, not by this
                // process's statusName.
                Status status = getStatusFactory().getInventoryStatus(activityStatusName);
                result.add(
                        new ResourceInventoryChange(
                                resource,
                                this,
                                version.getComponent(),
                                status,
                                version,
                                changeType));
            }
        }
        
        // The final entry uses this process's statusName and versionChangeType when a change type
        // is set.
        if (this.versionChangeType != null) {
            Status status = getStatusFactory().getInventoryStatus(this.statusName);
            result.add(
                    new ResourceInventoryChange(
                            resource,
                            this,
                            version.getComponent(),
                            status,
                            version,
                            this.versionChangeType));
        }
        else {
            result.add(
                    new ResourceInventoryChange(
                            resource,
                            this,
                            version.getComponent(),
                            null,
                            version,
                            null));
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#userCanExecute(com.torrotix.ds.subsys.deploy.config.Component) 
     */
    @Override
    public boolean userCanExecute(Component component) {
        // With a required role, the user may execute only if they hold that role in at least one
        // team containing the component's security resource; a component in no team gives false.
        boolean result = false;
        if (requiredRoleId != null) {
            // determine if the current user has the required role
            SecurityUser user = UserLookup.getUser();
            Role userRole = SecurityConfiguration.getRoleFactory().getRoleById(requiredRoleId);
            
            List<TeamSpace> teams = 
                SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(component.getSecurityResource());
            for (TeamSpace team : teams) {
                List<Role> roles = 
                    SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, user);
                // Role match uses List.contains, so it depends on Role equality with the role
                // fetched by ID.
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
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#assertRead()
     */
    @Override
    public void assertRead() {
        if (this.componentId != null) {
            // loading the component checks the current user's access to it
            this.getComponent();
        }
        if (this.componentTemplateId != null) {
            // Only SecurityException is caught; other exceptions from the template lookup
            // propagate unchanged.
            try {
                this.getComponentTemplate();
            }
            catch (SecurityException e) {
                ComponentTemplate template = null;
                
                // load the template as the system user; read is still allowed
                // if any component is returned for the template
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    template = this.getComponentTemplate(); 
                } finally {
                    UserLookup.setUser(user);
                }
                
                // If no component uses the template, the original SecurityException is rethrown,
                // so read is denied exactly as the first lookup reported.
                List<Component> componentsForTemplate = getComponentFactory().getAllComponentsForTemplate(template);
                if (componentsForTemplate.isEmpty()) {
                    throw e;
                }
            }
        }
    }
    
    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#assertEdit()
     */
    @Override
    public void assertEdit() {
        // Each owner present must grant "Manage Processes"; with both IDs set, both are checked in
        // turn.
        if (this.componentId != null) {
            this.getComponent().assertAction("Manage Processes");
        }
        if (this.componentTemplateId != null) {
            this.getComponentTemplate().assertAction("Manage Processes");
        }
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess#userHasRead()
     */
    @Override
    public boolean userHasRead() {
        // Only a SecurityException maps to false; any other exception from assertRead reaches the
        // caller.
        try {
            assertRead();
            return true;
        }
        catch (SecurityException e) {
            return false;
        }
    }
    
    /**
     * Validate that this process can be copied.
     */
    @Override
    public void validateCopy() {
        // Checks run in order: an activity root must exist, no "Run Component Process" step may
        // appear anywhere below it, then structure and subprocess permissions are validated.
        Activity root = getActivityGraph().getRootActivity();
        if (root == null) {
            throw new TranslatableException(
                "A component process must have activity before it can be copied.");
        }
        if (!root.getDescendantsWithClass(new Class[] { RunComponentProcessActivity.class }).isEmpty()) {
            throw new TranslatableException(
                    "Cannot paste processes that use a 'Run Component Process' Step.");
        }

        RootActivityValidator validator = new RootActivityValidator(root);
        
        // throws an exception if invalid
        validator.assertValid();

        // throws an exception if the user does not have permission to the subprocesses
        validator.assertPermissionToSubprocessesForNewProcess();
    }
    
    @Override
    public boolean isLockedBySomeoneElse() {
        // When safe edit is disabled, locks are not consulted and this always returns false.
        if (Features.isSafeEditEnabled()) {
            ProcessLock lock =
                getProcessLockFactory().getLockForProcess(this);

            if (lock != null) {
                // if lock owned by nobody or not us, then locked by someone else
                if (!UserLookup.getUser().equals(lock.getUserHoldingLock())) {
                    return true;
                }
            }
        }

        // there is no lock or we own the lock
        return false;
    }
    
    /**
     * Checks the component template of this process for a colliding process with the specified name.
     *
     * @param processName  the name to check.
     */
    private void checkExistingComponentTemplateIDForName(String processName) {
        // Unlike the component check, a collision here is not thrown directly; the colliding
        // object handles it, given the process name and template name.
        if (componentTemplateId != null) {
            ComponentTemplate componentTemplate = getComponentTemplate();
            
            HasComponentProcess collidingObject = 
                getComponentProcessFactory().findObjectWithCollidingProcess(
                    componentTemplate, this, processName, true);
            
            if (collidingObject != null) {
                collidingObject.handleProcessCollision(processName, componentTemplate.getName());
            }
        }
    }
    
    /**
     * Factories are fetched from FactoryLookup on each call, so this class keeps no factory state.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ProcessLockFactory getProcessLockFactory() {
        return FactoryLookup.getProcessLockFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
