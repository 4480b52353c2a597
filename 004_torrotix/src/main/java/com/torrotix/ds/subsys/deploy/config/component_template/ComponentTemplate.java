/*
 * Models a versioned, permission-checked component template that holds basic settings, tags and a
 * source-config plugin choice, and reaches its property sheets, definitions, processes and
 * components through factories from FactoryLookup. Each setter first passes a permission check
 * through assertFieldChange or assertAction, where the setter makes one, then marks the shared
 * PersistenceData dirty so the change is saved. Tag changes are applied to this template and then
 * to every active component built on a version of it. setAsLatest promotes the current state: it
 * saves the template, creates any missing environment or resource definition, refreshes every prop
 * sheet built from the definitions, promotes the processes and deletes processes that exist only
 * in the latest set.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Session;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * A component that has a component definition specification and component specific process(es).
 * This specification can be used to form a component with components
 */
public class ComponentTemplate extends SecuredAbstractPersistent
implements Comparable<ComponentTemplate>, Taggable, VCResettable, HasComponentProcess,
        GenericProcessContainer {
    
    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * Used only by addPropSheetDef, to log a component whose definition could not be linked, so
     * that one failure does not stop the loop.
     */
    private static Logger log = Logger.getLogger(ComponentTemplate.class);
    
    /**
     * Shared dirty and deleted state for this object: every setter marks it dirty, and delete only
     * sets the deleted flag rather than removing anything itself.
     */
    private PersistenceData persistenceData = new PersistenceData(this, true);
    
    /**
     * Starts as a freshly generated ID; the UUID constructor replaces it, while the name
     * constructor keeps it and builds the persistence path from it.
     */
    private UUID id = IDGenerator.createID();
    String name;
    String description;
    /**
     * Stored and returned exactly as given; the setter checks no range and no permission.
     */
    int ignoreQualifiers = 0;
    /**
     * May stay null, in which case getComponentType reports STANDARD.
     */
    Component.ComponentType type;
    String sourceConfigPluginName;
    List<Tag> tags = new ArrayList<Tag>();
    /**
     * isActive unboxes this value, so setActive must not be given null.
     */
    Boolean active = true;
    /**
     * Creation time in epoch milliseconds, taken when the object is built; getCreatedDate wraps it
     * in a new Date on each call.
     */
    Long dateCreated = (new Date()).getTime();
    /**
     * ID of the user who created the template, set only by the name constructor; getUser looks it
     * up again on each call.
     */
    String userId;
    
    /**
     * Cache filled on the first call to getSourceConfigPropSheet; being transient, it is empty
     * again after deserialization and is then reloaded from the factory.
     */
    transient PropSheet sourceConfigProperties = null;
    
    /**
     * Rebuilds a template whose ID is already known, then clears the dirty flag so that building
     * the object alone does not mark it for saving.
     */
    protected ComponentTemplate(SecurityResource securityResource, UUID id) {
        super(securityResource);
        this.id = id;
        persistenceData.setDirty(false);
    }
    
    /**
     * Sets the path from the generated ID before setName runs, so the object already has its
     * location when the duplicate-name check and the dirty flag apply. The prop sheet and
     * definition getters are called with their results discarded, so any effect comes from the
     * factory calls alone. UserLookup.getUser must return a user here, or reading its ID fails.
     */
    protected ComponentTemplate(SecurityResource securityResource, String name) {
        super(securityResource);
        this.getPersistenceData().setPath("componentTemplates/" + id);
        setName(name);
        this.getPropSheet();
        this.getPropSheetDef();
        
        getEnvPropSheetDef();
        getResourcePropSheetDef();
        
        SecurityUser user = UserLookup.getUser();
        this.userId = user.getId();
    }
    
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Rejects null and control characters, then looks the name up. It throws only if the name
     * belongs to a template with another ID, so renaming a template to its own name passes. The
     * permission check runs before anything changes, and the security resource's name is kept
     * equal to the template name.
     */
    public void setName(String name) {
        Check.nonNull(name, "new name");
        Validate.checkStringForControlCharacters(name);
        
        ComponentTemplate duplicateCheck = getComponentTemplateFactory()
                .getComponentTemplateForName(name);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException("A component template named %s already exists.",
                    new Object[]{name});
        }
        
        this.assertFieldChange(this.name, name, "Edit Basic Settings");
        this.getSecurityResource().setName(name);
        this.name = name;
        this.getPersistenceData().setDirty(true);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
        this.getPersistenceData().setDirty(true);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.assertFieldChange(this.description, description, 
                "Edit Basic Settings");
        this.description = description;
        this.getPersistenceData().setDirty(true);
    }
    
    public int getIgnoreQualifiers() {
        return ignoreQualifiers;
    }
    
    public void setIgnoreQualifiers(int ignore) {
        this.ignoreQualifiers = ignore;
        this.getPersistenceData().setDirty(true);
    }
    
    public Component.ComponentType getComponentType() {
        if (type == null) {
            return Component.ComponentType.STANDARD;
        }
        return type;
    }

    public void setComponentType(Component.ComponentType type) {
        this.assertFieldChange(this.type, type, 
                "Edit Basic Settings");
        this.type = type;
        this.getPersistenceData().setDirty(true);
    }
    
    /**
     * Returns null when no creation time is stored.
     */
    public Date getCreatedDate() {
        Date result = null;
        if (dateCreated != null) {
            result = new Date(dateCreated);
        }
        return result;
    }
    
    public Long getCreatedTime() {
        return dateCreated;
    }
    
    public SecurityUser getUser() {
        SecurityUser result = null;
        if (this.userId != null) {
            result = SecurityConfiguration.getUserFactory()
                    .getUserById(this.userId);
        }
        return result;
    }
    
    public SourceConfigPlugin getSourceConfigPlugin() {
        return getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
    }
    
    public String getSourceConfigPluginName() {
        return this.sourceConfigPluginName;
    }
    
    /**
     * getSourceConfigPlugin resolves the latest plugin for the stored name, so the comparison is
     * made against that. For example, switching from plugin A to plugin B clears A's values, then
     * gives the sheet B's definition and name and the values from the map. Switching to null
     * clears the sheet and sets the stored name to null. Setting the same plugin again keeps the
     * old values and overwrites them with the map.
     */
    public void setSourceConfigPlugin(SourceConfigPlugin sourceConfigPlugin, 
            Map<String, String> sourceConfigProperties) {
        
        PropSheet sourceConfigPropSheet = this.getSourceConfigPropSheet();
        
        if ((this.getSourceConfigPlugin() != null) 
                && (!this.getSourceConfigPlugin().equals(sourceConfigPlugin))) {
            // plugin is changing, clear any extra properties that were previous plugin
            sourceConfigPropSheet.clear();
        }
        if (sourceConfigPlugin != null) {
            assertFieldChange(this.sourceConfigPluginName, sourceConfigPlugin.getName(), 
                    "Edit Basic Settings");
            this.sourceConfigPluginName = sourceConfigPlugin.getName();
            
            // Returns the same cached sheet as before, because getSourceConfigPropSheet only loads
            // it once.
            sourceConfigPropSheet = this.getSourceConfigPropSheet();
            PropSheetDef componentPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
            sourceConfigPropSheet.setPropSheetDef(componentPropSheetDef);
            sourceConfigPropSheet.setName(componentPropSheetDef.getName());
            sourceConfigPropSheet.setPropValues(sourceConfigProperties);
        }
        else {
            assertFieldChange(this.sourceConfigPluginName, null, 
                    "Edit Basic Settings");
            this.sourceConfigPluginName = null;
        }
        this.getPersistenceData().setDirty(true);
    }
    
    /**
     * Loads the sheet from the factory only while the cache is empty; later calls return the same
     * object.
     */
    public PropSheet getSourceConfigPropSheet() {
        if (sourceConfigProperties == null) {
            sourceConfigProperties = getComponentTemplateFactory()
                    .getSourcePropertiesForTemplate(this);
        }
        return this.sourceConfigProperties;
    }
    
    public PropSheet getPropSheet() {
        return getComponentTemplateFactory().getPropSheetForTemplate(this);
    }
    
    public PropSheetDef getPropSheetDef() {
        return getComponentTemplateFactory().getPropSheetDefForTemplate(this);
    }
    
    public PropSheetDef getEnvPropSheetDef() {
        return getComponentTemplateFactory().getEnvPropSheetDefForTemplate(this);
    }
    
    public PropSheetDef getResourcePropSheetDef() {
        return getComponentTemplateFactory().getResourcePropSheetDefForTemplate(this);
    }
    
    /**
     * Builds the same string the name constructor stores as the persistence path.
     */
    public String getPath() {
        return "componentTemplates/" + getId();
    }

    public List<ComponentProcess> getComponentProcessList() {
        return getComponentProcessFactory().getComponentProcesses(this);
    }
    
    /**
     * Filters the full process list, keeping the order the factory returned.
     */
    public List<ComponentProcess> getActiveComponentProcessList() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        List<ComponentProcess> componentProcessList = getComponentProcessList();
        for (ComponentProcess componentProcess : componentProcessList) {
            if (componentProcess.isActive()) {
                result.add(componentProcess);
            }
        }
        return result;
    }
    
    /**
     * Checks the Delete permission before anything changes. The tags are copied first because
     * removeTag changes the list being read. removeTag also untags the components and needs the
     * Edit Basic Settings permission as well.
     */
    public void delete() {
        this.assertAction("Delete");
        List<Tag> toRemove = new ArrayList<Tag>();
        toRemove.addAll(this.getTags());
        for (Tag tag : toRemove) {
            removeTag(tag);
        }
        persistenceData.setDeleted(true);
    }
    
    /**
     * Equality uses the ID alone, so two loaded versions of one template are equal; setName's
     * duplicate check relies on this.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ComponentTemplate) {
            ComponentTemplate other = (ComponentTemplate) obj;
            result = other.getId().equals(this.getId());
        }
        return result;
    }
    
    /**
     * Computes (31 + classHash) * 31 + idHash, mixing in the runtime class as well as the ID that
     * equals compares.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash *= 31;
        hash += this.getClass().hashCode();
        hash *= 31;
        hash += this.getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() 
                + " (" + this.getName() + ")";
    }

    /**
     * Sorts by name alone; a template with a null name makes this throw.
     */
    @Override
    public int compareTo(ComponentTemplate other) {
        return name.compareTo(other.name);
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
    
    /**
     * Appends without checking for duplicates, so adding a tag twice stores it twice; setTags
     * avoids this through hasTag. Components are tagged while the system user is set, and the
     * session is flushed. The finally block restores the caller's user even if tagging or flushing
     * fails.
     */
    public void addTag(Tag... tags) {
        for (Tag tag: tags) {
            this.tags.add(tag);
        }

        // make sure any versions of the template are tagged
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {            
            // get all active versions of components that are of this template and tag them too
            for (Component component 
                    : getComponentFactory().getActiveComponentsForVersionOfTemplate(this)) {
                component.addTag(tags);
            }

            UDTxManagerLookup.get().getSession().flush();
        }
        finally {
            UserLookup.setUser(user);
        }

        this.getPersistenceData().setDirty(true);
    }

    /**
     * Checks the permission, then removes one occurrence of each tag from the list. Active
     * components are untagged while the caller's own user is still set.
     */
    public void removeTag(Tag... tags) {
        this.assertAction("Edit Basic Settings");
        for (Tag tag: tags) {
            this.tags.remove(tag);
        }

        // untag any versions of the component template
        for (Component component 
                : getComponentFactory().getActiveComponentsForVersionOfTemplate(this)) {
            component.removeTag(tags);
        }
        this.getPersistenceData().setDirty(true);
    }
    
    public boolean hasTag(Tag tag) {
        return tags.contains(tag);
    }

    /**
     * Read-only view over the live list, so later tag changes show through it.
     */
    public List<Tag> getTags() {
        return Collections.unmodifiableList(tags);
    }
    
    /**
     * Copies the current tags because removeTag changes the list. For example, with current tags
     * [a, b] and new tags [b, c], a is removed, b is left as it is and c is added.
     */
    public void setTags(Collection<Tag> tags) {
        // must have edit permission to change the tags
        this.assertAction("Edit Basic Settings");
        
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag)) {
                removeTag(existingTag);
            }
        }

        for (Tag newTag : tags) {
            if (!hasTag(newTag)) {
                addTag(newTag);
            }
        }
    }
    
    /**
     * Every permission check runs before anything is saved. Missing environment or resource
     * definitions are created first, so that all four objects exist before the prop sheets are
     * refreshed and saved.
     */
    public void setAsLatest() {
        this.assertRead();
        this.assertAction("Edit Basic Settings");
        this.assertAction("Manage Processes");
        this.assertAction("Manage Properties");
        this.assertAction("Manage Teams");
        Session sess = VCUtil.getInstance().getSession();
        
        getPersistenceData().setDirty(true);
        sess.saveOrUpdate(this);
        
        // Get current PropSheetDefs and PropSheets
        PropSheetDef epsd = this.getEnvPropSheetDef();
        if (epsd == null) {
            epsd = addEnvPropSheetDefForTemplate(this);
        }
        PropSheetDef rpsd = this.getResourcePropSheetDef();
        if (rpsd == null) {
            rpsd = addResourcePropSheetDefForTemplate(this);
        }
        PropSheetDef psd = this.getPropSheetDef();
        PropSheet ps = this.getPropSheet();
        
        // Update all PropSheets with PropSheetDefs
        updateAllCurrentPropSheetsWithCurrentPropSheetDefs(epsd,rpsd,psd,ps);
        
        epsd.getPersistenceData().setDirty(true);
        rpsd.getPersistenceData().setDirty(true);
        psd.getPersistenceData().setDirty(true);
        ps.getPersistenceData().setDirty(true);
        sess.saveOrUpdate(epsd);
        sess.saveOrUpdate(rpsd);
        sess.saveOrUpdate(psd);
        sess.saveOrUpdate(ps);
        
        // These get the old component processes, and sets their latest
        List<ComponentProcess> oldProcesses = this.getComponentProcessList();
        for (ComponentProcess process : this.getComponentProcessList()) {
            process.setAsLatest();
        }
        
        // Deletes processes that have been deleted on the new version
        ComponentProcessFactory compProcFactory = getComponentProcessFactory();
        List<ComponentProcess> currentProcesses = compProcFactory.getLatestComponentProcesses(this);
        // Leaves only the processes that are not in this version. For example, with old {P1, P2}
        // and latest {P1, P2, P3}, only P3 is deleted. This relies on ComponentProcess equality.
        currentProcesses.removeAll(oldProcesses);
        for (ComponentProcess process : currentProcesses) {
            process.delete();
        }
    }
        
    public List<Component> getAllComponentsForTemplate() {
        return getComponentFactory().getAllComponentsForTemplate(this);
    }
    
    /**
     * Finds the prop sheets built from each of the three definitions, then brings each sheet in
     * line with its definition. The prop sheet passed in is not used here.
     */
    private void updateAllCurrentPropSheetsWithCurrentPropSheetDefs(PropSheetDef epsd, 
            PropSheetDef rpsd, PropSheetDef psd, PropSheet ps) {
        PropSheetLookup lookup = PropertyConfiguration.getInstance().getPropSheetLookup();
        Set<PropSheet> resPropSheets = lookup.getPropSheetsForPropSheetDef(rpsd);
        Set<PropSheet> envPropSheets = lookup.getPropSheetsForPropSheetDef(epsd);
        Set<PropSheet> compPropSheets = lookup.getPropSheetsForPropSheetDef(psd);
        
        updatePropSheetsForPropSheetDef(resPropSheets, rpsd);
        updatePropSheetsForPropSheetDef(envPropSheets, epsd);
        updatePropSheetsForPropSheetDef(compPropSheets, psd);
    }
    
    private void updatePropSheetsForPropSheetDef(Set<PropSheet> pss, PropSheetDef psd) {
        for (PropSheet ps : pss) {
            ps.updateFromPropSheetDef(psd);
        }
    }
    
    /**
     * Always throws, reporting the process name and template name in the message.
     */
    public void handleProcessCollision(String componentProcessName, String componentTemplateName) {
        throw new TranslatableException("A component process named %s " 
                + "already exists for component template %s.",
                new Object[]{componentProcessName, componentTemplateName});
    }
    
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
      
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    /**
     * The retriever returns the environment definition of whichever component it was last given.
     */
    private PropSheetDef addEnvPropSheetDefForTemplate(ComponentTemplate template) {
        String path = getComponentTemplateFactory().getEnvPropSheetDefPath(template);
        ComponentPropSheetDefRetriever retriever = new ComponentPropSheetDefRetriever() {
            @Override
            public PropSheetDef call() throws Exception {
                return getComponent().getEnvironmentPropSheetDef();
            }
        };
        return addPropSheetDef(template, path, retriever);
    }
    
    /**
     * Same as the environment case, but reads each component's resource definition.
     */
    private PropSheetDef addResourcePropSheetDefForTemplate(ComponentTemplate template) {
        String path = getComponentTemplateFactory().getResPropSheetDefPath(template);
        ComponentPropSheetDefRetriever retriever = new ComponentPropSheetDefRetriever() {
            @Override
            public PropSheetDef call() throws Exception {
                return getComponent().getResourcePropSheetDef();
            }
        };
        return addPropSheetDef(template, path, retriever);
    }

    /**
     * Reuses the definition found at the path, emptied of its property definitions, or creates a
     * new versioned one. Each component that follows the latest template version then gets its own
     * definition linked to the result as a template. A failure for one component is logged and the
     * loop goes on.
     */
    private PropSheetDef addPropSheetDef(ComponentTemplate template, String path,
            ComponentPropSheetDefRetriever retriever) {
        // Get or create PropSheetDef for path
        PropSheetDefFactory factory = PropSheetDefFactoryRegistry.getFactory();
        ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
        // Uses version -1, the same value the loop below treats as the latest template version.
        Handle handle = new Handle(path, new Integer(-1));
        PropSheetDef result = factory.getPropSheetDefForHandle(handle);
        if (result != null) {
            for (PropDef propDef : result.getPropDefList()) {
                result.removePropDef(propDef);
            }
        }
        else {
            result = factory.createVersionedPropSheetDef(path, null, null);
        }
        
        List<Component> components = componentFactory.getAllComponentsForTemplate(template);
        for (Component component : components) {
            Integer componentTemplateVersion = component.getComponentTemplateVersion();
            // only components following the latest template version (-1)
            if (componentTemplateVersion.intValue() == -1) {
                retriever.setComponent(component);
                PropSheetDef componentPropSheetDef = null;
                try {
                    componentPropSheetDef = retriever.call();  
                    componentPropSheetDef.setTemplate(result);
                } 
                catch (Exception e) {
                    log.error("Could not update resource prop sheet def for component", e);
                }
            }
        }
        return result;
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }

    /**
     * Turns each linked ID into its process; collecting into a set merges equal results.
     */
    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        Set<UUID> linkedGenericProcessIds = getLinkedGenericProcessIds();
        return linkedGenericProcessIds.stream().map(procId ->
                    FactoryLookup.getProcessFactory().getProcess(procId)
                ).collect(Collectors.toSet());
    }

    /**
     * Gathers the IDs from every process of this template, active or not; the set removes IDs
     * shared by several processes.
     */
    @Override
    public Set<UUID> getLinkedGenericProcessIds() {
        Set<UUID> result = new HashSet<>();
        for (ComponentProcess compProc : getComponentProcessList()) {
            result.addAll(compProc.getLinkedGenericProcessIds());
        }
        return result;
    }
}
