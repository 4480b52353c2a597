/*
 * Models a deploy template that is versioned and checked for permissions, identified by a UUID
 * whose storage path is "applicationTemplates/<id>". Each setter first checks the caller's rights
 * through assertFieldChange or assertAction, then marks the PersistenceData dirty so that a later
 * persist or session save writes the change. The property sheet definition, the processes and the
 * environment templates are not kept in fields. They are looked up through factories keyed on this
 * template, or on its path and commit. setAsLatest saves this version and its property sheet
 * definition, calls setAsLatest on each of its children, and deletes any latest children that this
 * version does not contain.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Session;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.VCResettable;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A {@link ApplicationTemplate} is an abstracted approach what it means to deploy 
 * some package to environments. The object is meant to capture process flow and relationship
 * definitions between abstract resources.
 */
public class ApplicationTemplate extends SecuredAbstractPersistent 
        implements Comparable<ApplicationTemplate>, VCResettable {
    private static final long serialVersionUID = -4623978056735610273L;
    
    
    /**
     * Prefix that getPath joins with the id, and which the property sheet definition path also
     * starts with.
     */
    public static final String APPLICATION_TEMPLATE_PATH = "applicationTemplates";
    
    // Persistent state -------------------------------------------------------
    private UUID id = IDGenerator.createID();
    
    /**
     * Holds the dirty flag, path and commit for this object; every mutator sets dirty here, and
     * getPropSheetDef reads the commit from it.
     */
    private PersistenceData persistenceData = new PersistenceData(this, true);
    
    protected String name;
    
    protected String description;
    
    /**
     * Defaults to construction time in milliseconds; ApplicationTemplateVCHelper overwrites it
     * with the stored value when loading.
     */
    protected Long dateCreated = System.currentTimeMillis();
    
    /**
     * Only the creator's id is stored; getUser resolves it to a SecurityUser on each call.
     */
    protected String userId;
    
    protected NotificationScheme notificationScheme;
    
    /**
     * New templates enforce complete snapshots unless changed; loading from XML replaces this
     * default.
     */
    protected Boolean enforceCompleteSnapshots = true;
    
    /**
     * A set, so requirements equal by tag, type and number collapse into one entry.
     */
    protected Set<TagRequirement> tagRequirements;
    
    //***************************************************************************
    // Ctor
    //***************************************************************************
    /**
     * Empty constructor for persistence API
     */
    private ApplicationTemplate() {
        // Initialised so that add and clear work on an instance built by the persistence layer.
        tagRequirements = new HashSet<TagRequirement>();
    }
    
    /**
     * Used by ApplicationTemplateVCHelper to rebuild a stored template from its existing resource
     * and id.
     */
    protected ApplicationTemplate(SecurityResource resource, UUID id) {
        super(resource);

        this.id = id;
        this.tagRequirements = new HashSet<TagRequirement>();
        
        // Loading must not count as an edit, so the object starts clean even though its fields are
        // filled in afterwards.
        getPersistenceData().setDirty(false);
    }

    /**
     * Creates a new template, generating a fresh id through the field initialiser and a property
     * sheet definition under its path.
     */
    protected ApplicationTemplate(String name, SecurityResource securityResource) {   
        super(securityResource);
        tagRequirements = new HashSet<TagRequirement>();
        
        // The real caller is captured first so that userId records the creator and the finally
        // block can restore them.
        SecurityUser user = UserLookup.getUser();
        try {
            // The name checks and the creation of the property sheet definition below run as the
            // system user, not as the caller.
            SecurityUser systemUser = UserLookup.getSystemUser();
            UserLookup.setUser(systemUser);
            
            setName(name);
            
            // The path depends only on id, which is already set, so it can be stored before
            // anything is saved.
            getPersistenceData().setPath(getPath());

            userId = user.getId();
            
            // Creates the definition at "<path>/propSheetDef", the same path getPropSheetDef
            // builds its handle from.
            PropSheetDefFactoryRegistry.getFactory().createVersionedPropSheetDef(
                    getPath() + "/propSheetDef", null, null);
        } finally {
            // Restores the caller in every case, including when setName throws because the name is
            // a duplicate.
            UserLookup.setUser(user);
        }
    }
    
    //***************************************************************************
    // Accessors
    //***************************************************************************
    public UUID getId() {
        return id;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        // Surrounding whitespace is removed before validation, so "  Web  " is stored and compared
        // as "Web".
        name = StringUtil.trimToNull(name);

        Validate.checkStringLength(name, 1, 255, "name");
        
        // Setting the current name again does nothing: there is no permission check, no uniqueness
        // query and no dirty flag.
        if (!name.equals(this.name)) {
            assertFieldChange(this.name, name, "Edit Basic Settings");

            // Uniqueness is queried only for a real change, so a template never collides with its
            // own current name.
            boolean nameExists = getApplicationTemplateFactory().
                    doesApplicationTemplateWithNameExist(name);
            if (nameExists) {
                throw new TranslatableException("An application template named %s already exists.",
                        new Object[]{name});
            }
            
            Validate.checkStringForControlCharacters(name);
            // Keeps the security resource's name in step with the template name.
            getSecurityResource().setName(name);
            this.name = name;
            getPersistenceData().setDirty(true);
        }
    }

    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        // Unlike setName, the value is not trimmed, and the object is marked dirty even when the
        // description is unchanged.
        assertFieldChange(this.description, description, "Edit Basic Settings");
        this.description = description;
        getPersistenceData().setDirty(true);
    }
    
    public Date getCreatedDate() {
        // Returns a new Date on each call, or null when no creation time is set.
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
        
        if (userId != null) {
            // Looks the user up through the security user factory each time rather than caching
            // it.
            result = SecurityConfiguration.getUserFactory().getUserById(userId);
        }
        
        return result;
    }
    
    public NotificationScheme getNotificationScheme() {
        return notificationScheme;
    }
    
    public void setNotificationScheme(NotificationScheme notificationScheme) {
        assertFieldChange(this.notificationScheme, notificationScheme, "Edit Basic Settings");
        this.notificationScheme = notificationScheme;
        getPersistenceData().setDirty(true);
    }
    
    public PropSheetDef getPropSheetDef() {
        // The handle pairs the definition path with this template's current commit, so a loaded
        // old version reads its matching definition. For example, commit 42 gives
        // ("applicationTemplates/<id>/propSheetDef", 42).
        Handle handle = new Handle(getPath() + "/propSheetDef", Long.valueOf(getPersistenceData().getCommit()));
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }
    
    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
    
    public List<ApplicationProcess> getApplicationProcessList() {
        // Asks the factory for the processes belonging to this template. setAsLatest contrasts
        // this list with getLatestApplicationProcesses.
        return getApplicationProcessFactory().getApplicationProcesses(this);
    }
    
    public List<EnvironmentTemplate> getEnvironmentTemplateList() {
        EnvironmentTemplateFactory factory = FactoryLookup.getEnvironmentTemplateFactory();
        return factory.getEnvironmentTemplates(this);
    }
    
    public String getPath() {
        // For example, an id of 1b2c… yields "applicationTemplates/1b2c…".
        return APPLICATION_TEMPLATE_PATH + "/" + id.toString(); 
    }

    public Set<TagRequirement> getTagRequirements() {
        // Returns the live set, so changes made through it skip the permission check and the dirty
        // flag that addTagRequirement applies.
        return tagRequirements;
    }

    public void addTagRequirement(TagRequirement tagRequirement) {
        // Adding a requirement requires the "Manage Component Tags" action before the set is
        // touched.
        assertAction("Manage Component Tags");
        tagRequirements.add(tagRequirement);
        getPersistenceData().setDirty(true);
    }
    
    public void addTagRequirement(Tag tag, int number, TagRequirement.TagRequirementType type) {
        TagRequirement tagRequirement = new TagRequirement(tag, number, type);
        addTagRequirement(tagRequirement);
    }
    
    public void clearTagRequirements() {
        // Marks the object dirty even when the set was already empty.
        tagRequirements.clear();
        getPersistenceData().setDirty(true);
    }
    
    public boolean isEnforceCompleteSnapshots() {
        return enforceCompleteSnapshots;
    }
    
    public void setEnforceCompleteSnapshots(boolean enforceCompleteSnapshots) {
        // The primitive argument is boxed to match the Boolean field passed to assertFieldChange.
        assertFieldChange(this.enforceCompleteSnapshots, enforceCompleteSnapshots, "Edit Basic Settings");
        this.enforceCompleteSnapshots = enforceCompleteSnapshots;
        getPersistenceData().setDirty(true);
    }

    @Override
    public void setAsLatest() {
        // The caller needs read access and every one of the seven actions below, because this
        // rewrites settings, properties and children at once.
        assertRead();
        assertAction("Edit Basic Settings");
        assertAction("Manage Blueprints");
        assertAction("Manage Component Tags");
        assertAction("Manage Environment Templates");
        assertAction("Manage Processes");
        assertAction("Manage Properties");
        assertAction("Manage Teams");
        
        Session session = VCUtil.getInstance().getSession();
        
        // The template is forced dirty so the session writes it as a new state, even with no field
        // edited.
        getPersistenceData().setDirty(true);
        session.saveOrUpdate(ApplicationTemplate.this);
                
        // reset the versioned prop sheets
        PropSheetDef appPropDefs = getPropSheetDef();
        PropSheetLookup lookup = PropertyConfiguration.getInstance().getPropSheetLookup();
        
        // Each property sheet built from this definition is brought back in line with the
        // definition at this version.
        Set<PropSheet> appPropSheets = lookup.getPropSheetsForPropSheetDef(appPropDefs);
        for (PropSheet appPropSheet : appPropSheets) {
            appPropSheet.updateFromPropSheetDef(appPropDefs);
        }
        
        // The definition is saved in the same session after its sheets are updated.
        appPropDefs.getPersistenceData().setDirty(true);
        session.saveOrUpdate(appPropDefs);
        
        // reset the children (only environment templates and processes for a template)
        List<ApplicationProcess> oldProcesses = getApplicationProcessList();
        for (ApplicationProcess process : oldProcesses) {
            process.setAsLatest();
        }
        
        List<EnvironmentTemplate> oldEnvTemplates = getEnvironmentTemplateList();
        for (EnvironmentTemplate envTemplate : oldEnvTemplates) {
            envTemplate.setAsLatest();
        }
        
        ApplicationProcessFactory appProcFactory = 
                FactoryLookup.getApplicationProcessFactory();
        List<ApplicationProcess> currentProcesses = 
                appProcFactory.getLatestApplicationProcesses(this);
        // What remains are latest processes absent from this version's list, as judged by the
        // processes' equals. These are then deleted.
        currentProcesses.removeAll(oldProcesses);
        
        for (ApplicationProcess process : currentProcesses) {
            // Processes are deleted through their own delete method, while environment templates
            // below go through their factory.
            process.delete();
        }
        
        EnvironmentTemplateFactory envTempFactory = 
                FactoryLookup.getEnvironmentTemplateFactory();
        List<EnvironmentTemplate> currentTemplates = 
                envTempFactory.getLatestEnvironmentTemplates(this);
        // Same comparison for environment templates: those latest only and not in this version are
        // removed.
        currentTemplates.removeAll(oldEnvTemplates);
        
        for (EnvironmentTemplate envTemplate : currentTemplates) {
            envTempFactory.delete(envTemplate);
        }
    }
    
    // Helpers ----------------------------------------------------------------
    public ApplicationProcess getApplicationProcessForName(String name) {
        return getApplicationProcessFactory().getApplicationProcessForName(this, name);
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Equality depends only on the id, so different versions of one template compare equal.
        if (obj instanceof ApplicationTemplate) {
            ApplicationTemplate other = (ApplicationTemplate) obj;
            result = (other.getId().equals(this.getId()));
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        // Mixes in the runtime class and then the id, with the usual multiplier of 31.
        hash = hash * 31 + this.getClass().hashCode();
        
        hash = hash * 31 + this.getId().hashCode();
        
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    @Override
    public int compareTo(ApplicationTemplate other) {
        // Sorts by name in String order, which is case-sensitive, not by id.
        return name.compareTo(other.name);
    }
    
    // Private ----------------------------------------------------------------

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    public static ApplicationTemplate getTransientApplicationTemplate() {
        return null;
    }

    public void persist() {
        // The object is marked dirty before the save so the factory writes it even when no setter
        // ran.
        getPersistenceData().setDirty(true);
        getApplicationTemplateFactory().saveOrUpdate(this);
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
    
    public List<ApplicationProcess> getLatestApplicationProcesses() {
        // Returns the factory's latest processes for this template, the same query setAsLatest
        // compares against.
        return getApplicationProcessFactory().getLatestApplicationProcesses(this);
    }
}
