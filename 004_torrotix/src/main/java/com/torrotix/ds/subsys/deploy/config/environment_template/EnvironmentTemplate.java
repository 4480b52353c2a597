/*
 * Holds the settings of an environment template that belongs to an application template, and
 * persists them as a versioned object through its persistence data. Most setters first check the
 * caller's permission for a named action with assertFieldChange, then store the value and mark the
 * object dirty so a later save writes it. A storage path built from the parent application
 * template id and this template's id anchors the versioned property sheet definition. setAsLatest
 * saves this object, brings every derived property sheet up to date with the definition, and then
 * saves the definition. Exempt processes are kept as one comma-separated string of process ids and
 * are resolved through the process factory each time they are read.
 */
package com.torrotix.ds.subsys.deploy.config.environment_template;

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
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.VCResettable;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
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
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class EnvironmentTemplate
extends SecuredAbstractPersistent
implements Comparable<EnvironmentTemplate>, VCResettable {
    private static final long serialVersionUID = 5185499639173497312L;
    
    /**
     * Path segment that getPath inserts between the parent application template id and this
     * template's id.
     */
    public static final String ENVIRONMENT_TEMPLATE_PATH = "/environmentTemplates";
    
    private UUID id = IDGenerator.createID();

    /**
     * Created with this object as owner. Constructors adjust its dirty flag and path, and every
     * setter that marks a change goes through it.
     */
    private PersistenceData persistenceData = new PersistenceData(this, true);

    protected String name;
    
    protected String description;
    
    protected String color;
    
    protected UUID applicationTemplateId;
    
    protected int cleanupCountToKeep = 0;
    
    protected int cleanupDaysToKeep = 0;
    
    /**
     * Held in milliseconds, not days; only getSnapshotDaysToKeep and setSnapshotDaysToKeep convert
     * it. A negative value means unset and is stored as -1.
     */
    protected long snapshotDaysToKeep = 0;
    
    protected long historyDaysToKeep = 365;
    
    protected Boolean enableProcessHistoryCleanup = true;
    
    protected Boolean useSystemDefaultDays = true;
    
    protected Boolean lockSnapshots = false;

    protected Snapshot.SnapshotLockType snapshotLockType;
    
    protected Boolean requireApprovals = false;
    
    protected Boolean noSelfApprovals = false;
    
    protected Boolean requireSnapshot = false;
    
    protected UUID resourceTemplateId;
    
    /**
     * Comma-separated process UUID strings, or null when never set; getExemptProcesses parses it
     * on every call.
     */
    protected String exemptProcesses = null;
    
    protected Long dateCreated = System.currentTimeMillis();
    
    protected String userId;

    protected UUID environmentTypeId;
    
    protected List<VersionCondition> environmentVersionConditions = new ArrayList<VersionCondition>();
    
    /**
     * Leaves every field at its initializer value, including a freshly generated id.
     */
    private EnvironmentTemplate() {
    }
    
    /**
     * Builds an instance from known ids without validation, permission checks or versioning setup,
     * and clears the dirty flag so nothing is saved until a setter runs.
     */
    protected EnvironmentTemplate(SecurityResource resource, UUID id, UUID applicationTemplateId, UUID resourceTemplateId) {
        super(resource);
        
        this.id = id;
        this.applicationTemplateId = applicationTemplateId;
        this.resourceTemplateId = resourceTemplateId;

        persistenceData.setDirty(false);
    }
    
    protected EnvironmentTemplate(String name, SecurityResource resource, ApplicationTemplate appTemplate, ResourceTemplate resTemplate) {
        super(resource);

        // The application template id must be assigned before setName, because the duplicate name
        // check in setName looks up the parent application template by this id.
        this.applicationTemplateId = appTemplate.getId();
        this.resourceTemplateId = resTemplate.getId();

        setName(name);
        // The creator is taken from the current user in UserLookup; getUser later resolves this id
        // through the security user factory.
        this.userId = UserLookup.getUser().getId();

        // Runs last, because getPath needs both applicationTemplateId and id to be set.
        setupVersioningAndMarkDirty();
    }
    
    /**
     * Sets the persistence path, creates a versioned property sheet definition under getPath() +
     * "/propSheetDef" (the same path getPropSheetDef reads), and creates the approval process for
     * this template. It leaves the object flagged dirty.
     */
    private void setupVersioningAndMarkDirty() {
        getPersistenceData().setPath(getPath());
        PropSheetDefFactoryRegistry.getFactory().createVersionedPropSheetDef(
                getPath() + "/propSheetDef", null, null);
        getApprovalProcessFactory().createApprovalProcess(this);
        
        getPersistenceData().setDirty(false);
        getPersistenceData().setDirty(true);
    }
    
    /**
     * @return the instance ID.
     */
    public UUID getId() {
        return id;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setName(String name) {

        // A name that is blank or only whitespace becomes null here, before the length and control
        // character checks.
        name = StringUtil.trimToNull(name);        
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);
        
        // The permission check and the duplicate check both run before anything is assigned, so a
        // thrown exception leaves the name unchanged on both this object and its security
        // resource.
        this.assertFieldChange(this.name, name, "Edit Basic Settings");
        this.duplicateCheck(name);
        
        // Keeps the security resource's name in step with the template name.
        getSecurityResource().setName(name);
        this.name = name;
        getPersistenceData().setDirty(true);
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.assertFieldChange(this.description, description, "Edit Basic Settings");
        
        this.description = description;
        getPersistenceData().setDirty(true);
    }

    /**
     * @return the createdDate
     */
    public Date getCreatedDate() {
        // Returns null when no creation time is held; otherwise returns a new Date built from the
        // stored epoch milliseconds.
        Date result = null;
        if (dateCreated != null) {
            result = new Date(dateCreated);
        }

        return result;
    }

    /**
     * @return the createdTime
     */
    public Long getCreatedTime() {
        return dateCreated;
    }

    /**
     * @return the user
     */
    public SecurityUser getUser() {
        SecurityUser result = null;
        if (userId != null) {
            // The user is looked up on every call, not cached.
            result = SecurityConfiguration.getUserFactory().getUserById(userId);
        }
        
        return result;
    }
    
    public void setColor(String color) {
        this.assertFieldChange(this.color, color, "Edit Basic Settings");
        
        this.color = color;
        getPersistenceData().setDirty(true);
    }

    public String getColor() {
        String result = this.color;
        if (result == null) {
            // A template that never had a color set reports white.
            result = "#ffffff";
        }
        
        return result;
    }
    
    public boolean isRequireApprovals() {
        return requireApprovals;
    }

    public void setRequireApprovals(boolean requireApprovals) {
        this.assertFieldChange(this.requireApprovals, 
                requireApprovals, "Manage Approval Processes");
        
        this.requireApprovals = requireApprovals;
        getPersistenceData().setDirty(true);
    }
    
    /**
     * @return the noSelfApprovals
     */
    public boolean isNoSelfApprovals() {
        return noSelfApprovals;
    }

    /**
     * @param noSelfApprovals the noSelfApprovals to set
     */
    public void setNoSelfApprovals(boolean noSelfApprovals) {
        this.assertFieldChange(this.noSelfApprovals, 
                noSelfApprovals, "Manage Approval Processes");

        this.noSelfApprovals = noSelfApprovals;
        getPersistenceData().setDirty(true);
    }

    public ApprovalProcess getApprovalProcess() {
        // The approval process is looked up by this template each time;
        // setupVersioningAndMarkDirty creates it when a new template is built.
        return getApprovalProcessFactory()
                .getApprovalProcessForEnvironmentTemplate(this);
    }
    
    public Boolean isRequireSnapshot() {
        return requireSnapshot;
    }
    
    public void setRequireSnapshot(Boolean requireSnapshot) {
        this.requireSnapshot = requireSnapshot;
    }
    
    public ApplicationTemplate getApplicationTemplate() {
        return getApplicationTemplateFactory()
                .getApplicationTemplateById(applicationTemplateId);
    }
    
    public UUID getApplicationTemplateId() {
        return applicationTemplateId;
    }
    
    public void setResourceTemplate(ResourceTemplate resourceTemplate) {
        setResourceTemplateId(resourceTemplate.getId());
    }

    public void setResourceTemplateId(UUID resourceTemplateId) {
        this.resourceTemplateId = resourceTemplateId;
        getPersistenceData().setDirty(true);
    }
    
    
    public ResourceTemplate getResourceTemplate() {
        ResourceTemplate result = null;
        if (this.resourceTemplateId != null) {
            // Delegates to the environment template factory, which is given the whole template
            // rather than the id; no lookup happens while the id is null.
            result = getEnvironmentTemplateFactory().getResourceTemplate(this);
        }
        
        return result;
    }
    
    protected EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }
    
    public UUID getResourceTemplateId() {
        return resourceTemplateId;
    }
    
    public PropSheetDef getPropSheetDef() {
        // The handle pairs the definition path with this object's current commit, so the
        // definition returned matches the version of the template that was loaded.
        Handle handle = new Handle(getPath() + "/propSheetDef", 
                Long.valueOf(getPersistenceData().getCommit()));
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    /**
     * Produces "applicationTemplates/<applicationTemplateId>/environmentTemplates/<id>". Both ids
     * must be non-null, since toString is called on each.
     */
    public String getPath() {
        return new StringBuilder().append("applicationTemplates/")
                .append(applicationTemplateId.toString())
                .append(ENVIRONMENT_TEMPLATE_PATH)
                .append("/").append(id.toString()).toString();
    }
    
    /**
     * For cleanup - the number of days to keep
     * @return the cleanupDaysToKeep
     */
    public int getCleanupDaysToKeep() {
        return cleanupDaysToKeep;
    }

    /**
     * For cleanup - sets the number of days to keep
     * @param cleanupDaysToKeep the cleanupDaysToKeep to set
     */
    public void setCleanupDaysToKeep(int cleanupDaysToKeep) {
        this.assertFieldChange(
                this.cleanupDaysToKeep, cleanupDaysToKeep, "Edit Basic Settings");
        this.cleanupDaysToKeep = cleanupDaysToKeep;
        getPersistenceData().setDirty(true);
    }
    
    /**
     * For cleanup - the number of days to keep a snapshot version
     * @return the snapshotDaysToKeep in days, or -1 if not set
     */
    public long getSnapshotDaysToKeep() {
        // Converts stored milliseconds back to whole days by integer division by 86,400,000. For
        // example, 604,800,000 gives 7, and any negative stored value gives -1.
        if (this.snapshotDaysToKeep < 0) {
            return -1;
        }
        else {
            return this.snapshotDaysToKeep / (1000 * 60 * 60 * 24);
        }
    }

    /**
     * For cleanup - Set the number of days to keep a snapshot version
     * @param days the snapshotDaysToKeep to set in DAYS
     */
    public void setSnapshotDaysToKeep(long days) {
        // The permission check compares values in days: the current value from the getter against
        // the new value, with every negative input first collapsed to -1.
        this.assertFieldChange(
                this.getSnapshotDaysToKeep(), days > -1 ? days : -1, "Edit Basic Settings");
        if (days > -1) {
            // stored in milliseconds
            this.snapshotDaysToKeep = days * (1000 * 60 * 60 * 24);
        }
        else {
            this.snapshotDaysToKeep = -1;
        }
        getPersistenceData().setDirty(true);
    }

    /**
     * For cleanup - the number of versions to keep
     * @return the cleanupCountToKeep
     */
    public int getCleanupCountToKeep() {
        return cleanupCountToKeep;
    }

    /**
     * For cleanup - set the number of versions to keep
     * @param cleanupCountToKeep the cleanupCountToKeep to set
     */
    public void setCleanupCountToKeep(int cleanupCountToKeep) {
        this.assertFieldChange(
                this.cleanupCountToKeep, cleanupCountToKeep, "Edit Basic Settings");
        this.cleanupCountToKeep = cleanupCountToKeep;
        getPersistenceData().setDirty(true);
    }

    /**
     * @return the enableProcessHistoryCleanup
     */
    public Boolean isEnableProcessHistoryCleanup() {
        return enableProcessHistoryCleanup;
    }

    /**
     * @param enableProcessHistoryCleanup false if cleanup should be disabled
     */
    public void setEnableProcessHistoryCleanup(Boolean enableProcessHistoryCleanup) {
        this.assertFieldChange(
                this.enableProcessHistoryCleanup, enableProcessHistoryCleanup, "Edit Basic Settings");
        this.enableProcessHistoryCleanup = enableProcessHistoryCleanup;
        getPersistenceData().setDirty(true);
    }

    /**
     * @return the useSystemDefaultDays
     */
    public Boolean isUseSystemDefaultDays() {
        return useSystemDefaultDays;
    }

    /**
     * @param useSystemDefaultDays the useSystemDefaultDays to set
     */
    public void setUseSystemDefaultDays(Boolean useSystemDefaultDays) {
        this.assertFieldChange(
                this.useSystemDefaultDays, useSystemDefaultDays, "Edit Basic Settings");
        this.useSystemDefaultDays = useSystemDefaultDays;
        getPersistenceData().setDirty(true);
    }

    /**
     * @return the historyDaysToKeep
     */
    public long getHistoryDaysToKeep() {
        return historyDaysToKeep;
    }

    /**
     * @param historyDaysToKeep the historyDaysToKeep to set
     */
    public void setHistoryDaysToKeep(long historyDaysToKeep) {
        this.assertFieldChange(
                this.historyDaysToKeep, historyDaysToKeep, "Edit Basic Settings");
        this.historyDaysToKeep = historyDaysToKeep;
        getPersistenceData().setDirty(true);
    }

    /**
     * @return the lockSnapshots
     */
    public Boolean isLockSnapshots() {
        return lockSnapshots;
    }

    /**
     * @param lockSnapshots the lockSnapshots to set
     */
    public void setLockSnapshots(Boolean lockSnapshots) {
        this.assertFieldChange(
                this.lockSnapshots, lockSnapshots, "Edit Basic Settings");
        this.lockSnapshots = lockSnapshots;
        getPersistenceData().setDirty(true);
    }

    /**
     * @return the SnapshotLockType
     */
    public Snapshot.SnapshotLockType getSnapshotLockType() {
        return snapshotLockType;
    }

    /**
     * @param snapshotLockType the snapshotLockType to set
     */
    public void setSnapshotLockType(Snapshot.SnapshotLockType snapshotLockType) {
        this.assertFieldChange(
                this.snapshotLockType, snapshotLockType, "Edit Basic Settings");
        this.snapshotLockType = snapshotLockType;
        getPersistenceData().setDirty(true);
    }

    @Override
    public void setAsLatest() {
        // Requires read access plus all four edit actions before anything is saved, so a missing
        // permission aborts the call before any write.
        assertRead();
        assertAction("Edit Basic Settings");
        assertAction("Manage Approval Processes");
        assertAction("Manage Properties");
        assertAction("Manage Teams");
        
        Session session = VCUtil.getInstance().getSession();

        // save configuration object        
        getPersistenceData().setDirty(true);
        // The template is saved before the property sheets, so the sheets are refreshed against a
        // definition whose owning template is already stored.
        session.saveOrUpdate(this);
        
        // update prop sheets
        PropSheetDef envPropDefs = getPropSheetDef();
        PropSheetLookup lookup = 
            PropertyConfiguration.getInstance().getPropSheetLookup();
        Set<PropSheet> envPropSheets = lookup.getPropSheetsForPropSheetDef(
                envPropDefs);
        // Every property sheet created from this definition is brought into line with the
        // definition's current contents.
        for (PropSheet envPropSheet : envPropSheets) {
            envPropSheet.updateFromPropSheetDef(envPropDefs);
        }
        
        // save prop sheet definition
        envPropDefs.getPersistenceData().setDirty(true);
        // The definition is marked dirty and saved explicitly, because saving the template does
        // not save it.
        session.saveOrUpdate(envPropDefs);
    }
    
    public Set<ApplicationProcess> getExemptProcesses() {
        List<ApplicationProcess> result = new ArrayList<ApplicationProcess>();
        if (exemptProcesses != null) {
            // Empty tokens, such as those from an empty string, are skipped. A token that is not a
            // valid UUID makes UUID.fromString throw IllegalArgumentException.
            for (String processIdString : exemptProcesses.split(",")) {
                if (!StringUtils.isEmpty(processIdString)) {
                    UUID processId = UUID.fromString(processIdString);
                    ApplicationProcess process = getApplicationProcessForId(processId);
                    // Ids that no longer resolve to a process are dropped silently rather than
                    // reported.
                    if(process != null) {
                        result.add(process);
                    }
                }
            }
        }
        // Returns a new mutable set on each call, so duplicate ids collapse to one process.
        // addExemptProcess and removeExemptProcess rely on being able to change this set.
        return new HashSet<ApplicationProcess>(result);
    }
    
    public String getExemptProcessesString() {
        return exemptProcesses;
    }
    
    public void addExemptProcess(ApplicationProcess process) {
        // Read, modify and write back: the set is rebuilt from the stored string, so exempt ids
        // that no longer resolve are left out of the new value.
        Set<ApplicationProcess> processList = getExemptProcesses();
        processList.add(process);
        setExemptProcesses(processList);
    }
    
    public void removeExemptProcess(ApplicationProcess process) {
        Set<ApplicationProcess> processList = getExemptProcesses();
        processList.remove(process);
        setExemptProcesses(processList);
    }
    
    public void clearExemptProcesses() {
        // An empty collection makes setExemptProcesses store an empty string, not null.
        setExemptProcesses(new ArrayList<ApplicationProcess>());
    }
    
    public String getExemptProcessIds() {
        return this.exemptProcesses;
    }

    public List<VersionCondition> getVersionConditionList() {
        // Read-only view. Changes must go through clearVersionConditions or addVersionCondition,
        // which also mark the object dirty.
        return Collections.unmodifiableList(this.environmentVersionConditions);
    }
    
    public void clearVersionConditions() {
    	this.environmentVersionConditions.clear();
        getPersistenceData().setDirty(true);
    }
    
    public void addVersionCondition(EnvironmentTemplateVersionCondition condition) {
    	this.environmentVersionConditions.add(condition);
        getPersistenceData().setDirty(true);
    }

    public UUID getEnvironmentTypeId() {
        return environmentTypeId;
    }

    public void setEnvironmentTypeId(UUID environmentTypeId) {
        this.environmentTypeId = environmentTypeId;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the id, so two loaded copies of the same template compare equal
        // even when their fields differ.
        boolean result = false;
        if (obj instanceof EnvironmentTemplate) {
            EnvironmentTemplate other = (EnvironmentTemplate) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Combines the runtime class hash and the id hash as 31 * (31 + classHash) + idHash.
        hash = (hash * 31) + this.getClass().hashCode();
        hash = (hash * 31) + getId().hashCode();
        return hash;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() 
            + " (" + this.getName() + ")";
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(EnvironmentTemplate other) {
        // Orders by name in case-sensitive String order; both names must be non-null.
        return name.compareTo(other.name);
    }

    /**
     * Ensure an environment template with the same name does not exist in the
     * parent application template.
     */
    private void duplicateCheck(String name) {
        ApplicationTemplate parent = getApplicationTemplate();
        if (parent != null) {
            // The duplicate name lookup runs only when the parent has a relative version above
            // zero; otherwise no check is made.
            if(parent.getPersistenceData().getRelativeVersion() > 0) {
                EnvironmentTemplate duplicateCheck = 
                        getEnvironmentTemplateFactory().getLatestEnvironmentTemplateForName(parent, name);
                // The template found is compared by id, so renaming a template to its own current
                // name does not throw.
                if (duplicateCheck != null && !duplicateCheck.equals(this)) {
                    throw new TranslatableException(
                            "An environment template named %s already exists.", name);
                }
            }
        }
    }
    
    private void setExemptProcesses(Collection<ApplicationProcess> processes) {
        String value = "";
        boolean isFirst = true;
        // Each later id is put in front of the existing value, so processes A, B, C give "C,B,A".
        // Order is not preserved, but getExemptProcesses returns a set anyway.
        for (ApplicationProcess process : processes) {
            if(isFirst) {
                value = process.getId().toString();
                isFirst = false;
            }
            else {
                value = process.getId() + "," + value;
            }
        }
        // The permission check compares the string form of the currently resolved set with the
        // string form of the new collection, and it runs before the new value is stored.
        assertFieldChange(getExemptProcesses().toString(), processes.toString(), "Edit Basic Settings");
        exemptProcesses = value;
    }

    public void setApplicationTemplateIfNotSet(ApplicationTemplate applicationTemplate) {
        // Replaces the parent id unconditionally and then re-runs versioning setup, which creates
        // a new property sheet definition and approval process under the new path.
        this.applicationTemplateId = applicationTemplate.getId();
        setupVersioningAndMarkDirty();
    }

    public void setExemptProcessesByIds(List<UUID> processIds) {
        StringBuilder newValue = new StringBuilder();
        
        for (UUID id : processIds) {
            // Null ids are skipped. For example, [A, null, B] first builds "A,B," and then has its
            // trailing comma cut off, giving "A,B".
            if (id != null) {
                newValue.append(id.toString() + ",");
            }
        }
        
        if (newValue.length() > 0) {
            // Truncates at the last comma, which removes only the trailing separator. If every id
            // is null the builder stays empty, and an empty string is stored.
            newValue.setLength(newValue.lastIndexOf(","));
        }

        // The permission check compares the resolved process set with the raw id list in string
        // form, so the two sides are in different formats.
        this.assertFieldChange(getExemptProcesses().toString(), processIds.toString(), 
                "Edit Basic Settings");
        this.exemptProcesses = newValue.toString();
    }
    
    public ApplicationProcess getApplicationProcessForId(UUID processId) {
        return getApplicationProcessFactory().getApplicationProcessForId(processId);
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
    
    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }
}
