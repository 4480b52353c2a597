/*
 * Persistent, permission-checked entity for a deployable application. It holds the name, flags,
 * creation data, components, snapshots, blueprints, tags, calendar, notification scheme and an
 * optional template link pinned by template id and version. Constructors mark the instance as new,
 * so setters skip their change-permission checks. They also save the calendar and create two
 * versioned property sheets under the path applications/<id>. Environments and application
 * processes are not mapped fields: they are fetched from factories on each call. Several steps
 * swap the current user to the system user inside try/finally, so that name lookups and template
 * reads see every record, and then restore the caller.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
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

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.Length;

/**
 * ????? DO NOT EXTEND THIS ENTITY'S EQUALS METHOD! ?????
 */
@Cache(
    region="deployServerCache",
    usage=CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(
    name="ds_application",
    uniqueConstraints={
        @UniqueConstraint(
            columnNames="name")})
public class Application 
extends SecuredAbstractEntity<UUID> 
implements
        Taggable,
        HasLastModified,
        ReadableApplication,
        GenericProcessContainer {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 6155534141164385597L;

    // Used only to warn when the main property sheet is missing and has to be recreated.
    private static final Logger log = Logger.getLogger(Application.class);

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * reserved by Hibernate
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    // The table enforces a unique name; setName also checks uniqueness against all applications,
    // whatever the caller may read.
    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;
    
    // Stored as a yes_no column and defaults to true for a newly built application.
    @NotNull
    @Column(name="active")
    @Type(type="yes_no")
    private Boolean active = true;

    // Zero means not deleted; isDeleted tests for nonzero, and setGhostedDate refuses any change
    // once the value is nonzero.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0l;
    
    @Column(name="description")
    @Length(max=255)
    private String description;
    
    // Defaults to true; it can be changed after creation only through setEnforceCompleteSnapshots,
    // which checks the "Edit Basic Settings" permission.
    @NotNull
    @Column(name="enforce_complete_snapshots")
    @Type(type="yes_no")
    private Boolean enforceCompleteSnapshots = true;
    
    // Creation time in epoch milliseconds; getCreatedDate wraps it in a new Date on every call.
    @NotNull
    @Column(name="date_created")
    private Long dateCreated = new Date().getTime();

    // The user who was current when a constructor ran, taken from UserLookup.
    @ManyToOne
    @JoinColumn(
        name = "created_by_user")
    @Type(type="uuid-char")
    private SecurityUser user;
    
    // Cascade ALL applies to this join, and the list loads ordered by name; addComponent keeps
    // entries unique.
    @ManyToMany
    @Cascade(CascadeType.ALL)
    @JoinTable(
        name="ds_application_to_component",
        joinColumns=@JoinColumn(name="application_id"),
        inverseJoinColumns=@JoinColumn(name="component_id"))
    @OrderBy("name")
    private List<Component> components = new ArrayList<Component>();
    
    // A new Calendar per application; the constructors save it explicitly, and updatable=false
    // fixes the link once it is inserted.
    @NotNull    
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="calendar_id", updatable=false)
    private Calendar calendar = new Calendar();
    
    // Optional and lazily loaded; null means no scheme is set.
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="notification_scheme_id")
    private NotificationScheme notificationScheme;
    
    // Inverse side owned by Snapshot.application, newest first, and only rows whose ghosted_date
    // is 0 are loaded.
    @OneToMany(mappedBy="application")
    @OrderBy("dateCreated desc")
    @Where(clause="ghosted_date = 0")
    private List<Snapshot> snapshots = new ArrayList<Snapshot>();
    
    // Inverse side owned by ResourceTemplate.application, ordered by name, and rows with a nonzero
    // ghosted date are filtered out.
    @OneToMany(mappedBy="application")
    @OrderBy("name")
    @Where(clause="ghosted_date = 0")
    private List<ResourceTemplate> blueprints = new ArrayList<ResourceTemplate>();
    
    // Tags joined through ds_application_to_tag; addTag and setTags keep each tag at most once.
    @ManyToMany
    @JoinTable(
        name="ds_application_to_tag",
        joinColumns=@JoinColumn(name="application_id"),
        inverseJoinColumns=@JoinColumn(name="tag_id"))
    private List<Tag> tags = new ArrayList<Tag>();
    
    // Epoch milliseconds of the last component change, or an explicit value; it stays 0 until
    // first set.
    @NotNull
    @Column(name="last_modified")
    private long lastModified = 0;

    // Null means the application has no template; hasLatestTemplateVersion then reports true and
    // getApplicationTemplate returns the null cache.
    @Column(name="template_id")
    @Type(type="uuid-char")
    private UUID templateId = null;
    
    // The template version this application is pinned to; the template constructor stores -1,
    // which updateTemplatePropSheet treats as not explicit.
    @Column(name="template_version")
    private Integer templateVersion = null;
    
    // Transient cache of the template; it is not persisted, so a loaded instance starts with null
    // and getApplicationTemplate reloads it on demand.
    private transient ApplicationTemplate template = null;
    
    // True only for an instance built by a public-facing constructor in this session; loaded
    // instances keep false, so their setters run assertFieldChange.
    private transient boolean isNew = false;

    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************

    /**
     * For Hibernate use only
     */
    private Application() {}
    
    /**
     * Create a new deployment application.
     * @param name
     */
    protected Application(
            String name,
            SecurityResource resource) {
        // Binds the security resource; setName below renames that resource to match.
        super(resource);

        // Must be set before setName so that the initial name skips the field-change permission
        // check.
        this.isNew = true;
        
        // Runs the uniqueness and control-character checks, renames the security resource and, if
        // enabled, notifies the JMX monitor.
        setName(name);
        // Records the creating user before any system-user swap can happen.
        user = UserLookup.getUser();
        
        // The calendar is saved explicitly; the OneToOne mapping declares no cascade.
        UDTxManagerLookup.get().getSession().save(calendar);

        // Create the application's property sheet
        getPropSheetFactory().createVersionedPropSheet(
                getPath() + "/propSheet",
                null,
                null);
        // With no template linked, this sheet is created and left without a definition.
        createTemplatePropSheet();
    }

    // Variant that links the new application to a template and applies the template's property
    // definitions.
    protected Application(
            String name,
            ApplicationTemplate template,
            SecurityResource resource) {
        super(resource);

        this.isNew = true;

        // Captured before the system-user swap below, so the finally block can restore the
        // original caller.
        this.user = UserLookup.getUser();
        
        setName(name);
        this.templateId = template.getId();
        // -1 marks the version as not explicit, so setPropSheetDef is called with false in
        // updateTemplatePropSheet.
        this.templateVersion = -1;
        // Caching the given template lets updateTemplatePropSheet use it, though
        // getApplicationTemplate still compares its relative version with templateVersion and may
        // reload it.
        this.template = template;
        
        // Same order as the other constructor: the calendar first, then the main sheet, then the
        // template sheet.
        UDTxManagerLookup.get().getSession().save(calendar);

        // Create the application's property sheet
        getPropSheetFactory().createVersionedPropSheet(
                getPath() + "/propSheet",
                null,
                null);
        createTemplatePropSheet();

        // The finally block restores this.user even if the permission check or the template read
        // throws.
        try {
            // Responsibility transfer
            UserLookup.setUser(UserLookup.getSystemUser());

            // The "Manage Properties" check and the template read inside run while the system user
            // is current.
            updateTemplatePropSheet();
        }
        finally {
            UserLookup.setUser(this.user);
        }
    }

    // Factories are resolved through FactoryLookup on each call, so the entity holds no factory
    // references of its own.
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    /** 
     * @return this.id
     */
    @Override
    public UUID getId() {
        return this.id;
    }
    
    /**
     * @return this.name
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Loaded instances require the "Edit Basic Settings" permission when the value changes;
        // new ones skip this check.
        if (!isNew) {
            assertFieldChange(this.name, name, "Edit Basic Settings");
        }
        
        // nameCheck trims only its own copy, so the value stored below is the argument as passed;
        // for " App ", "App" is checked but " App " is stored.
        nameCheck(name);
        Validate.checkStringForControlCharacters(name);
        // The security resource is renamed only after both validations pass, and before the field
        // itself is assigned.
        getSecurityResource().setName(name);
        this.name = name;
        
        // The monitor is told about the rename only when JMX monitoring is switched on.
        if (UDeployServer.getJMXMonitor()) {
            getMonitorImpl().renameApplication(name, this.id);
        }
    }
    
    // Validates a candidate name without storing it, throwing a TranslatableException if another
    // application already uses it.
    public void nameCheck(String name) {
        // The trimmed value is what gets length-checked (1 to 255) and looked up.
        name = StringUtil.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");
        
        SecurityUser user = UserLookup.getUser();
        try{
            // set the user to the system user so we can pull all possible matches
            // otherwise two applications could share a name if the current user
            // doesn't have read perms for one of them
            UserLookup.setUser(UserLookup.getSystemUser());
        
            // The lookup runs as the system user, so it can find applications the caller cannot
            // read.
            Application existingApplication = getApplicationFactory().getApplicationForName(name);
            // equals compares ids, so keeping or re-setting this application's own name passes.
            if (existingApplication != null 
                    && !existingApplication.equals(this)) {
                throw new TranslatableException("An application named %s already exists.", name);
            }
        }
        finally{
            // Restores the caller's user whether the check passed or threw.
            UserLookup.setUser(user);
        }
    }
    
    /**
     * @return this.active
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * @param active this.active to set
     */
    public void setActive(Boolean active) {
        this.active = active;
    }
    

    public boolean isDeleted() {
        // Any nonzero ghosted date counts as deleted.
        return this.ghostedDate != 0l;
    }
    
    public void setGhostedDate(long ghostedDate) {
        // A nonzero date can be set only while the current value is 0; setting 0 again while it is
        // already 0 is accepted.
        if (this.ghostedDate != 0l) {
            throw new UnsupportedOperationException(
                    "Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        // Same permission rule as setName: it is checked only for loaded instances.
        if (!isNew) {
            assertFieldChange(this.description, description, "Edit Basic Settings");
        }
        this.description = description;
    }

    /**
     * @return this.enforceCompleteSnapshots
     */
    public boolean isEnforceCompleteSnapshots() {
        return enforceCompleteSnapshots;
    }

    /**
     * @param enforceCompleteSnapshots this.enforceCompleteSnapshots to set
     */
    public void setEnforceCompleteSnapshots(boolean enforceCompleteSnapshots) {
        if (!isNew) {
            // The Boolean field is compared with the primitive argument through autoboxing.
            assertFieldChange(this.enforceCompleteSnapshots, enforceCompleteSnapshots, "Edit Basic Settings");
        }
        this.enforceCompleteSnapshots = enforceCompleteSnapshots;
    }

    /**
     * @return this.dateCreated
     */
    public Date getCreatedDate() {
        // Returns a fresh Date each call, or null if dateCreated is null.
        Date result = null;
        if (dateCreated != null) {
            result = new Date(dateCreated);
        }
        return result;
    }
    
    public Long getCreatedTime() {
        return this.dateCreated;
    }

    /**
     * @return this.user
     */
    public SecurityUser getUser() {
        return this.user;
    }
    
    /**
     * @return this.notificationScheme
     */
    public NotificationScheme getNotificationScheme() {
        return this.notificationScheme;
    }
    
    /**
     * @param notificationScheme this.notificationScheme to set
     */
    public void setNotificationScheme(NotificationScheme notificationScheme) {
        if (!isNew) {
            // Only loaded instances check the permission; null is accepted and clears the scheme.
            assertFieldChange(this.notificationScheme, notificationScheme,
                    "Edit Basic Settings");
        }
        this.notificationScheme = notificationScheme;
    }
    
    /**
     * @return this.components
     */
    public List<Component> getComponentList(boolean checkSecurity) {
        // Returns a new list; with checkSecurity true, components the current user cannot read are
        // left out.
        List<Component> result = new ArrayList<Component>();
        
        for (Component component : components) {
            if (checkSecurity && !component.hasRead()) {
                continue;
            }
            result.add(component);
        }
        
        return result;
    }
    @Override
    public Set<UUID> getComponentIdSet() {
        // Ids of every component, with no read filtering.
        Set<UUID> result = new HashSet<UUID>();
        for (Component comp : components) {
            result.add(comp.getId());
        }
        return result;
    }
    
    /**
     * @return this.components
     */
    public List<Component> getComponentList() {
        return getComponentList(false);
    }
    
    /**
     * @return this.components in a map by name
     */
    public Map<String, Component> getComponentMap() {
        // Keyed by component name; if two components share a name, the later one in list order
        // replaces the earlier.
        Map<String, Component> result = new HashMap<String, Component>();
        
        for (Component component : components) {
            result.put(component.getName(), component);
        }
        
        return result;
    }
    
    /**
     * @param component this.components to add
     */
    public void addComponent(Component component) {
        // Adding a component already present does nothing and skips the permission check; a real
        // add stamps lastModified.
        if (!components.contains(component)) {
            assertAction("Manage Components");
            components.add(component);
            setLastModified();
        }
    }
    
    /**
     * @param component this.components to remove
     */
    public void removeComponent(Component component) {
        // The permission is asserted even when the component is not in the list.
        assertAction("Manage Components");
        
        // Throws before anything changes if any snapshot of this application still uses the
        // component.
        assertComponentUnusedBySnapshot(component);
        boolean removed = components.remove(component);
        // Version presets for the component are removed from every application process, but only
        // when it was actually in the list.
        if(removed) {
        	List<ApplicationProcess> appProcesses = getApplicationProcessList();
            for (ApplicationProcess appProcess : appProcesses) {
                appProcess.removeVersionPreset(component);
            }
        }
        // Stamped even when the component was not present.
        setLastModified();
    }

    /**
     * @return this.snapshots
     */
    public List<Snapshot> getSnapshotList() {
        // A read-only view; additions go through addSnapshot.
        return Collections.unmodifiableList(this.snapshots);
    }

    /**
     * @return the active snapshots
     */
    public List<Snapshot> getActiveSnapshotList() {
        // Keeps the snapshots whose isActive is true, in the loaded order (newest first).
        List<Snapshot> result = new ArrayList<Snapshot>();

        for (Snapshot snapshot : snapshots) {
            if (snapshot.isActive()) {
                result.add(snapshot);
            }
        }

        return result;
    }

    /**
     * @param snapshot a snapshot of this application
     */
    public void addSnapshot(Snapshot snapshot) {
        // Changes only the in-memory inverse side; the persisted link comes from the Snapshot's
        // own application field, since this mapping is mappedBy.
        snapshots.add(snapshot);
    }

    /**
     * @param name snapshot name
     * @return the {@link Snapshot} with the given name, or null if not found
     */
    public Snapshot getSnapshot(String name) {
        // Requires read permission. The loop does not stop at a match, so the last
        // case-insensitive match in list order is returned.
        assertRead();
        Snapshot result = null;
        
        for (Snapshot snapshot : getSnapshotList()) {
            if (snapshot.getName().equalsIgnoreCase(name)) {
                result = snapshot;
            }
        }
        
        return result;
    }

    /**
     * @return this.blueprints
     */
    public List<ResourceTemplate> getBlueprintList() {
        return Collections.unmodifiableList(this.blueprints);
    }

    /**
     * @param blueprint this.blueprint to add
     */
    public void addBlueprint(ResourceTemplate blueprint) {
        blueprints.add(blueprint);
    }

    /**
     * @param name blueprint name
     * @return the {@link ResourceTemplate} with the given name, or null if not found
     */
    public ResourceTemplate getBlueprint(String name) {
        // Unlike getSnapshot, this makes no read check; the last case-insensitive match in list
        // order wins.
        ResourceTemplate result = null;

        for (ResourceTemplate blueprint : getBlueprintList()) {
            if (blueprint.getName().equalsIgnoreCase(name)) {
                result = blueprint;
            }
        }

        return result;
    }
    
    /**
     * @return the Environments for this Application
     */
    public List<Environment> getEnvironmentList() {
        // Queried fresh from the environment factory on each call.
        return getEnvironmentFactory().getEnvironmentsForApplication(this);
    }

    /**
     * @return the active Environments for this Application
     */
    public List<Environment> getActiveEnvironmentList() {
        List<Environment> result = new ArrayList<Environment>();

        // Loaded once here and then filtered on isActive.
        List<Environment> environmentList = getEnvironmentList();

        for (Environment environment : environmentList) {
            if (environment.isActive()) {
                result.add(environment);
            }
        }

        return result;
    }

    /**
     * @param name Environment name or ID
     * @return the {@link Environment} with the given name or ID, or null if not found
     */
    public Environment getEnvironment(String name) {
        // Matches a name or an id string, case-insensitively, and stops at the first hit; passing
        // an environment's UUID text finds it even if no name matches.
        Environment result = null;

        for (Environment environment : getEnvironmentList()) {
            if (environment.getName().equalsIgnoreCase(name)) {
                result = environment;
                break;
            }
            else if (environment.getId().toString().equalsIgnoreCase(name)) {
                result = environment;
                break;
            }
        }
        
        return result;
    }

    /**
     * @return this.calendar
     */
    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * @return this.PropSheet
     */
    public PropSheet getPropSheet() {
        // Version -1 in the handle; the sheet path is applications/<id>/propSheet.
        Handle handle = new Handle(getPath() + "/propSheet", Integer.valueOf(-1));
        PropSheet propSheet = getPropSheetFactory().getPropSheetForHandle(handle);
        
        // A missing sheet is recreated with a warning instead of returning null.
        if (propSheet == null) {
            log.warn("Could not find application property sheet for application " + id + ". Initializing prop sheet.");
            propSheet = getPropSheetFactory().createVersionedPropSheet(
                    getPath() + "/propSheet",
                    null,
                    null);
        }
        
        return propSheet;
    }

    public PropSheet getTemplatePropSheet() {
        Handle handle = new Handle(getPath() + "/templatePropSheet", Integer.valueOf(-1));
        // Looks the sheet up through the registry directly, while the create path goes through the
        // overridable getPropSheetFactory.
        PropSheet result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);

        if (result == null) {
            // This can happen if the property sheet was not created when the application was created
            result = createTemplatePropSheet();
        }

        return result;
    }
    
    /**
     * @param status
     * @return a list of snapshots with the given status
     */
    public List<Snapshot> getSnapshotsWithStatus(Status status) {
        // Filters the read-only snapshot view with Snapshot.hasStatus.
        List<Snapshot> result = new ArrayList<Snapshot>();
        
        for (Snapshot snapshot : getSnapshotList()) {
            if (snapshot.hasStatus(status)) {
                result.add(snapshot);
            }
        }
        
        return result;
    }
    
    /**
     * @return this.applicationProcesses
     */
    public List<ApplicationProcess> getApplicationProcessList() {
        // Loaded through the process factory on each call, not held in a field.
        return getApplicationProcessFactory().getApplicationProcesses(this);
    }

    /**
     * @return the application processes owned directly by this application
     */
    public List<ApplicationProcess> getDirectApplicationProcessList() {
        // Also factory-backed; getOwnedApplicationProcesses supplies the processes this
        // application owns directly.
        return getApplicationProcessFactory().getOwnedApplicationProcesses(this);
    }

    /**
     * @return this.applicationProcesses if active
     */
    public List<ApplicationProcess> getActiveApplicationProcessList() {
        // Keeps the processes whose isActive is true; getLinkedGenericProcessIds builds on this
        // list.
        List<ApplicationProcess> result = new ArrayList<ApplicationProcess>();

        List<ApplicationProcess> applicationProcessList = getApplicationProcessList();

        for (ApplicationProcess applicationProcess : applicationProcessList) {
            if (applicationProcess.isActive()) {
                result.add(applicationProcess);
            }
        }

        return result;
    }

    // Returns the cached template unless hasLatestTemplateVersion reports it is stale or missing.
    // In that case it reloads the template by id and pinned version as the system user, then
    // restores the caller.
    public ApplicationTemplate getApplicationTemplate() {
        // If there is an invalid cache of the template, then get a new copy of it
        if (!hasLatestTemplateVersion()) {
            // Change the security context for reading the template
            SecurityUser currentUser = UserLookup.getUser();

            try {
                // Responsibility transfer
                UserLookup.setUser(UserLookup.getSystemUser());

                this.template = getApplicationTemplateFactory()
                        .getApplicationTemplateByIdAndVersion(this.templateId, this.templateVersion);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        return this.template;
    }

    public UUID getApplicationTemplateId() {
        return templateId;
    }

    // Proceeds only when the cached template field equals the argument, which re-syncs the
    // template property sheet. Any other template, or an empty cache, throws
    // UnsupportedOperationException.
    public void setApplicationTemplate(ApplicationTemplate template) {
        if (!isNew) {
            assertFieldChange(this.templateId, template.getId(),
                    "Edit Basic Settings");
        }

        if (this.template != null && this.template.equals(template)) {
            templateId = template.getId();
            this.template = template;
            updateTemplatePropSheet();
        }
        else {
            throw new UnsupportedOperationException("Changing the template for an application is not supported");
        }
    }
    
    public Integer getApplicationTemplateVersion() {
        return this.templateVersion;
    }

    // After storing the version, the factory updates the template versions of this application's
    // environments. A version that differs from the cached template's relative version makes the
    // next getApplicationTemplate reload.
    public void setApplicationTemplateVersion(Integer templateVersion) {
        if (!isNew) {
            assertFieldChange(this.templateVersion, templateVersion, "Edit Basic Settings");
        }
        this.templateVersion = templateVersion;
        getDeployConfigFactory().updateEnvironmentTemplateVersionsForApplication(this);
    }
    
    // Prefix for both property sheet paths, applications/<id>/propSheet and
    // applications/<id>/templatePropSheet.
    public String getPath() {
        return "applications/" + id.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality is by id alone; any Application, or subclass instance, with the same id is
        // equal.
        boolean result = false;
        
        if (obj instanceof Application) {
            Application other = (Application) obj;
            result = other.getId().equals(this.getId());
        } 
        
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the runtime class hash and the id hash with the usual multiplier of 31.
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
    
    @Override
    public void addTag(Tag... tags) {
        // Adds with no permission check and skips tags already present.
        for (Tag tag : tags) {
            if (!this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        }
    }

    @Override
    public void removeTag(Tag... tags) {
        // One permission check covers the whole batch; tags not present are ignored.
        assertAction("Edit Basic Settings");
        
        for (Tag tag : tags) {
            this.tags.remove(tag);
        }
    }

    @Override
    public boolean hasTag(Tag tag) {
        return tags.contains(tag);
    }
    
    @Override
    public List<Tag> getTags() {
        return Collections.unmodifiableList(tags);
    }

    @Override
    public void setTags(Collection<Tag> tags) {
        assertAction("Edit Basic Settings");
        
        // Iterates over a copy so removing from this.tags does not disturb the loop. Example:
        // current [A, B] and new [B, C] removes A, skips B as a duplicate and adds C, giving [B,
        // C].
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag)) {
                this.tags.remove(existingTag);
            }
        }
        
        for (Tag newTag : tags) {
            addTag(newTag);
        }
    }
    
    @Override
    public void setLastModified(long lastModified) {
        // Stores the value as given, with no check for ordering or zero.
        this.lastModified  = lastModified;
    }
    
    @Override
    public long getLastModified() {
        return this.lastModified;
    }
    
    public void setLastModified() {
        // Stamps the current system time in milliseconds; addComponent and removeComponent call
        // this.
        this.setLastModified(System.currentTimeMillis());
    }

    public void removeFutureApplicationTemplateProcessesFromCalender() {
        // For each process of the linked template, the factory deletes that process's future
        // requests for this application; nothing happens without a template.
        ApplicationTemplate applicationTemplate = getApplicationTemplate();
        if (applicationTemplate != null) {
            List<ApplicationProcess> processes = applicationTemplate.getApplicationProcessList();
            for (ApplicationProcess process : processes) {
                getApplicationProcessFactory()
                        .deleteFutureRequestsForApplicationProcessOfSpecifiedApplication(process,
                                this);
            }
        }
    }

    // Reports true when no template is linked, and false when an id is set but nothing is cached.
    // Otherwise it is true unless the pinned version is set and differs; for example, cached
    // relative version 3 with templateVersion 4 returns false. A null version accepts any cached
    // template.
    private boolean hasLatestTemplateVersion() {
        boolean result = true;

        if (this.template == null) {
            if (this.templateId != null) {
                result = false;
            }
        }
        else if (this.templateVersion != null &&
                this.template.getPersistenceData().getRelativeVersion() != this.templateVersion) {
            result = false;
        }

        return result;
    }

    private void updateTemplatePropSheet() {
        // The permission is asserted before any sheet is read or changed.
        assertAction("Manage Properties");

        PropSheet propSheet = getTemplatePropSheet();
        ApplicationTemplate appTemplate = getApplicationTemplate();

        if (appTemplate != null) {
            // Only a real version number counts as explicit: 5 gives true, while null or -1 give
            // false.
            boolean setExplicitVersion =
                    templateVersion != null && templateVersion != -1;
            PropSheetDef propSheetTemplate = appTemplate.getPropSheetDef();

            propSheet.setPropSheetDef(propSheetTemplate, setExplicitVersion);
        }
        else {
            // With no template, the definition is cleared from the template sheet.
            propSheet.setPropSheetDef(null);
        }
    }

    private PropSheet createTemplatePropSheet() {
        // Unlike the main sheet, this one is created with "template" as its third argument,
        // through the overridable factory.
        return getPropSheetFactory().createVersionedPropSheet(
                getPath() + "/templatePropSheet",
                null,
                "template");
    }

    private void assertComponentUnusedBySnapshot(Component component) {
        // The factory returns at most four snapshots; the error names up to three of them.
        List<Snapshot> snapshots =
                FactoryLookup.getSnapshotFactory().getUpToFourSnapshotsWithComponentOnApplication(
                        this, 
                        component);
        int snapshotNum = snapshots.size();
        
        // An empty result means the component is unused, and the method returns without effect.
        if (snapshotNum > 0) {
            if (snapshotNum == 1) {
                Snapshot snap1 = snapshots.get(0);
                throw new TranslatableException("Cannot remove component from this application. "
                                + "Ensure no snapshots on this application contain any versions "
                                + "for this component. The component is used by the following "
                                + "snapshot: %s", 
                                snap1.getName());
            } else if (snapshotNum == 2) {
                Snapshot snap1 = snapshots.get(0);
                Snapshot snap2 = snapshots.get(1);
                throw new TranslatableException("Cannot remove component from this application. "
                                + "Ensure no snapshots on this application contain any versions "
                                + "for this component. The component is used by the following "
                                + "snapshots: %s, %s", 
                                snap1.getName(), 
                                snap2.getName());
            } else if (snapshotNum == 3) {
                Snapshot snap1 = snapshots.get(0);
                Snapshot snap2 = snapshots.get(1);
                Snapshot snap3 = snapshots.get(2);
                throw new TranslatableException("Cannot remove component from this application. "
                                + "Ensure no snapshots on this application contain any versions "
                                + "for this component. The component is used by the following "
                                + "snapshots: %s, %s, %s", 
                                snap1.getName(), 
                                snap2.getName(), 
                                snap3.getName());
            } else {
                // Four results take this branch: it names the first three and says others were
                // left out.
                Snapshot snap1 = snapshots.get(0);
                Snapshot snap2 = snapshots.get(1);
                Snapshot snap3 = snapshots.get(2);
                throw new TranslatableException("Cannot remove component from this application. "
                                + "Ensure no snapshots on this application contain any versions "
                                + "for this component. The component is used by the following "
                                + "snapshots: %s, %s, %s. Other snapshots have been excluded", 
                                snap1.getName(), 
                                snap2.getName(), 
                                snap3.getName());
            } 
        }
    }
        
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
    private MonitorImpl getMonitorImpl() {
        return MonitorLookup.getMonitorImpl();
    }
    
    // Protected so a subclass can supply another factory; the constructors, getPropSheet and
    // createTemplatePropSheet all go through it.
    protected PropSheetFactory getPropSheetFactory() {
        return PropSheetFactoryRegistry.getFactory();
    }

    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        // Resolves each linked id through the process factory into a set of processes.
        return this.getLinkedGenericProcessIds().stream()
                .map(procId -> FactoryLookup.getProcessFactory().getProcess(procId))
                .collect(Collectors.toSet());
    }
    
    @Override
    public Set<UUID> getLinkedGenericProcessIds() {
        // Union of the linked ids of active application processes only; the set collapses
        // duplicates.
        Set<UUID> result = new HashSet<>();
        for (ApplicationProcess appProc : this.getActiveApplicationProcessList()) {
            result.addAll(appProc.getLinkedGenericProcessIds());
        }
        return result;
    }
}
