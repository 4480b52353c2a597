/*
 * Models a deployment environment of an application as a persisted, secured entity. It holds
 * approval, snapshot-locking and clean-up settings, and it maps base resources whose descendants
 * are the resources that serve components. It reads the InventoryService to report the desired and
 * current inventory, the latest snapshot, and which incremental versions still matter. When
 * templateId is set, the version conditions, approval process and template property definitions
 * come from an environment template, which is cached in a transient field and reloaded when the
 * version differs. Setters call assertFieldChange with a permission name before they change state.
 * Several lookups switch the current user to the admin user and restore the previous user in a
 * finally block.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.Length;

/**
 * Cached read-write in the "deployServerCache" region. The table allows one name per application,
 * and setName performs the same check in memory before a save.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="ds_environment", 
       uniqueConstraints=@UniqueConstraint(columnNames={"application_id" ,"name"}))
public class Environment extends SecuredExecutableAbstractEntity<UUID> 
implements HasLastModified {
    private static final long serialVersionUID = -9158496608386412787L;
    // Assigned when the object is built, not by the database, so equals, hashCode, getPath and the
    // prop sheet paths can be used inside the constructors before anything is saved.
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    // Written only through setName, which trims it and checks both its length and that no other
    // environment of the application already uses it.
    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;
    
    // The yes_no type stores the Boolean as a Y/N character column. The same applies to each flag
    // below that carries it.
    @NotNull
    @Column(name="active")
    @Type(type="yes_no")
    private Boolean active = true;
    
    // Position among the application's environments. The first constructor sets it to one more
    // than the order of the application's last environment. The template constructor leaves it at
    // 0.
    @NotNull
    @Column(name="index_order")
    private Integer order;
    
    @Column(name="description")
    @Length(max=255)
    private String description;
    
    // Null is stored as is, but getColor reports it as white.
    @Column(name="color")
    @Length(max=10)
    private String color;
    
    @ManyToOne
    @JoinColumn(name="application_id")
    private Application application;
    
    @NotNull
    @Column(name="require_approvals")
    @Type(type="yes_no")
    private Boolean requireApprovals = false;
    
    // When set, the user who requested a deployment cannot approve it.
    @Column(name="no_self_approvals")
    @Type(type="yes_no")
    private Boolean noSelfApprovals = false;

    // When set, every application process request to the environment must name a snapshot.
    @Column(name="require_snapshot")
    @Type(type="yes_no")
    private Boolean requireSnapshot = false;

    // Comma-separated process UUIDs. setExemptProcesses writes each id followed by a comma, for
    // example "u1,u2,". Null and "" both read back as no exempt processes.
    @Column(name="exempt_process_ids")
    private String exemptProcesses = null;
    
    // Used together with snapshotLockType.
    @NotNull
    @Column(name="lock_snapshots")
    @Type(type="yes_no")
    private Boolean lockSnapshots = false;
    
    @Column(name="snapshot_lock_type")
    @Enumerated(EnumType.STRING)
    private Snapshot.SnapshotLockType snapshotLockType;
    
    // Zero means the environment is live. Any other value marks it deleted, and setGhostedDate
    // refuses to change it after that.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0L;
    
    // Both clean-up limits default to 0. Their setters check "Edit Basic Settings".
    @NotNull
    @Column(name="cleanup_days_to_keep")
    private int cleanupDaysToKeep = 0;
    
    @NotNull
    @Column(name="cleanup_count_to_keep")
    private int cleanupCountToKeep = 0;

    // The history and snapshot clean-up settings that an environment template gives its
    // environments (EnvironmentTemplateFactory.updateAllEnvironmentsUsingLatestTemplate); the
    // clean-up queries of DeploymentRequestFactory and SnapshotFactory read them.
    @Column(name="enable_process_history_cleanup")
    @Type(type="yes_no")
    private Boolean enableProcessHistoryCleanup = true;

    // Defaults mean the history is kept for 365 days and snapshots for 0 days, with the system
    // default in use.
    @Column(name="use_system_default_days")
    @Type(type="yes_no")
    private Boolean useSystemDefaultDays = true;

    @Column(name="history_days_to_keep")
    private long historyDaysToKeep = 365;

    @Column(name="snapshot_days_to_keep")
    private long snapshotDaysToKeep = 0;
    
    // A new Calendar is created with every Environment and saved in its constructors. The join
    // column is not updatable, so the link is fixed once inserted.
    @NotNull
    @OneToOne
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar = new Calendar();

    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="resource_template_id")
    private ResourceTemplate resourceTemplate;
    
    @Column(name = "instance_id")
    private String instanceId;
    
    // Holds only the top-most mapped resources. addBaseResource drops mapped descendants of a
    // newly added parent, and getFullResourceList expands the hierarchy again. The list is
    // cascaded with the environment and ordered by path.
    @ManyToMany
    @Cascade(value=CascadeType.ALL)
    @JoinTable(name="ds_environment_to_resource",
            joinColumns=@JoinColumn(name="environment_id"), 
            inverseJoinColumns=@JoinColumn(name="resource_id"))
    @OrderBy(value="path")
    private List<Resource> baseResources = new ArrayList<Resource>();

    // Owned conditions, used only while templateId is null. orphanRemoval deletes any condition
    // taken out of the list, for example by clearEnvironmentVersionConditions.
    @OneToMany(mappedBy = "environment", orphanRemoval=true)
    @Cascade(value=CascadeType.ALL)
    private List<EnvironmentVersionCondition> environmentVersionConditions
            = new ArrayList<EnvironmentVersionCondition>();
    
    // Only external environments whose ghosted_date is 0 are loaded, newest first.
    @OneToMany(mappedBy = "environment")
    @OrderBy(value="dateCreated desc")
    @Where(clause = "ghosted_date = 0")
    private List<ExternalEnvironment> externalEnvironment = 
    		new ArrayList<ExternalEnvironment>();

    @NotNull
    @Column(name="last_modified")
    private long lastModified = 0;

    // Null means the environment does not use a template. Once it is set, setEnvironmentTemplate
    // accepts only the same id.
    @Column(name="template_id")
    @Type(type="uuid-char")
    private UUID templateId = null;
    
    // -1 follows the template's latest version. Any other value pins that version.
    // updateTemplatePropSheet sets an explicit version on the definition only for such a pinned
    // value.
    @Column(name="template_version")
    private Integer templateVersion = null;
    
    // Not persisted. It is filled from the factory by getEnvironmentTemplate whenever
    // hasLatestTemplateVersion reports it as missing or stale.
    private transient EnvironmentTemplate template = null;

    private Environment() {
        // required by hibernate
    }
    
    // The application is assigned before setName because the duplicate check asks the application
    // for its environments. The prop sheets are created at paths built from getPath, which needs
    // both the application and the id.
    public Environment(String name, Application application, SecurityResource resource) {
        super(resource);
        this.application = application;
        setName(name);
        this.order = 0;
        // For example, if the last environment in the list has order 3, this one gets 4. It stays
        // 0 when the application has none.
        List<Environment> applicationEnvironments = application.getEnvironmentList();
        if (applicationEnvironments.size() > 0) {
            this.order = applicationEnvironments.get(applicationEnvironments.size() - 1).getOrder() + 1;
        }
        // The calendar is saved explicitly because the @OneToOne mapping declares no cascade.
        UDTxManagerLookup.get().getSession().save(calendar);
        PropSheetFactoryRegistry.getFactory()
            .createVersionedPropSheet(getPropSheetPath(), null, null);
        // separate prop sheet for the template-defined properties
        createTemplatePropSheet();
        // Every environment gets its own approval process, even though getApprovalProcess reads
        // the template's process for template-based environments.
        ApprovalProcessFactory.getInstance().createApprovalProcess(this);
    }

    // Same setup as the plain constructor, but the order is left at 0. The template fields are set
    // before updateTemplatePropSheet runs, so it can find the template and its property
    // definition.
    public Environment(String name, Application application, EnvironmentTemplate envTemplate, SecurityResource resource) {
        super(resource);
        this.application = application;
        setName(name);
        this.templateId = envTemplate.getId();
        this.templateVersion = -1; // -1 follows the latest template version
        // Caching the template here avoids a factory lookup. getEnvironmentTemplate still reloads
        // it if its relative version differs from templateVersion.
        this.template = envTemplate;
        this.order = 0;
        UDTxManagerLookup.get().getSession().save(calendar);
        PropSheetFactoryRegistry.getFactory()
        .createVersionedPropSheet(getPropSheetPath(), null, null);
        // separate prop sheet for the template-defined properties
        createTemplatePropSheet();
        // Must follow createTemplatePropSheet so that getTemplatePropSheet finds the sheet rather
        // than creating another one. It also runs assertAction("Manage Properties").
        updateTemplatePropSheet();
        ApprovalProcessFactory.getInstance().createApprovalProcess(this);
    }

    public Environment(String name, SecurityResource resource) {
        this(name, null, resource);
    }
    
    @Override
    public UUID getId() {
        return id;
    }
    
    // Deleted environments are ghosted by date rather than removed.
    public boolean isDeleted() {
        return ghostedDate != 0;
    }

    public long getGhostedDate() {
        return ghostedDate;
    }
    
    // The first nonzero value is final. Calls while the date is still 0 are accepted, including
    // setting it to 0 again.
    public void setGhostedDate(long ghostedDate) {
        if(this.ghostedDate != 0) {
            throw new UnsupportedOperationException(
                    "Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    public String getName() {
        return name;
    }
    
    // Whitespace is trimmed first, so "  qa " is stored as "qa", and a blank name becomes null
    // before the length check. Renaming to the current name passes the duplicate check because
    // equals compares ids.
    public void setName(String name) {
        name = StringUtils.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");
        
        // check for duplicate
        Environment duplicateNameCheck = application.getEnvironment(name);
        if (duplicateNameCheck != null && !duplicateNameCheck.equals(this)) {
            throw new TranslatableException(
                    "An environment with name %s already exists for this application.",
                    new Object[] { name });
        }

        // Runs after validation and before any state changes. If it throws, neither this name nor
        // the security resource's name is touched.
        assertFieldChange(this.name, name, "Edit Basic Settings");
        
        // get resource and set name
        getSecurityResource().setName(name);
        // The security resource's name is set just before this one, so the two names stay in step.
        this.name = name;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(Boolean active) {
        this.active = active;
    }
    
    public void setOrder(Integer order) {
        this.order = order;
    }
    
    public Integer getOrder() {
        return order;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        assertFieldChange(this.description, description, "Edit Basic Settings");
        this.description = description;
    }
    
    public void setColor(String color) {
        assertFieldChange(this.color, color, "Edit Basic Settings");
        this.color = color;
    }
    
    // Never returns null. A missing color yields "#ffffff".
    public String getColor() {
        String result = color;
        if (result == null) {
            result = "#ffffff"; // White
        }
        return result;
    }
    
    public boolean isRequireApprovals() {
        return requireApprovals;
    }

    public void setRequireApprovals(boolean requireApprovals) {
        assertFieldChange(this.requireApprovals, requireApprovals, "Manage Approval Processes");
        this.requireApprovals = requireApprovals;
    }
    
    // Parses the stored id string on every call and keeps only ids that match one of the
    // application's processes. Unknown ids are dropped, and an id listed twice yields the process
    // twice. A malformed entry makes UUID.fromString throw IllegalArgumentException.
    public List<ApplicationProcess> getExemptProcesses() {
        List<ApplicationProcess> result = new ArrayList<ApplicationProcess>();
        if (exemptProcesses != null) {
            List<ApplicationProcess> processList = application.getApplicationProcessList();
            for (String processIdString : exemptProcesses.split(",")) {
                // skip empty entries, e.g. from doubled commas
                if(!StringUtils.isEmpty(processIdString)) {
                    UUID processId = UUID.fromString(processIdString);
                    for (ApplicationProcess process : processList) {
                        if (process.getId().equals(processId)) {
                            result.add(process);
                        }
                    }
                }
            }
        }
        return result;

    }
    
    // Re-parses, appends and writes the whole string back. A process that is already exempt leaves
    // the field unchanged, and no permission check is made in that case.
    public void addExemptProcess(ApplicationProcess process) {
        List<ApplicationProcess> processList = getExemptProcesses();
        if (!processList.contains(process)) {
            processList.add(process);
            setExemptProcesses(processList);
        }
    }

    // Works only on processes that still resolve through the application. An id that no longer
    // matches a process stays in the string until the list is rewritten.
    public void removeExemptProcess(ApplicationProcess process) {
        List<ApplicationProcess> processList = getExemptProcesses();
        if (processList.contains(process)) {
            processList.remove(process);
            setExemptProcesses(processList);
        }
    }

    // Stores "" rather than null. Both read back as an empty list.
    public void clearExemptProcesses() {
        setExemptProcesses(new ArrayList<ApplicationProcess>());
    }
    
    // Sets the raw string with no parsing and no assertFieldChange check. Entries are validated
    // only when getExemptProcesses reads them.
    public void setExemptProcessesString(String exemptProcessList) {
        this.exemptProcesses = exemptProcessList;
    }
    
    // Builds an id string with a trailing comma, for example two processes give "u1,u2,". The
    // change check compares the toString of the currently resolved list with the new list, so only
    // differences in resolved processes count.
    private void setExemptProcesses(List<ApplicationProcess> processes) {
        String value = "";
        for (ApplicationProcess process : processes) {
            value += process.getId() + ",";
        }
        assertFieldChange(getExemptProcesses().toString(), processes.toString(), "Edit Basic Settings");
        this.exemptProcesses = value;
    }
    
    // Treats a null column value as false.
    public boolean isNoSelfApprovals() {
        return Boolean.TRUE.equals(noSelfApprovals);
    }

    public void setNoSelfApprovals(boolean noSelfApprovals) {
        assertFieldChange(this.noSelfApprovals, noSelfApprovals, "Manage Approval Processes");
        this.noSelfApprovals = noSelfApprovals;
    }

    // Treats a null column value as false. No setter for this field appears in this class.
    public boolean isRequireSnapshot() {
        return Boolean.TRUE.equals(requireSnapshot);
    }

    public Boolean isLockSnapshots() {
        return lockSnapshots;
    }
    
    public void setLockSnapshots(Boolean lockSnapshots) {
        assertFieldChange(this.lockSnapshots, lockSnapshots, "Edit Basic Settings");
        this.lockSnapshots = lockSnapshots;
    }
    
    public Snapshot.SnapshotLockType getSnapshotLockType() {
        return snapshotLockType;
    }

    public void setSnapshotLockType(Snapshot.SnapshotLockType snapshotLockType) {
        assertFieldChange(this.snapshotLockType, snapshotLockType, "Edit Basic Settings");
        this.snapshotLockType = snapshotLockType;
    }

    // A template-based environment uses the template's approval process rather than the one
    // created for it in its constructor.
    public ApprovalProcess getApprovalProcess() {
        ApprovalProcess result;
        if (this.templateId == null) {
            result = ApprovalProcessFactory.getInstance()
                            .getApprovalProcessForEnvironment(this);
        }
        else {
            result = ApprovalProcessFactory.getInstance()
                            .getApprovalProcessForEnvironmentTemplate(getEnvironmentTemplate());
        }
        return result;
    }
    
    public Application getApplication() {
        return application;
    }
    
    public int getCleanupDaysToKeep() {
        return cleanupDaysToKeep;
    }
    
    public void setCleanupDaysToKeep(int cleanupDaysToKeep) {
        assertFieldChange(this.cleanupDaysToKeep, cleanupDaysToKeep, "Edit Basic Settings");
        this.cleanupDaysToKeep = cleanupDaysToKeep;
    }
    
    public int getCleanupCountToKeep() {
        return cleanupCountToKeep;
    }
    
    public void setCleanupCountToKeep(int cleanupCountToKeep) {
        assertFieldChange(this.cleanupCountToKeep, cleanupCountToKeep, "Edit Basic Settings");
        this.cleanupCountToKeep = cleanupCountToKeep;
    }

    // Template-based environments return the template's conditions. Others return a copy of their
    // own. Either list is read-only to the caller.
    public List<VersionCondition> getEnvironmentVersionConditionList() {
        if (this.templateId != null) {
            return Collections.unmodifiableList(getEnvironmentTemplate().getVersionConditionList());
        }
        else {
            List<VersionCondition> conditions = new ArrayList<VersionCondition>();
            for (VersionCondition condition : environmentVersionConditions) {
                conditions.add(condition);
            }
            return Collections.unmodifiableList(conditions);
        }
    }

    // No permission check here. Because of orphanRemoval, the cleared conditions are deleted when
    // the environment is flushed.
    public void clearEnvironmentVersionConditions() {
        this.environmentVersionConditions.clear();
    }

    public void addEnvironmentVersionCondition(EnvironmentVersionCondition condition) {
        this.environmentVersionConditions.add(condition);
    }
    
    // Conditions combine with OR. No conditions accepts every version. For example, with [A fails,
    // B passes] the result is true, and with [A fails] it is false.
    public boolean canAcceptVersion(Version version) {
        boolean result = false;
        List<VersionCondition> versionConditions = getEnvironmentVersionConditionList();
        if (versionConditions.isEmpty()) {
            result = true;
        }
        for (VersionCondition condition : versionConditions) {
            if (condition.passes(version)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    public List<Resource> getBaseResources() {
        return Collections.unmodifiableList(baseResources);
    } 
    
    // A resource that is already covered, directly or through a mapped ancestor, is not added
    // again. For example, with child C mapped directly, adding its parent P adds P and removes C,
    // because C is still reached through P.
    public void addBaseResource(Resource resource) {
        assertAction("Manage Base Resources");
        resource.assertAction("Map to Environments");

        if (!getFullResourceList().contains(resource)) {
            this.baseResources.add(resource);
            
            // if there are any children, make sure we remove them
            for (Resource child : resource.getRecursiveChildList()) {
                if (baseResources.contains(child)) {
                    baseResources.remove(child);
                }
            }
        }
    }
    
    // Removes only a directly mapped entry. A resource that is only a descendant of a mapped one
    // is not in the list, so removing it changes nothing.
    public void removeBaseResource(Resource resource) {
        assertAction("Manage Base Resources");
        resource.assertAction("Map to Environments");
        this.baseResources.remove(resource);
    }
    
    // Expands the base resources through the resource hierarchy. addBaseResource uses this list to
    // detect resources that are already covered.
    public List<Resource> getFullResourceList() {
        return ResourceFactory.getInstance().getRecursiveChildList(baseResources, true);
    }

    public PropSheet getPropertiesForComponent(Component component) {
        return EnvironmentFactory.getInstance()
                .getEnvironmentPropertiesForComponent(this, component);
    }
    
    public PropSheet getPropertiesForComponent(Component component, int version) {
        return EnvironmentFactory.getInstance()
                .getEnvironmentPropertiesForComponent(this, component, version);
    }

    // Delegates with the environment argument that is passed in, not with this instance.
    public Map<ComponentVersionKey, PropSheet> getPropertiesForByComponentsVersionKey(
            Environment environment, Map<String, Component> componentMap,
            Set<ComponentVersionKey> keySet) {
        return EnvironmentFactory.getInstance()
                .getEnvironmentPropertiesForComponentsWithVersions(
                        environment, componentMap, keySet);
    }

    /**
     * get the propSheet for the environment
     * @return the PropSheet
     */
    public PropSheet getPropSheet() {
        // Builds the prop sheet handle from the application id and the environment id.
        Handle handle = new Handle(
                "applications/" + application.getId() 
                + "/environments/" + id + "/propSheet", -1);
        return PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
    }

    // Creates the template prop sheet on first read if it does not exist yet, so callers never
    // receive null from this method.
    public PropSheet getTemplatePropSheet() {
        Handle handle = new Handle(getTemplatePropSheetPath(), -1);
        PropSheet result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        if (result == null) {
            result = createTemplatePropSheet();
        }
        return result;
    }


    public Calendar getCalendar() {
        return calendar;
    }

    public void setResourceTemplate(ResourceTemplate resourceTemplate) {
        this.resourceTemplate = resourceTemplate;
    }

    public ResourceTemplate getResourceTemplate() {
        return resourceTemplate;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Use getResourcesForComponents instead when resources are needed for
     * several components; it matches all roles/tags of the given components
     * against the environment resources in one pass.
     */
    @Deprecated
    public List<Resource> getResourcesForComponent(Component component) {
        // A set is used because a resource can match both the role and a tag, or be reached from
        // several base resources.
        Set<Resource> resultSet = new HashSet<Resource>();
        
        // set admin user for this operation; no permission check is done yet, but we loop through
        // resources that the user doesn't have access to.
        SecurityUser currentUser = UserLookup.getUser();
        // The admin user is used for the whole traversal. The finally block restores the caller's
        // user even if a lookup throws.
        UserLookup.setUser(UserLookup.getAdminUser());
        List<Resource> result;
        try {
            // get the resources with the correct role mapped to this environment
            ResourceRole role = component.getResourceRole();
            List<Tag> tags = component.getTags();
            
            for (Resource resource : baseResources) {
                resultSet.addAll(resource.getResourcesWithRole(role));

                //get resources with tags
                for (Tag tag : tags) {
                    resultSet.addAll(resource.getResourcesWithComponentTag(tag));
                }
            }

            result = new ArrayList<Resource>(resultSet);
            // Sorted by path because the HashSet gives no order.
            ResourceFactory.sortResourcesByPath(result);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        return result;
    }

    // Gathers every component's role and tags first, then walks each base resource once with all
    // of them. The union is deduplicated and sorted by path, but it does not record which
    // component each resource serves.
    public List<Resource> getResourcesForComponents(List<Component> components) {
        // set admin user for this operation; no permission check is done yet, but we loop through
        // resources that the user doesn't have access to.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        List<Resource> result;
        try {
            List<ResourceRole> roles = new ArrayList<ResourceRole>();
            List<Tag> componentTags = new ArrayList<Tag>();
            for (Component c : components) {
                roles.add(c.getResourceRole());
                componentTags.addAll(c.getTags());
            }
            
            Set<Resource> resultSet = new HashSet<Resource>();
            for (Resource resource : baseResources) {
                resultSet.addAll(resource.getResourcesWithRoles(roles));
                resultSet.addAll(resource.getResourcesWithComponentTags(componentTags));
            }
            
            result = new ArrayList<Resource>(resultSet);
            ResourceFactory.sortResourcesByPath(result);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        return result;
    }
    
    /**
     * @return the resources of this environment that serve each of the components; every
     *         component gets a key, with an empty list when none serves it
     */
    public Map<Component, List<Resource>> getMappedResourcesForComponents(List<Component> components) {
        // Calls getResourcesForComponent once per component. A component that appears twice in the
        // input list keeps a single key.
        Map<Component, List<Resource>> result = new HashMap<Component, List<Resource>>();
        for (Component component : components) {
            result.put(component, getResourcesForComponent(component));
        }
        return result;
    }

    // For each resource that serves the version's component, collects that version's inventory
    // entries whose resource UUID matches. Every resource gets a key, with an empty list when
    // nothing of the version is recorded on it.
    public Map<Resource, List<ResourceInventoryEntry>> getCurrentResourceInventoryMapForVersion(Version version) {
        Component component = version.getComponent();
        Map<Resource, List<ResourceInventoryEntry>> result =
                new HashMap<Resource, List<ResourceInventoryEntry>>();
        
        InventoryService inventoryService = InventoryService.getInstance();
        List<Resource> resources = getResourcesForComponent(component);
        // Fetched once for the version and then filtered per resource.
        List<ResourceInventoryEntry> allVersionEntries = inventoryService.getResourceEntriesForVersion(
                version.getId().toString());
        
        for (Resource resource : resources) {
            List<ResourceInventoryEntry> entriesForResource = result.get(resource);
            if (entriesForResource == null) {
                entriesForResource = new ArrayList<ResourceInventoryEntry>();
                result.put(resource, entriesForResource);
            }
            
            for (ResourceInventoryEntry entry : allVersionEntries) {
                if (entry.getResourceUuid().equals(resource.getId())) {
                    entriesForResource.add(entry);
                }
            }
        }
        
        return result;
    }
    
    // The entries carry component and version UUIDs as they are stored. getLatestSnapshot treats
    // an entry whose component UUID equals the application's id as holding a snapshot id.
    public List<DesiredInventoryEntry> getDesiredInventory() {
        return InventoryService.getInstance()
                .getDesiredEntriesForEnvironment(id.toString());
    }
    
    /**
     * Like getDesiredInventoryMap, keyed by component id, so no component is loaded.
     */
    public Map<UUID, List<DesiredInventoryEntry>> getDesiredInventoryMapById() {
        Map<UUID, List<DesiredInventoryEntry>> result = new HashMap<UUID, List<DesiredInventoryEntry>>();
        for (DesiredInventoryEntry entry : getDesiredInventory()) {
            // Skips the application-level entry, which holds the snapshot, so only component
            // entries remain.
            if (!entry.getComponentUuid().equals(application.getId())) {
                List<DesiredInventoryEntry> entryList = result.get(entry.getComponentUuid());
                if (entryList == null) {
                    entryList = new ArrayList<DesiredInventoryEntry>();
                    result.put(entry.getComponentUuid(), entryList);
                }
                entryList.add(entry);
            }
        }
        return result;
    }

    // Groups desired entries by their loaded Component, excluding the application-level snapshot
    // entry. Entries that share a component UUID share one list.
    public Map<Component, List<DesiredInventoryEntry>> getDesiredInventoryMap() {
        Map<Component, List<DesiredInventoryEntry>> result =
                new HashMap<Component, List<DesiredInventoryEntry>>();

        SecurityUser user = UserLookup.getUser();
        try {
            // look up components as admin so entries are resolved regardless of the current user's permissions
            UserLookup.setUser(UserLookup.getAdminUser());
            for (DesiredInventoryEntry entry : getDesiredInventory()) {
                if (!entry.getComponentUuid().equals(application.getId())) {
                    Component component = DeployConfigFactory.getInstance().getComponentForId(
                            entry.getComponentUuid());
                    List<DesiredInventoryEntry> entryList = result.get(component);
                    if (entryList == null) {
                        entryList = new ArrayList<DesiredInventoryEntry>();
                        result.put(component, entryList);
                    }
                    entryList.add(entry);
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }

        return result;
    }
    
    // The filter only excludes entries of other components. No copy or sort beyond the inventory's
    // own order is made.
    public List<DesiredInventoryEntry> getDesiredInventoryForComponent(Component component) {
        List<DesiredInventoryEntry> result = new ArrayList<DesiredInventoryEntry>();
        for (DesiredInventoryEntry entry : getDesiredInventory()) {
            if (entry.getComponentUuid().equals(component.getId())) {
                result.add(entry);
            }
        }
        return result;
    }
    
    // Walks this component's desired entries in inventory order. Each file path of an incremental
    // version, with the leading qualifiers stripped, is credited to the first version that
    // contains it. Versions credited at least one file are kept, and they come out in reverse
    // entry order. For example, entries V2 (a) then V1 (a, b): V2 gets a, V1 gets b, and the
    // result is [V1, V2]. With V1 (a, b) then V2 (a), the result is only [V1].
    public List<Version> getNoRedundantVersionsForComponent(Component component) {
        int ignoreQualifiers = component.getIgnoreQualifiers();

        // returns a list of incremental versions in order needed for proper
        // deployment based on the contents of the incremental zip
        List<DesiredInventoryEntry> entries = getDesiredInventoryForComponent(component);
        
        ServiceRegistry reg = ServiceRegistry.getInstance();
        // The service that supplies the file metadata of each version's artifacts.
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
        
        // keeps track of the files of the versions that have been processed
        // key is the file path (with leading qualifiers removed)
        // value is the first version in which that file path was found
        HashMap<String, Version> mapToTrackVersionsOfCurrentEnv = new HashMap<String, Version>();
        
        // stack to keep track of the order of the versions
        Stack<Version> versionsToAddStk = new Stack<Version>();   
        
        // loop through the desired inventory
        for (DesiredInventoryEntry entry : entries) {
            // get the version that is associated with this entry
            Version version = DeployConfigFactory.getInstance().getVersionForId(
                    entry.getVersionUuid());
            
            // Only incremental versions are examined. Versions of any other type never appear in
            // the result, so getRedundantVersionsForComponent counts them as redundant.
            if (version.getType().equals(Version.VersionType.INCREMENTAL)) {
                // list of metadata objects containing
                // info about one deployed version
                List<FileMetadata> meta = vas.getMetadata(version);
                    
                for (FileMetadata m : meta) {
                    // Strips up to ignoreQualifiers leading dot-separated segments, so paths from
                    // different versions compare equal. For example, "v1.app.conf" with 1 becomes
                    // "app.conf".
                    String path = removeDots(m.getPath(), ignoreQualifiers);

                    // Directories are ignored. The containsKey test makes the first version to
                    // supply a path keep it.
                    if (m.getType().equals(FileMetadata.Type.FILE) &&
                            !mapToTrackVersionsOfCurrentEnv.containsKey(path)) {
                        // adds the file path to the 'list'
                        mapToTrackVersionsOfCurrentEnv.put(path, version);
                                                
                        // check if version is in the stack already
                        if (!versionsToAddStk.contains(version)) {
                            // push on the stack in order of the entries
                            versionsToAddStk.push(version);
                        }
                    }
                }
            }
        }
        
        // pop the stack so the versions come out in reverse order of the entries
        List<Version> noRedundantVersionsList = new ArrayList<Version>(versionsToAddStk.size());
        // The last pushed version comes out first.
        while (!versionsToAddStk.empty()) {
            noRedundantVersionsList.add(versionsToAddStk.pop());
        }

        return noRedundantVersionsList;
    }
        
    // Returns every desired version of the component that credits no file in
    // getNoRedundantVersionsForComponent, including all non-incremental ones. A set collapses
    // repeated versions.
    public Set<Version> getRedundantVersionsForComponent(Component component) {
        // returns the desired inventory versions that are not in the non-redundant list
        List<DesiredInventoryEntry> entries = getDesiredInventoryForComponent(component);
        Set<Version> redundantVersionsSet = new HashSet<Version>();
        List<Version> noRedundantList = getNoRedundantVersionsForComponent(component);
        Set<Version> noRedundantSet = new HashSet<Version>(noRedundantList);
        
        // loop through the desired inventory
        for (DesiredInventoryEntry entry : entries) {
            // get the version that is associated with this entry
            Version version = DeployConfigFactory.getInstance().getVersionForId(
                    entry.getVersionUuid());
            
            // Versions are matched by their equals and hashCode, through the set built from the
            // non-redundant list.
            if (!noRedundantSet.contains(version)) {
                redundantVersionsSet.add(version);
            }
        }

        return redundantVersionsSet;
    }
    
    public PropSheet getActivePropsForComponent(Component component) {
        return EnvironmentFactory.getInstance().getActiveEnvironmentPropertiesForComponent(this, component);
    }

    public Snapshot getLatestSnapshot() {
        return getLatestSnapshot(getDesiredInventory());
    }

    /**
     * The same lookup over desired inventory entries of this environment the caller already has.
     */
    public Snapshot getLatestSnapshot(List<DesiredInventoryEntry> desiredInventory) {
        // Takes the first application-level entry in inventory order, read as a snapshot id.
        // Returns null when the inventory has no such entry. ObjectUtils.equals tolerates a null
        // component UUID.
        Snapshot result = null;
        for (DesiredInventoryEntry entry : desiredInventory) {
            if (ObjectUtils.equals(entry.getComponentUuid(), application.getId())) {
                result = DeployConfigFactory.getInstance().getSnapshotForId(entry.getVersionUuid());
                break;
            }
        }
        return result;
    }

    // Compares version-id sets, so order and duplicates do not matter, and the snapshot entry
    // itself is excluded. For example, snapshot {v1, v2} against desired {v1, v2} plus the
    // snapshot entry gives true, while desired {v1} gives false.
    public boolean isDesiredInventoryCompliantWithSnapshot(Snapshot snapshot) {
        boolean result = false;
        Set<UUID> snapshotVersions = new HashSet<UUID>();
        Set<UUID> inventoryVersions = new HashSet<UUID>();
        for (Version version : snapshot.getVersionList()) {
            snapshotVersions.add(version.getId());
        }
        for (DesiredInventoryEntry entry : getDesiredInventory()) {
            if (!entry.getComponentUuid().equals(application.getId())) {
                inventoryVersions.add(entry.getVersionUuid());
            }
        }
        if (snapshotVersions.equals(inventoryVersions)) {
            result = true;
        }
        return result;
    }

	// Returns the mapped list itself rather than a copy, already limited to non-ghosted entries.
	public List<ExternalEnvironment> getExternalEnvironmentList() {
		return externalEnvironment;
	}
    
    // returns the resource prop sheets and the active component prop sheets
    // of this environment using persistent path as the map key
    public Map<String, Persistent> getCurrentEnvironmentPersistents() {
        Map<String, Persistent> result =
                new HashMap<String, Persistent>();

        Session session = VCUtil.getInstance().getSession();

        // get a map of all resource relative persistents used
        for (Resource resource : getFullResourceList()) {
            List<ResourceConfigInventoryEntry> resourceConfigEntries = 
                InventoryService.getInstance()
                    .getResourceConfigEntries(resource.getId().toString());
            
            for (ResourceConfigInventoryEntry entry : resourceConfigEntries) {
                String propSheetPath = entry.getPropSheetPath();
                Integer propSheetVersion = entry.getPropSheetVersion();

                // Keeps only the highest prop sheet version per path. For example, versions 2, 5
                // and 3 of the same path restore 2, then 5, then skip 3.
                Persistent existingEntry = result.get(propSheetPath);
                if ((existingEntry == null) 
                        || (existingEntry.getPersistenceData().getRelativeVersion() 
                                < propSheetVersion)) {
                    Handle handle = new Handle(propSheetPath, propSheetVersion);
                    Persistent persistent = session.restore(handle);
                    // A restored object that is not a PropSheet is dropped, and any earlier
                    // version stored for that path stays.
                    if (persistent instanceof PropSheet) {
                        PropSheet propSheet = (PropSheet) persistent;
                        result.put(propSheetPath, propSheet);
                    }
                }
            }
        }

        // add all component relative persistents used
        for (Component component : application.getComponentList()) {
            // Put after the resource sheets, so a component sheet replaces a resource entry with
            // the same path.
            PropSheet componentProps = getActivePropsForComponent(component);

            if (componentProps != null) {
                result.put(componentProps.getPersistenceData().getPath(), componentProps);
            }
        }

        return result;
    }
    
    // Returns null when templateId is null. Otherwise it reloads as admin when the cached template
    // is missing or its version differs from templateVersion, and restores the caller's user
    // afterwards.
    public EnvironmentTemplate getEnvironmentTemplate() {
        if (!hasLatestTemplateVersion()) {
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getAdminUser());
            try {
                this.template = EnvironmentTemplateFactory.getInstance().getEnvironmentTemplateByIdAndVersion(
                        this.templateId, this.templateVersion);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        return this.template;
    }
    
    public UUID getEnvironmentTemplateId() {
        return this.templateId;
    }
    
    // Accepts the first assignment or the same template again. A different id throws after
    // assertFieldChange has already run. templateVersion is not changed here.
    public void setEnvironmentTemplate(EnvironmentTemplate template) {
        assertFieldChange(this.templateId, template.getId(), "Edit Basic Settings");
        if (this.templateId == null 
                || this.templateId.equals(template.getId())) {
            this.templateId = template.getId();
            this.template = template;
            updateTemplatePropSheet();
        }
        else {
            throw new UnsupportedOperationException("Changing the template for an environment is not supported");
        }
    }
    
    public Integer getEnvironmentTemplateVersion() {
        return this.templateVersion;
    }
    
    // Setting the version first makes getEnvironmentTemplate see a mismatch and load that version
    // before the factory copies its settings onto this environment.
    public void setEnvironmentTemplateVersion(Integer templateVersion) {
        assertFieldChange(this.templateVersion, templateVersion, "Edit Basic Settings");
        this.templateVersion = templateVersion;
        
        // Now update the properties of the environment from the template version selected
        EnvironmentFactory.getInstance().updateEnvironmentSettingsFromTemplate(this, getEnvironmentTemplate());
    }
    
    // Identity is the generated id only, so two instances loaded for the same row are equal.
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Environment) {
            Environment other = (Environment) obj;
            result = other.getId().equals(this.getId());
        }
        return result;
    }
    
    // Mixes the class hash with the id hash, consistent with equals comparing ids.
    public int hashCode() {
        int hash = 1;
        hash = (hash * 31) + Environment.class.hashCode();
        hash = (hash * 31) + this.getId().hashCode();
        return hash;
    }

    // For example, "Environment#<id> (qa)".
    public String toString() {
        return this.getClass().getSimpleName() 
            + "#" + this.getId()
            + " (" + this.getName() + ")";
    }

    // Replaces the parent's SecurityException with one that names this environment. The original
    // exception is not attached as the cause.
    public void assertExecute() throws SecurityException {
        try {
            super.assertExecute();
        }
        catch (SecurityException e) {
            throw new SecurityException("User doesn't have execute permission to environment " + this.name);
        }
    }
    
    // Drops one leading segment per call, up to dots times. For example, "a.b.c" with 1 gives
    // "b.c" and with 5 gives "c". Zero, or a string with no dot, returns the input.
    private String removeDots(String input, int dots) {
        int nextDot = input.indexOf('.');
        if (nextDot > -1 && dots > 0) {
            return removeDots(input.substring(nextDot + 1), dots - 1);
        }
        else {
            return input;
        }
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    // Stamps the current time in epoch milliseconds.
    public void setLastModified() {
        setLastModified(System.currentTimeMillis());
    }

    // Both prop sheet paths are built from this, so they depend on the application's path and this
    // environment's id.
    public String getPath() {
        return application.getPath() + "/environments/" + id.toString();
    }

    // Returns true when nothing needs loading: no template id at all, or a cached template with no
    // version set or with a matching relative version. Returns false when a template id exists but
    // nothing is cached, or when the cached version differs from templateVersion.
    private boolean hasLatestTemplateVersion() {
        boolean result = true;
        if (this.template == null) {
            if (this.templateId != null) {
                result = false;
            }
        } else {
            if (this.templateVersion != null
                    && (this.template.getPersistenceData().getRelativeVersion() != this.templateVersion)) {
                result = false;
            }
        }
        return result;
    }

    private String getPropSheetPath() {
        return getPath() + "/propSheet";
    }
    
    private String getTemplatePropSheetPath() {
        return getPath() + "/templatePropSheet";
    }

    private void updateTemplatePropSheet() {
        assertAction("Manage Properties");
        PropSheet propSheet = getTemplatePropSheet();
        EnvironmentTemplate envTemplate = getEnvironmentTemplate();
        if(envTemplate != null) {
            // An explicit version is set only for a pinned version. Null and -1 (follow latest)
            // both leave it off.
            boolean setExplicitVersion = this.templateVersion != null && this.templateVersion != -1;
            PropSheetDef propSheetTemplate = envTemplate.getPropSheetDef();
            propSheet.setPropSheetDef(propSheetTemplate, setExplicitVersion);
        }
        else {
            // An environment without a template has its template property definition cleared.
            propSheet.setPropSheetDef(null);
        }
    }

    // Used by both constructors and by getTemplatePropSheet when the sheet is missing.
    private PropSheet createTemplatePropSheet() {
        return PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(
                getTemplatePropSheetPath(), null, "template");
    }
}
