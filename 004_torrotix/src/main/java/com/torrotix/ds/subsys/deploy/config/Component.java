/*
 * Persistent deployment component, stored in table ds_component, that holds the component's
 * settings, tags, template link, source configuration plugin and integration agent and tag.
 * Construction saves a calendar and creates a versioned prop sheet group and two prop sheet defs
 * under "components/<id>/...". Later getters reload these by the same paths with handle version
 * -1. A component may reference a component template by id and version; getComponentTemplate loads
 * and caches it, and changing the template or its version re-derives tags and prop sheet
 * templates. Versions, processes, agents and tags come from factories in FactoryLookup, and
 * several methods switch to the system user temporarily and restore the caller in a finally block.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import org.hibernate.validator.constraints.Length;

/**
 * Rows are cached read-write in the "deployServerCache" region, and the database keeps the name
 * column unique; nameCheck tests for the same condition earlier so the caller gets a readable
 * error.
 */
@Cache(
    usage = CacheConcurrencyStrategy.READ_WRITE,
    region = "deployServerCache"
)
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "name"),
       name = "ds_component"
)
public class Component
extends SecuredAbstractEntity<UUID>
implements Comparable<Component>, Taggable, HasLastModified, HasComponentProcess, GenericProcessContainer {

    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * A stored null type is reported as STANDARD by getComponentType.
     */
    public enum ComponentType {
        STANDARD,
        ZOS
    }

    /**
     * The unique identifier.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * The name of the entity.
     */
    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    /**
     * The active flag for the component.
     */
    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private Boolean active = true;

    /**
     * Stores the UNIX date when the entity was "ghosted" out
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0L;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    /**
     * Epoch milliseconds taken when the object is built; getCreatedDate wraps it in a Date, and a
     * row loaded with a null value yields null.
     */
    @NotNull
    @Column(name = "date_created")
    private Long dateCreated = new Date().getTime();

    /**
     * Stored as the enum constant's name; the template constructor replaces the STANDARD default
     * with the template's type.
     */
    @Column(name = "component_type")
    @Enumerated(EnumType.STRING)
    private ComponentType type = ComponentType.STANDARD;

    /**
     * Holds the component's own tags together with tags copied from its template; addTag skips any
     * tag already present, so the list holds no duplicates by equals.
     */
    @ManyToMany
    @JoinTable(
        name = "ds_component_to_tag",
        joinColumns = { @JoinColumn(name = "component_id") },
        inverseJoinColumns = { @JoinColumn(name = "tag_id") }
    )
    private List<Tag> tags = new ArrayList<Tag>();

    /**
     * The user who created the component.
     */
    @ManyToOne
    @JoinColumn(name = "created_by_user")
    private SecurityUser user;

    /**
     * Used by getSourceConfigPlugin to look up the latest plugin of this name only when the
     * template supplies no plugin; setSourceConfigPlugin keeps it in step.
     */
    @Column(name = "source_config_plugin")
    private String sourceConfigPluginName;

    @NotNull
    @Column(name = "use_vfs")
    @Type(type = "yes_no")
    private Boolean useVfs = false;

    @NotNull
    @Column(name = "import_automatically")
    @Type(type = "yes_no")
    private Boolean importAutomatically = false;

    /**
     * Default 0 and no range check in the setter; the value is only stored here.
     */
    @NotNull
    @Column(name = "cleanup_days_to_keep")
    private int cleanupDaysToKeep = 0;

    @NotNull
    @Column(name = "cleanup_count_to_keep")
    private int cleanupCountToKeep = 0;

    /**
     * A new Calendar is created with each component and saved by the private constructor;
     * updatable=false keeps the join column fixed after insert.
     */
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar = new Calendar();

    /**
     * Together with templateVersion this names the template to load; a null id means the component
     * has no template.
     */
    @Column(name = "template_id")
    @Type(type = "uuid-char")
    private UUID templateId = null;

    /**
     * Null or -1 means the template is followed at its latest version, while any other number
     * locks it to that version (see isComponentTemplateVersionLocked and the setExplicitVersion
     * flags).
     */
    @Column(name = "template_version")
    private Integer templateVersion = null;

    @Column(name = "default_version_type")
    @Enumerated(EnumType.STRING)
    private Version.VersionType defaultVersionType = Version.VersionType.FULL;

    @Column(name = "version_creation_process_id")
    @Type(type = "uuid-char")
    private UUID versionCreationProcessId = null;

    @Column(name = "version_creation_env_id")
    @Type(type = "uuid-char")
    private UUID versionCreationEnvironmentId = null;

    /**
     * SAVE_UPDATE cascade lets the ResourceRole built in the constructor be saved together with
     * the component; setName renames it so the two names stay equal.
     */
    @NotNull
    @ManyToOne
    @Cascade(CascadeType.SAVE_UPDATE)
    @JoinColumn(name = "resource_role_id")
    private ResourceRole resourceRole;

    /**
     * Only the id is stored; getIntegrationAgent resolves it through the agent factory each time.
     */
    @Column(name = "integration_agent_id")
    @Type(type = "uuid-char")
    private UUID integrationAgentId = null;

    @Column(name = "integration_tag_id")
    @Type(type = "uuid-char")
    private UUID integrationTagId = null;

    @NotNull
    @Column(name = "integration_failed")
    @Type(type = "yes_no")
    private Boolean integrationFailed = false;

    /**
     * setIgnoreQualifiers clamps negative input to 0, so the stored value is never below 0 when
     * set through it.
     */
    @NotNull
    @Column(name = "ignore_qualifiers")
    private int ignoreQualifiers = 0;

    /**
     * Ordered by application name when loaded; no method in this class reads or changes the list.
     */
    @ManyToMany
    @JoinTable(
        name = "ds_application_to_component",
        joinColumns = { @JoinColumn(name = "component_id") },
        inverseJoinColumns = { @JoinColumn(name = "application_id") }
    )
    @OrderBy("name")
    private List<Application> applications = new ArrayList<Application>();

    /**
     * Epoch milliseconds supplied through setLastModified.
     */
    @NotNull
    @Column(name = "last_modified")
    private long lastModified = 0L;

    /**
     * Transient cache of the referenced template, not persisted; getComponentTemplate refills it
     * when it is missing or its relative version differs from templateVersion.
     */
    private transient ComponentTemplate template = null;

    /**
     * Default constructor for Hibernate.
     */
    protected Component() {
    }

    /**
     * Shared setup for both protected constructors, which add template or plugin handling on top
     * of it; the id is already assigned by its field initializer, so the paths built here can use
     * it.
     */
    private Component(String name, SecurityResource resource) {
        super(resource);

        // The name is validated before anything is saved, so a bad name leaves no calendar or prop
        // sheets behind.
        Validate.validateSafePathName(name);

        this.name = name;

        // The creator is taken from the user bound to the current thread at construction time.
        this.user = UserLookup.getUser();

        // The calendar is saved through the current transaction's session first, because the
        // component refers to it through a non-null one-to-one join.
        UDTxManagerLookup.get().getSession().save(calendar);

        // finish filling out default values
        PropSheetGroup propSheetGroup =
            PropSheetGroupFactoryRegistry.getFactory()
                .createVersionedPropSheetGroup("components/" + this.id + "/propSheetGroup");

        // Prop sheet defs are created at fixed paths derived from the id;
        // getEnvironmentPropSheetDef and getVersionPropSheetDef find them again through handles on
        // the same paths.
        PropSheetDefFactoryRegistry.getFactory()
            .createVersionedPropSheetDef("components/" + this.id + "/environmentPropSheetDef", null, null);

        PropSheetDefFactoryRegistry.getFactory()
            .createVersionedPropSheetDef("components/" + this.id + "/versionPropSheetDef", null, null);

        // The "custom" and "template" sheets are created in the new group; getCustomPropSheet and
        // getTemplatePropSheet rebuild them if they are later missing.
        PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, "custom");

        PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, "template");

        // The resource role is given the COMPONENT special type and starts with the component's
        // name.
        this.resourceRole =
            new ResourceRole(ResourceRole.ResourceRoleSpecialType.COMPONENT, name);

        // The JMX monitor is notified only when monitoring is switched on.
        if (UDeployServer.getJMXMonitor()) {
            getMonitorImpl().addNewComponent(name, this.id);
        }
    }

    /**
     * Constructor.
     * @param name  the unique name of the entity
     * @param template  the reference component template
     * @param scPlugin  the source config plugin used by this component
     * @param scProps  the properties specified for the scPlugin
     * @param resource  the security resource to use for this component
     */
    protected Component(String name, ComponentTemplate template, SourceConfigPlugin scPlugin,
            Map<String, String> scProps, SecurityResource resource) {
        // Runs the shared setup, then binds the template with version -1, meaning the template is
        // followed at its latest version; the instance passed in is kept in the transient cache.
        this(name, resource);

        this.templateId = template.getId();
        this.templateVersion = -1;
        this.template = template;

        // update tags, propSheets and source config
        addTagsFromTemplate();

        // These run after the template fields are set, because each one reads the template through
        // getComponentTemplate; three of them call assertAction("Manage Properties").
        updateEnvironmentPropSheetTemplate();
        updateResourcePropSheetTemplate();
        updateCustomPropSheetTemplate();
        updateCustomPropSheetDefTemplate();

        this.type = template.getComponentType();

        // The plugin is set last so the template's plugin and source config sheet are already
        // visible; when the template has a plugin, scPlugin must be non-null because that branch
        // reads its name.
        setSourceConfigPlugin(scPlugin, scProps);
    }

    /**
     * Constructor.
     * @param name  the unique name of the entity
     * @param scPlugin  the source config plugin used by this component
     * @param scProps  the properties specified for the scPlugin
     * @param resource  the security resource to use for this component
     */
    protected Component(String name, SourceConfigPlugin scPlugin, Map<String, String> scProps,
            SecurityResource resource) {
        // After the shared setup, the plugin is set as the system user; the finally block restores
        // the user stored in the user field, which is the thread user captured in the private
        // constructor.
        this(name, resource);

        // make sure to run as system user in case the user doesn't have permissions to update
        // this property sheet.
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            setSourceConfigPlugin(scPlugin, scProps);
        }
        finally {
            // change back to the original user after we're done
            UserLookup.setUser(user);
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    public UUID getTemplateId() {
        return templateId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns early when the name is unchanged; otherwise it checks for duplicates, validates the
     * name, checks the field change, then renames the resource role and security resource before
     * the component itself, so all three carry the same name.
     */
    public void setName(String name) {
        if (ObjectUtil.isEqual(this.name, name)) {
            return;
        }

        nameCheck(name);

        Validate.validateSafePathName(name);

        assertFieldChange(this.name,
                          name,
                          "Edit Basic Settings");

        this.getResourceRole().setName(name);

        this.getSecurityResource().setName(name);

        this.name = name;

        if (UDeployServer.getJMXMonitor()) {
            getMonitorImpl().renameComponent(name, this.id);
        }
    }

    /**
     * The name is trimmed before the length check and the duplicate lookup, so null or blank
     * fails, and " A " is checked as "A". A match that equals this component is accepted, so a
     * component can keep its own name.
     */
    public void nameCheck(String name) {
        name = StringUtils.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");

        Component duplicateCheck = getComponentFactory().getComponentForName(name);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException(
                    "A component named %s already exists.",
                    new Object[] { name } );
        }
    }

    public Boolean isIntegrationFailed() {
        return integrationFailed;
    }

    /**
     * No permission check is made here, unlike most other setters.
     */
    public void setIntegrationFailed(Boolean intgFailed) {
        this.integrationFailed = intgFailed;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Sets the component active state.
     * @param active true if the component is active
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * A component counts as deleted as soon as ghostedDate is non-zero.
     */
    public boolean isDeleted() {
        return this.ghostedDate != 0L;
    }

    /**
     * The date can be set only once: a second call throws even when it passes the same value,
     * while passing 0 to an undeleted component leaves it undeleted.
     */
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0L) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }

        this.ghostedDate = ghostedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Length is limited to 0 to 255, matching the column's @Length, and the change is checked
        // under "Edit Basic Settings" before it is stored.
        Validate.checkStringLength(description, 0, 255, "description");
        assertFieldChange(this.description,
                          description,
                          "Edit Basic Settings");
        this.description = description;
    }

    /**
     * Get the date when created.
     * @return the date
     */
    public Date getCreatedDate() {
        // Returns a new Date built from the stored milliseconds, or null when none are stored.
        Date result = null;

        if (this.dateCreated != null) {
            result = new Date(this.dateCreated);
        }

        return result;
    }

    /**
     * Get the milliseconds when created.
     * @return the date
     */
    public Long getCreatedTime() {
        return dateCreated;
    }

    /**
     * Get the user who created the entity.
     * @return the security user
     */
    public SecurityUser getUser() {
        return user;
    }

    public ComponentType getComponentType() {
        if (type == null) {
            return ComponentType.STANDARD;
        }
        return type;
    }

    public void setComponentType(ComponentType type) {
        this.type = type;
    }

    /**
     * Uses the same "components/<id>" prefix as the prop sheet handles built elsewhere in this
     * class.
     */
    public String getPath() {
        return "components/" + getId();
    }

    public ResourceRole getResourceRole() {
        return resourceRole;
    }

    /**
     * @return the source configuration plugin associated with this component
     */
    public SourceConfigPlugin getSourceConfigPlugin() {
        // A plugin supplied by the template takes priority; the component's own stored name is
        // used only when the template yields none, and then the latest plugin with that name is
        // returned.
        SourceConfigPlugin result = null;

        ComponentTemplate template = getComponentTemplate();
        if (template != null) {
            result = template.getSourceConfigPlugin();
        }

        // Fall back to the component's own plugin when the template provides none.
        if (result == null) {
            result = getSourceConfigPluginFactory().getLatestPluginForName(sourceConfigPluginName);
        }

        return result;
    }

    /**
     * @return the source configuration plugin name associated with this component
     */
    public String getSourceConfigPluginName() {
        // This works the other way round from getSourceConfigPlugin: the component's own stored
        // name wins, and the template's plugin name is used only when the stored name is null or
        // empty.
        String result = this.sourceConfigPluginName;

        ComponentTemplate template = getComponentTemplate();

        if (StringUtils.isEmpty(result) && template != null) {
            result = template.getSourceConfigPluginName();
        }

        return result;
    }

    /**
     * Returns whether the existing SCP Plugin Name matches the Name for an SCP Plugin
     * @return boolean
     */
    public boolean doesSourceConfigPluginNameMatchSourceConfigPlugin() {
        // Returns true when there is no template or no resolved plugin. Otherwise it compares the
        // resolved plugin's name with the stored name; for example, a stored null with a template
        // plugin "X" gives false.
        ComponentTemplate template = getComponentTemplate();

        boolean result = true;

        if (template != null && getSourceConfigPlugin() != null) {
            String pluginNameFromPlugin = getSourceConfigPlugin().getName();

            if (!pluginNameFromPlugin.equals(sourceConfigPluginName)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * @param plugin the source configuration plugin for this component
     * @param pluginProps map of properties that should be applied to the plugin
     */
    public void setSourceConfigPlugin(SourceConfigPlugin plugin, Map<String, String> pluginProps) {
        // A permission check is made only for a non-null plugin with non-empty properties; a
        // non-null plugin therefore needs a non-null map.
        if (plugin != null && !pluginProps.isEmpty()) {
            assertAction("Edit Basic Settings");
        }

        // Remove existing source config property sheet
        SourceConfigPlugin existingSourceConfigPlugin = getSourceConfigPlugin();

        // When the stored name and the resolved plugin's name differ, the sheet named after the
        // stored name is dropped; for example, stored "A" with template plugin "B" removes sheet
        // "A".
        if ((getSourceConfigPluginName() != null) && (existingSourceConfigPlugin != null)) {
            if (!getSourceConfigPluginName().equals(existingSourceConfigPlugin.getName())) {
                getPropSheetGroup().removePropSheet(getSourceConfigPluginName());
            }
        }

        ComponentTemplate componentTemplate = getComponentTemplate();

        // If the component doesn't have a template plugin, use legacy plugin behavior
        if (componentTemplate == null || componentTemplate.getSourceConfigPlugin() == null) {
            // If the plugin is unchanged, including both being null, only its properties are
            // rewritten.
            if (ObjectUtils.equals(existingSourceConfigPlugin, plugin)) {
                setSourceConfigPluginProperties(pluginProps);
            }
            else {
                // When the plugin changes, the old plugin's sheet is removed by its def name
                // before the new name is stored and its properties are written; a null plugin
                // clears the stored name.
                if (existingSourceConfigPlugin != null) {
                    String existingSourceConfigPropSheetName = existingSourceConfigPlugin.getComponentPropSheetDef().getName();
                    getPropSheetGroup().removePropSheet(existingSourceConfigPropSheetName);
                }

                if (plugin != null) {
                    this.sourceConfigPluginName = plugin.getName();
                    setSourceConfigPluginProperties(pluginProps);
                }
                else {
                    this.sourceConfigPluginName = null;
                }
            }
        }
        else {
            // With a template plugin, properties are written against the template-based sheet
            // first, then the stored name is taken from the argument plugin.
            setSourceConfigPluginProperties(pluginProps);
            this.sourceConfigPluginName = plugin.getName();
        }
    }

    /**
     * This only works if {@link #setSourceConfigPlugin(SourceConfigPlugin, Map)} has already been called.
     * @return the source configuration prop sheet for this component
     */
    public PropSheet getSourceConfigPropSheet() {
        // Returns null when no plugin resolves or the group has no sheet with the plugin's def
        // name.
        PropSheet sourceConfigPropSheet = null;

        SourceConfigPlugin sourceConfigPlugin = getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            PropSheetDef sourceConfigPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
            sourceConfigPropSheet = getPropSheetGroup().getPropSheet(sourceConfigPropSheetDef.getName());
        }

        return sourceConfigPropSheet;
    }

    /**
     * The caller's map is changed in place: keys that have values on the template's source config
     * sheet are removed, so template values win and the map must be mutable.
     */
    public void setSourceConfigPluginProperties(Map<String, String> sourceConfigProperties) {
        SourceConfigPlugin sourceConfig = getSourceConfigPlugin();
        ComponentTemplate template = getComponentTemplate();

        PropSheet templatePropSheet = null;
        if (template != null) {
            templatePropSheet = template.getSourceConfigPropSheet();
            if (templatePropSheet != null) {
                for (String propName : templatePropSheet.getPropValueNames()) {
                    sourceConfigProperties.remove(propName);
                }
            }
        }

        if (sourceConfig != null) {
            PropSheetGroup propSheetGroup = getPropSheetGroup();

            PropSheetDef sourceConfigPropSheetDef = sourceConfig.getComponentPropSheetDef();
            PropSheet propSheet = propSheetGroup.getPropSheet(sourceConfigPropSheetDef.getName());
            // A missing sheet is created from the template's sheet when the template has a plugin,
            // or else from the plugin's own component def, starting with the filtered properties.
            if (propSheet == null) {
                if (template != null && template.getSourceConfigPlugin() != null) {
                    propSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, templatePropSheet, sourceConfigProperties);
                }
                else {
                    propSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, sourceConfig.getComponentPropSheetDef(), sourceConfigProperties);
                }
            }
            else {
                propSheet.setPropValues(sourceConfigProperties);
            }
            // The sheet is renamed to the def's name so later lookups by def name, as in
            // getSourceConfigPropSheet, find it.
            propSheet.setName(sourceConfigPropSheetDef.getName());
            // Each remaining entry is set again through its PropDef; keys with no matching def in
            // the plugin's sheet def are skipped in this loop.
            for (Map.Entry<String, String> propEntry : sourceConfigProperties.entrySet()) {
                String propName = propEntry.getKey();
                String propValue = propEntry.getValue();

                PropDef propDef = sourceConfigPropSheetDef.getPropDef(propName);

                if (propDef != null) {
                    propSheet.setPropValue(propDef, propValue);
                }
            }
        }
    }

    public boolean isUseVfs() {
        return useVfs;
    }

    public void setUseVfs(boolean useVfs) {
        // The old and new values go to assertFieldChange under "Edit Basic Settings" before the
        // field is changed; the other basic setters below follow the same pattern.
        assertFieldChange(this.useVfs,
                          useVfs,
                          "Edit Basic Settings");

        this.useVfs = useVfs;
    }

    public boolean isImportAutomatically() {
        return importAutomatically;
    }

    public void setImportAutomatically(boolean importAutomatically) {
        assertFieldChange(this.importAutomatically,
                          importAutomatically,
                          "Edit Basic Settings");
        this.importAutomatically = importAutomatically;
    }

    /**
     * Version storage and queries are delegated to the component factory; this entity holds no
     * version collection itself.
     */
    public void removeVersion(Version version) {
        getComponentFactory().deleteVersion(version);
    }

    public Version getVersion(String name) {
        return getComponentFactory().getVersionForComponentAndName(this, name);
    }

    public List<Version> getVersionList() {
        return getComponentFactory().getVersionsForComponent(this);
    }

    public List<Version> getActiveVersionList() {
        return getComponentFactory().getActiveVersionsForComponent(this);
    }

    public int getCleanupDaysToKeep() {
        return cleanupDaysToKeep;
    }

    public void setCleanupDaysToKeep(int cleanupDaysToKeep) {
        assertFieldChange(this.cleanupDaysToKeep,
                          cleanupDaysToKeep,
                          "Edit Basic Settings");

        this.cleanupDaysToKeep = cleanupDaysToKeep;
    }

    public int getCleanupCountToKeep() {
        return cleanupCountToKeep;
    }

    public void setCleanupCountToKeep(int cleanupCountToKeep) {
        assertFieldChange(this.cleanupCountToKeep,
                          cleanupCountToKeep,
                          "Edit Basic Settings");

        this.cleanupCountToKeep = cleanupCountToKeep;
    }

    public UUID getVersionCreationProcessId() {
        return versionCreationProcessId;
    }

    public void setVersionCreationProcessId(UUID versionCreationProcessId) {
        assertFieldChange(this.versionCreationProcessId,
                          versionCreationProcessId,
                          "Edit Basic Settings");

        this.versionCreationProcessId = versionCreationProcessId;
    }

    public UUID getVersionCreationEnvironmentId() {
        return versionCreationEnvironmentId;
    }

    public void setVersionCreationEnvironmentId(UUID versionCreationEnvironmentId) {
        assertFieldChange(this.versionCreationEnvironmentId,
                          versionCreationEnvironmentId,
                          "Edit Basic Settings");

        this.versionCreationEnvironmentId = versionCreationEnvironmentId;
    }

    public List<ComponentProcess> getDirectComponentProcessList() {
        return getComponentProcessFactory().getComponentProcesses(this);
    }

    /**
     * Starts from the factory's list of this component's own processes and appends the template's
     * active processes to it, so the result also contains template processes.
     */
    public List<ComponentProcess> getComponentProcessList() {
        List<ComponentProcess> result = getComponentProcessFactory().getComponentProcesses(this);

        ComponentTemplate componentTemplate = getComponentTemplate();

        if (componentTemplate != null) {
            result.addAll(componentTemplate.getActiveComponentProcessList());
        }

        return result;
    }

    /**
     * Filters the combined list, so both the component's inactive processes and any inactive
     * template processes are left out.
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
     * Same filter as getActiveComponentProcessList, but over the component's own processes only.
     */
    public List<ComponentProcess> getDirectActiveComponentProcessList() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();

        List<ComponentProcess> componentProcessList = getDirectComponentProcessList();
        for (ComponentProcess componentProcess : componentProcessList) {
            if (componentProcess.isActive()) {
                result.add(componentProcess);
            }
        }

        return result;
    }

    /**
     * Version -1 in the handle asks for the latest version of the def created at this path in the
     * constructor.
     */
    public PropSheetDef getVersionPropSheetDef() {
        Handle handle = new Handle("components/" + this.id + "/versionPropSheetDef", -1);
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }

    public PropSheetDef getEnvironmentPropSheetDef() {
        Handle handle = new Handle("components/" + this.id + "/environmentPropSheetDef", -1);
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
    }

    /**
     * The resource def belongs to the resource role rather than to a path under this component.
     */
    public PropSheetDef getResourcePropSheetDef() {
        return getResourceRole().getPropSheetDef();
    }

    /**
     * Looks up the group created in the constructor, at its latest version.
     */
    public PropSheetGroup getPropSheetGroup() {
        Handle handle = new Handle("components/" + this.id + "/propSheetGroup", -1);
        return PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForHandle(handle);
    }

    /**
     * Creates a "custom" sheet through the factory when the group has none, so callers normally
     * get a sheet back.
     */
    public PropSheet getCustomPropSheet() {
        PropSheet result = null;

        PropSheetGroup propSheetGroup = getPropSheetGroup();
        if (propSheetGroup != null) {
            result = propSheetGroup.getPropSheet("custom");
        }

        // if there is no custom PS get one
        if (result == null) {
            result = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, "custom");
        }

        return result;
    }

    /**
     * Unlike getCustomPropSheet, this reads the group without a null check and explicitly adds a
     * newly created "template" sheet to the group.
     */
    public PropSheet getTemplatePropSheet() {
        PropSheetGroup propSheetGroup = getPropSheetGroup();

        PropSheet result = propSheetGroup.getPropSheet("template");

        if (result == null) {
            result = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, "template");
            propSheetGroup.addPropSheet(result);
        }

        return result;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public List<Version> getVersionsWithStatus(Status status) {
        return getComponentFactory().getVersionForComponentWithStatus(this, status);
    }

    /**
     * Which version counts as latest is decided by the component factory.
     */
    public Version getLatestVersionWithStatus(Status status) {
        return getComponentFactory().getLatestVersionForComponentWithStatus(this, status);
    }

    /*
     * Component Template Related Functions
     */

    public void setComponentTemplateVersion(Integer templateVersion) {
        // Null is treated as -1 on both sides, so changing null to -1 does nothing. Any real
        // change needs a non-null new version; for example, changing 3 to null fails at
        // Check.nonNull.
        int curVersion = -1;

        if (this.templateVersion != null) {
            curVersion = this.templateVersion;
        }

        int newVersion = -1;
        if (templateVersion != null) {
            newVersion = templateVersion;
        }

        assertFieldChange(curVersion, newVersion, "Edit Basic Settings");
        if (curVersion != newVersion) {
            Check.nonNull(templateVersion, "template version");

            // Template tags are removed before the new version's tags are added.
            removeTemplateTags();

            SecurityUser user = UserLookup.getUser();

            // run as system user in case the user doesn't have permissions to read the component template.
            UserLookup.setUser(UserLookup.getSystemUser());
            // The template at the requested version is loaded as the system user and checked for
            // process-name clashes before templateVersion changes, so a clash leaves the version
            // as it was.
            try {
                ComponentTemplate template = templateId == null ? null : getComponentTemplateFactory()
                        .getComponentTemplateForId(templateId, templateVersion);
                checkForProcessNameViolations(template);
            } finally {
                UserLookup.setUser(user);
            }

            // Only after the check passes is the version stored; tags and the four prop sheet
            // templates are then rebuilt against it.
            this.templateVersion = templateVersion;

            // update tags, propSheets and source config
            addTagsFromTemplate();

            updateEnvironmentPropSheetTemplate();
            updateResourcePropSheetTemplate();
            updateCustomPropSheetTemplate();
            updateCustomPropSheetDefTemplate();
        }
    }

    public Integer getComponentTemplateVersion() {
        return this.templateVersion;
    }

    /**
     * Locked means the version is non-null and not -1; for example, 5 is locked while null and -1
     * follow the latest version.
     */
    public boolean isComponentTemplateVersionLocked() {
        return this.templateVersion != null && this.templateVersion != -1;
    }

    /**
     * The template id is compared with the current one; an unchanged id does nothing. The clash
     * check comes before any state changes, and templateVersion is kept, so the new template is
     * then read at that same version.
     */
    public void setComponentTemplate(ComponentTemplate template) {
        assertFieldChange(this.templateId, template.getId(), "Edit Basic Settings");
        if (!ObjectUtil.isEqual(this.templateId, template.getId())) {
            checkForProcessNameViolations(template);

            removeTemplateTags();

            if (template != null) {
                this.templateId = template.getId();
                this.template = template;
            }

            // update tags, propSheets and source config
            addTagsFromTemplate();

            updateEnvironmentPropSheetTemplate();
            updateResourcePropSheetTemplate();
            updateCustomPropSheetTemplate();
            updateCustomPropSheetDefTemplate();
        }
    }

    /**
     * Checks for name collisions between this component's own processes and the template's processes.
     * @param template that will be referenced by this component
     */
    private void checkForProcessNameViolations(ComponentTemplate template) {
        // Compares every direct process name with every template process name and throws on the
        // first exact, case-sensitive match.
        if (template != null) {
            for (ComponentProcess componentProcess : getDirectComponentProcessList()) {
                for (ComponentProcess templateProcess : template.getComponentProcessList()) {
                    if (componentProcess.getName().equals(templateProcess.getName())) {
                        throw new TranslatableException("Selected template already contains process named %s.",
                                new Object[] { templateProcess.getName() });
                    }
                }
            }
        }
    }

    /**
     * Reloads when an id is set but nothing is cached, or when the cached template's relative
     * version differs from templateVersion; for example, version 3 with a cached version 2 reloads
     * version 3. The load runs as the system user and the caller is restored in finally.
     */
    public ComponentTemplate getComponentTemplate() {
        if ((this.templateId != null && this.template == null) ||
            (this.template != null && this.templateVersion != null &&
                this.template.getPersistenceData().getRelativeVersion() != this.templateVersion.intValue())) {

            SecurityUser currentUser = UserLookup.getUser();

            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                this.template = getComponentTemplateFactory().getComponentTemplateForId(this.templateId, this.templateVersion);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        return this.template;
    }

    /**
     * Requires "Manage Properties". The custom sheet takes the template's sheet as its template,
     * pinned to an explicit version only when the template version is locked; without a template
     * the link is cleared.
     */
    private void updateCustomPropSheetTemplate() {
        assertAction("Manage Properties");

        PropSheet propSheet = getCustomPropSheet();

        ComponentTemplate componentTemplate = getComponentTemplate();

        if (componentTemplate != null) {
            boolean setExplicitVersion = templateVersion != null && templateVersion != -1;
            PropSheet propSheetTemplate = componentTemplate.getPropSheet();
            propSheet.setTemplate(propSheetTemplate, setExplicitVersion);
        }
        else {
            propSheet.setTemplate(null);
        }
    }

    /**
     * Same pattern for the "template" sheet's def, but without a permission check.
     */
    private void updateCustomPropSheetDefTemplate() {
        PropSheet propSheet = getTemplatePropSheet();

        ComponentTemplate componentTemplate = getComponentTemplate();

        if (componentTemplate != null) {
            boolean setExplicitVersion = templateVersion != null && templateVersion != -1;
            PropSheetDef propSheetDefTemplate = componentTemplate.getPropSheetDef();
            propSheet.setPropSheetDef(propSheetDefTemplate, setExplicitVersion);
        }
        else {
            propSheet.setPropSheetDef(null);
        }
    }

    /**
     * Requires "Manage Properties". It links the environment def to the template's def, or clears
     * the link, and then flags the environment sheets that depend on it.
     */
    private void updateEnvironmentPropSheetTemplate() {
        assertAction("Manage Properties");

        PropSheetDef environmentPropSheetDef = getEnvironmentPropSheetDef();

        ComponentTemplate componentTemplate = getComponentTemplate();

        if (componentTemplate != null) {
            boolean setExplicitVersion = templateVersion != null && templateVersion != -1;
            PropSheetDef envPropSheetDef = componentTemplate.getEnvPropSheetDef();
            environmentPropSheetDef.setTemplate(envPropSheetDef, setExplicitVersion);
        }
        else {
            environmentPropSheetDef.setTemplate(null);
        }

        // Mark environment prop sheets that follow the latest environment prop sheet def as dirty.
        updateAllEnvironmentPropSheetsPointingToLatestEnvironmentPropSheetDef();
    }

    /**
     * Finds environment property sheets for this component across all applications and
     * environments. Those whose def handle is -1, meaning they follow the latest def, are marked
     * dirty after the def's template changed.
     */
    private void updateAllEnvironmentPropSheetsPointingToLatestEnvironmentPropSheetDef() {
        // single-character wildcards matching any UUID in the path
        String uuidSql = "________-____-____-____-____________";
        Session sess = VCUtil.getInstance().getSession();
        String path = "applications/" + uuidSql + "/environments/" + uuidSql + "/properties/" + this.id.toString();
        List<Persistent> envPropSheets = sess.getLatestPersistentsWithAllMetadataInPath(path, new RecordMetadataCondition[0]);
        for (Persistent per : envPropSheets) {
            PropSheet ps =  (PropSheet) per;
            if (ps.getPropSheetDefHandle().getVersion() == -1) {
                ps.getPersistenceData().setDirty(true);
            }
        }
    }

    /**
     * Same pattern for the resource role's def, using the template's resource def and the same
     * version-lock flag.
     */
    private void updateResourcePropSheetTemplate() {
        assertAction("Manage Properties");

        PropSheetDef resourcePropSheetDef = getResourcePropSheetDef();

        ComponentTemplate componentTemplate = getComponentTemplate();

        if (componentTemplate != null) {
            boolean setExplicitVersion = templateVersion != null && templateVersion != -1;
            PropSheetDef resPropSheetDef = componentTemplate.getResourcePropSheetDef();
            resourcePropSheetDef.setTemplate(resPropSheetDef, setExplicitVersion);
        }
        else {
            resourcePropSheetDef.setTemplate(null);
        }
    }

    /**
     * Always throws, naming the process, this component and the template.
     */
    @Override
    public void handleProcessCollision(String componentProcessName, String componentTemplateName) {
        String errorMsg = "A component process named %s on component %s already exists for component template %s.";
        throw new TranslatableException(errorMsg,
                new Object[] { componentProcessName, this.getName(), componentTemplateName } );
    }

    public Version.VersionType getDefaultVersionType() {
        return defaultVersionType;
    }

    public void setDefaultVersionType(Version.VersionType defaultVersionType) {
        assertFieldChange(this.defaultVersionType,
                          defaultVersionType,
                          "Edit Basic Settings");
        this.defaultVersionType = defaultVersionType;
    }

    /**
     * Ordering is by name only, case-sensitive via String.compareTo; a null name on either side
     * throws.
     */
    @Override
    public int compareTo(Component other) {
        return this.name.compareTo(other.getName());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
            "#" + getId() + " (" + getName() + ")";
    }

    /*
     * Taggable Functions
     */

    @Override
    public void addTag(Tag... tags) {
        // No permission check; tags already in the list by equals are skipped.
        for (Tag tag : tags) {
            if (!hasTag(tag)) {
                this.tags.add(tag);
            }
        }
    }

    /**
     * Requires "Edit Basic Settings"; tags belonging to the current template are skipped, so they
     * cannot be removed through this method.
     */
    @Override
    public void removeTag(Tag... tags) {
        assertAction("Edit Basic Settings");
        for (Tag tag : tags) {
            if (!isTemplateTag(tag)) {
                this.tags.remove(tag);
            }
        }
    }

    @Override
    public boolean hasTag(Tag tag) {
        return getTags().contains(tag);
    }

    /**
     * A tag counts as a template tag only if the currently resolved template carries it; without a
     * template the answer is false.
     */
    public boolean isTemplateTag(Tag tag) {
        if (getComponentTemplate() != null) {
            return getComponentTemplate().getTags().contains(tag);
        }
        return false;
    }

    @Override
    public List<Tag> getTags() {
        return this.tags;
    }

    /**
     * Adds all tags from the current template into the components
     * tags
     */
    private void addTagsFromTemplate() {
        // Copies every tag of the resolved template in through addTag, so tags already present are
        // not duplicated.
        ComponentTemplate template = getComponentTemplate();
        if (template != null) {
            for (Tag templateTag : template.getTags()) {
                addTag(templateTag);
            }
        }
    }

    /**
     * Removes all tags from the current template if it exists
     */
    private void removeTemplateTags() {
        // Reads the template field directly after getComponentTemplate has refreshed it, then
        // passes each template tag to removeTag.
        if (getComponentTemplate() != null) {
            for (Tag templateTag : template.getTags()) {
                removeTag(templateTag);
            }
        }
    }

    /**
     * Iterates over a copy so removal does not disturb the loop. Tags missing from the new
     * collection are removed unless they are template tags, then new ones are added; for example,
     * [a, b, t] with template tag t and input [b, c] becomes [b, t, c].
     */
    @Override
    public void setTags(Collection<Tag> tags) {
        assertAction("Edit Basic Settings");
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag) &&
                    !isTemplateTag(existingTag)) {
                this.tags.remove(existingTag);
            }
        }

        for (Tag newTag : tags) {
            addTag(newTag);
        }
    }

    /**
     * A non-null agent needs both "Edit Basic Settings" on the component and "Manage Version
     * Imports" on the agent; clearing checks only the component.
     */
    public void setIntegrationAgent(Agent agent) {
        if (agent != null) {
            assertFieldChange(this.integrationAgentId,
                              agent.getId(),
                              "Edit Basic Settings");

            agent.assertFieldChange(this.integrationAgentId,
                                    agent.getId(),
                                    "Manage Version Imports");

            this.integrationAgentId = agent.getId();
        }
        else {
            assertFieldChange(this.integrationAgentId,
                              null,
                              "Edit Basic Settings");

            this.integrationAgentId = null;
        }
    }

    /**
     * The agent is resolved as the system user, so the caller's own permissions do not affect the
     * lookup; the caller is restored in finally.
     */
    public Agent getIntegrationAgent() {
        Agent result = null;

        if (integrationAgentId != null) {
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());

                result = getAgentFactory().getAgentForId(integrationAgentId);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        return result;
    }

    /**
     * A non-null tag goes through the field-change check before its id is stored; null clears the
     * stored id.
     */
    public void setIntegrationTag(Tag tag) {
        if (tag != null) {
            assertFieldChange(this.integrationTagId,
                              tag.getId(),
                              "Edit Basic Settings");

            this.integrationTagId = tag.getId();
        }
        else {
            this.integrationTagId = null;
        }
    }

    public Tag getIntegrationTag() {
        Tag result = null;

        if (integrationTagId != null) {
            result = getTagFactory().getTagForId(integrationTagId);
        }

        return result;
    }

    public int getIgnoreQualifiers() {
        return ignoreQualifiers;
    }

    /**
     * Negative input is stored as 0; for example, -2 becomes 0 and 3 stays 3.
     */
    public void setIgnoreQualifiers(int ignoreQualifiers) {
        if (ignoreQualifiers < 0) {
            ignoreQualifiers = 0;
        }
        this.ignoreQualifiers = ignoreQualifiers;
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * Sets the last modified time to the current system time.
     */
    public void setLastModified() {
        // Records the current wall-clock time in epoch milliseconds.
        setLastModified(System.currentTimeMillis());
    }

    /**
     * Each helper fetches its factory from the static lookup on every call; nothing is cached on
     * the entity.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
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

    private MonitorImpl getMonitorImpl() {
        return MonitorLookup.getMonitorImpl();
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }

    /**
     * Returns early when the id is unchanged, including null to null. Otherwise it resolves the
     * agent and delegates to setIntegrationAgent so the same permission checks apply; a null
     * factory result takes the clearing branch.
     */
    public void setIntegrationAgentId(UUID newIntegrationAgentId) {
        if (integrationAgentId == null && newIntegrationAgentId == null) {
            return;
        }

        if (integrationAgentId != null && newIntegrationAgentId != null && integrationAgentId.equals(newIntegrationAgentId)) {
            return;
        }

        if (newIntegrationAgentId != null) {
            Agent integrationAgent = getAgentFactory().getAgentForId(newIntegrationAgentId);
            setIntegrationAgent(integrationAgent);
        }
        else {
            setIntegrationAgent(null);
        }
    }

    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        // Each linked id is turned into a process through the process factory; the Set drops
        // duplicates by equals.
        return getLinkedGenericProcessIds()
                .stream()
                .map(procId -> FactoryLookup.getProcessFactory().getProcess(procId))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<UUID> getLinkedGenericProcessIds() {
        // Collects linked ids from this component's own processes only; template processes do not
        // contribute.
        Set<UUID> result = new HashSet<>();
        for(ComponentProcess compProc : getDirectComponentProcessList()) {
            result.addAll(compProc.getLinkedGenericProcessIds());
        }

        return result;
    }

}
