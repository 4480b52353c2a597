/*
 * Builds PropertyContext objects for component and application process requests, and for
 * autocomplete on process definitions. It also resolves property references inside JSON and
 * property definitions against such a context. Each mapper adds named property-sheet mappings
 * (system, application, environment, component, resource, agent, version, snapshot) and writes
 * direct values such as ids and names into the context's own sheet. When a snapshot applies, sheet
 * handles are repointed to pinned versions as the last step. getPropertyContext and
 * addPropertiesToCachedMap share a resolution map and a secure-value set stored as runtime data on
 * the root ExecutionContext. The first read seeds that data from the persisted context, and later
 * calls merge into copies.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.ReadableSnapshot;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Its only fields are final factory references taken from FactoryLookup, so an instance carries no
 * per-request state between calls.
 */
public class PropertyContextHelper {

    /**
     * Runtime data key for the resolved property map
     */
    public static final String PROPERTY_RESOLUTION_MAP = "propertyResolutionMap";
    /**
     * Runtime data key for the SecurePropSet of secure values. It is read and written on the root
     * execution context together with PROPERTY_RESOLUTION_MAP.
     */
    public static final String SECURE_VALUE_SET = "secureValueSet";

    /**
     * Returns a new helper on each call, so each call repeats the four factory lookups below.
     */
    public static PropertyContextHelper getInstance() {
        return new PropertyContextHelper();
    }

    /**
     * Resolved once per instance when the helper is constructed. The version and inventory lookups
     * in addDeployedVersionProperties go through these factories.
     */
    private final DeployConfigFactory deployConfigFactory =
        FactoryLookup.getDeployConfigFactory();

    private final DeployInventoryFactory deployInventoryFactory =
        FactoryLookup.getDeployInventoryFactory();

    private final ApplicationFactory applicationFactory =
        FactoryLookup.getApplicationFactory();

    private final SnapshotFactory snapshotFactory =
        FactoryLookup.getSnapshotFactory();

    /**
     * Get a map of the property context for a component process request.
     */
    public PropertyContext mapPropertyContext(ComponentProcessRequest request) {
        // The request's own context is filled in place and then returned, so whatever the request
        // already holds is kept and added to.
        PropertyContext context = request.getContext();
        PropSheet contextProperties =  context.getPropSheet();

        // If this is a child component process request, add in all of the
        // application properties
        if (request.getParentRequest() != null) {
            // A child request inherits the parent application request's direct values, except the
            // two post-deploy names skipped below.
            PropSheet appRequestProps = request.getParentRequest().getContext().getPropSheet();
            for (PropValue appRequestProp : appRequestProps.getPropValueList()) {
                if (!"post-deploy-put-url".equals(appRequestProp.getName()) &&
                        !"post-deploy-message".equals(appRequestProp.getName())) {
                    // The secure flag is carried over, so a value that was secure on the parent
                    // stays secure in the child.
                    if (appRequestProp.isSecure()) {
                        contextProperties.setSecurePropValue(appRequestProp.getName(), appRequestProp.getValue());
                    }
                    else {
                        contextProperties.setPropValue(appRequestProp.getName(), appRequestProp.getValue());
                    }
                }
            }
        }

        // System and application mappings are added before the environment and component mappings,
        // and resource, version and process data come after them. Any precedence that
        // PropertyContext gives to mapping order follows this sequence.
        addSystemProperties(context, contextProperties);
        addApplicationProperties(context, contextProperties, request.getApplication());

        Component component = request.getComponent();
        Environment environment = request.getEnvironment();
        ApplicationProcessRequest parentRequest = request.getParentRequest();
        // The environment's sheet for this component is looked up once and mapped as "environment"
        // between the two groups in either branch below.
        PropSheet environmentProperties = environment.getPropertiesForComponent(component);
        // When the setting is true, the environment sheets are mapped first, then the
        // component-specific environment sheet, then the component sheets. Otherwise the component
        // sheets come first and the environment sheets last.
        if (SystemConfiguration.getInstance().shouldEnvCompPropsOverrideEnvProps()) {
            addEnvironmentProperties(context, contextProperties, request.getEnvironment());
            context.addMapping("environment", environmentProperties);
            addComponentProperties(context, contextProperties, component);
        }
        else {
            addComponentProperties(context, contextProperties, component);
            context.addMapping("environment", environmentProperties);
            addEnvironmentProperties(context, contextProperties, request.getEnvironment());
        }

        Resource resource = request.getResource();
        Agent agent = request.getAgent();
        addResourceAndAgentProperties(context, contextProperties, resource, agent);

        // Adds currentVersion/previousVersion data from the resource's inventory for this
        // component. It adds nothing when no live inventory entry exists.
        addDeployedVersionProperties(context, contextProperties, resource, component);

        // The version mapping is optional. A request with no component version gets no "version"
        // mapping and no version.* values.
        Version version = request.getComponentVersion();
        if (version != null) {
            addVersionProperties(context, contextProperties, version, "version");
        }

        ComponentProcess componentProcess = request.getComponentProcess();
        addComponentProcessProperties(contextProperties, componentProcess);

        // Sets request.id, the user values and finalStatus after everything else, through the
        // private ProcessRequestBase overload.
        addRequestProperties(contextProperties, request);

        if (parentRequest != null) {
            // Only child requests get parentRequest.id. The snapshot filter runs last because it
            // only repoints mappings that already exist when it is called.
            contextProperties.setPropValue("parentRequest.id", parentRequest.getId().toString());

            Snapshot snapshot = parentRequest.getSnapshot();
            if (snapshot != null) {
                // Reload the snapshot from the database.
                snapshot = snapshotFactory.getSnapshotForId(snapshot.getId());

                // Uses the freshly loaded snapshot rather than the instance held by the parent
                // request, so the pinned configuration versions come from the database.
                filterPropertyContextForSnapshot(context, snapshot);
            }
        }

        return context;
    }

    /**
     * Get a property context to be used in providing autocomplete on component process properties
     */
    public PropertyContext mapPropertyContextForComponentProcessAutocomplete(ComponentProcess process) {
        // Starts from an empty context because there is no request. Values come from property
        // definitions' defaults instead of real sheets.
        PropertyContext context = PropertyContext.create();
        PropSheet contextProperties =  context.getPropSheet();

        addSystemProperties(context, contextProperties);

        Component component = process.getComponent();
        ComponentTemplate componentTemplate = process.getComponentTemplateAsAdmin();
        PropSheetDef envPropSheetDef = null;
        // A process tied to a component maps everything that the component exposes. A process tied
        // only to a component template gets the template sheet and its environment definition.
        // With neither, envPropSheetDef stays null and nothing is added for it.
        if (component != null) {
            // Every application the caller can read that contains the component adds its sheets
            // under the same "application" key, so names from all of them appear as candidates.
            List<Application> apps = applicationFactory.getApplicationsWithReadPermissionForComponent(component);
            for (Application app : apps) {
                addApplicationProperties(context, contextProperties, app);
            }

            PropSheetDef verPropSheetDef = component.getVersionPropSheetDef();
            // Version property names appear under "version/" with their default values, because no
            // actual version is known here.
            mapPropSheetDef(contextProperties, verPropSheetDef, "version/");

            addComponentProperties(context, contextProperties, component);

            PropSheetDef resPropSheetDef = component.getResourceRole().getPropSheetDef();
            String resRoleName = component.getResourceRole().getName();
            // For a role named "web", a resource definition "port" becomes "resource/web/port".
            String prefix = "resource/" + resRoleName + "/";
            mapPropSheetDef(contextProperties, resPropSheetDef, prefix);

            envPropSheetDef = component.getEnvironmentPropSheetDef();
        } else if (componentTemplate != null) {
            addComponentTemplateProperties(context, contextProperties, componentTemplate);

            envPropSheetDef = componentTemplate.getEnvPropSheetDef();
        }

        mapPropSheetDef(contextProperties, envPropSheetDef, "environment/");

        addComponentProcessProperties(contextProperties, process);

        // this is the top level prop sheet def for the component process
        mapPropSheetDef(contextProperties, process.getPropSheetDef(), "");

        // set empty request properties
        addRequestPropertiesEmpty(contextProperties);

        return context;
    }

    /**
     * Writes each definition's default value under prefix plus its name. For example, prefix
     * "environment/" and definition "port" give "environment/port". A null definition sheet adds
     * nothing.
     */
    private void mapPropSheetDef(PropSheet contextProperties,
            PropSheetDef propSheetDef, String prefix) {

        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                contextProperties.setPropValue(prefix + propDef.getName(), propDef.getDefaultValue());
            }
        }
    }

    /**
     * Builds a context from the given version arguments plus component and system data.
     * Validate.notNull throws IllegalArgumentException when either argument is null.
     */
    public PropertyContext mapPropertyContext(Component component, Map<String, String> versionArgs) {
        Validate.notNull(component, "Component can not be null");
        Validate.notNull(versionArgs, "VersionArgs map can not be null");

        PropertyContext context = PropertyContext.create();
        PropSheet contextProperties = context.getPropSheet();

        // The version arguments are written first as direct values, and the component and system
        // mappings are added after them.
        contextProperties.setPropValues(versionArgs);
        addComponentProperties(context, contextProperties, component);
        addSystemProperties(context, contextProperties);

        return context;
    }

    /**
     * Get a map of the property context for an application process request.
     */
    public PropertyContext mapPropertyContext(ApplicationProcessRequest request) {
        // Fills the application request's own context. There are no resource, agent or
        // component-process values here, only environment/<component-name> mappings for each
        // component in the application.
        PropertyContext context = request.getContext();
        PropSheet contextProperties =  context.getPropSheet();

        addSystemProperties(context, contextProperties);
        addApplicationProperties(context, contextProperties, request.getApplication());
        addEnvironmentProperties(context, contextProperties, request.getEnvironment());
        // Adds one "environment/<component-name>" mapping per component of the application, each
        // holding that environment's sheet for the component.
        addEnvironmentComponentProperties(request, context);

        Snapshot snapshot = request.getSnapshot();
        if (snapshot != null) {
            addSnapshotProperties(context, contextProperties, snapshot);
        }

        ApplicationProcess applicationProcess = request.getApplicationProcess();
        addApplicationProcessProperties(contextProperties, applicationProcess);

        addRequestProperties(contextProperties, request);

        // The filter runs after every mapping has been added, including the snapshot's own sheet,
        // so all handles can be pinned.
        if (snapshot != null) {
            filterPropertyContextForSnapshot(context, snapshot);
        }

        return context;
    }

    /**
     * Get a property context to be used in providing autocomplete on application process properties
     */
    public PropertyContext mapPropertyContextForApplicationProcessAutocomplete(ApplicationProcess process) {
        // Mirrors the component autocomplete. An application process with no application falls
        // back to its template, which gives only application.id and application.name and no sheet
        // mappings.
        PropertyContext context = PropertyContext.create();
        PropSheet contextProperties =  context.getPropSheet();

        addSystemProperties(context, contextProperties);

        Application application = process.getApplication();
        if (application != null) {
            addApplicationProperties(context, contextProperties, application);
        } else {
            addApplicationTemplateProperties(context, contextProperties, process.getApplicationTemplate());
        }

        addApplicationProcessProperties(contextProperties, process);

        // this is the top level prop sheet def for the application process
        mapPropSheetDef(contextProperties, process.getPropSheetDef(), "");

        // set empty request properties
        addRequestPropertiesEmpty(contextProperties);

        return context;
    }

    /**
     * @return The first parts (before the first "." or "/") of the property names an application
     *         process can use, as its autocomplete context lists them
     */
    public List<String> getContextPrefixesForApplicationProcess(ApplicationProcess process) {
        // Builds a full autocomplete context, including system and application lookups, only to
        // read its prefixes.
        return mapPropertyContextForApplicationProcessAutocomplete(process).getPropertyPrefixes();
    }

    /**
     * @return The first parts of the property names a component process can use
     */
    public List<String> getContextPrefixesForComponentProcess(ComponentProcess process) {
        return mapPropertyContextForComponentProcessAutocomplete(process).getPropertyPrefixes();
    }

    /**
     * Add the request properties.
     * <pre>
     * request.id
     * request.user.id
     * request.user.name
     * request.user.displayName
     * finalStatus
     * </pre>
     */
    private void addRequestProperties(PropSheet contextProperties,
            ProcessRequestBase request) {

        // The ProcessRequestBase variant used by the request mappers above. It reads the id and
        // the user from the request, so both must be non-null.
        contextProperties.setPropValue("request.id",
                request.getId().toString());

        contextProperties.setPropValue("request.user.id",
                request.getUser().getId());

        contextProperties.setPropValue("request.user.name",
                request.getUser().getName());

        contextProperties.setPropValue("request.user.displayName",
                request.getUser().getDisplayName());

        // finalStatus always starts as the INITIALIZED status string when a request context is
        // built.
        contextProperties.setPropValue("finalStatus", ExecutionStatus.INITIALIZED.toString());
    }

    /**
     * Add the ProcessRequest properties.
     * <pre>
     * request.id
     * request.user.id
     * request.user.name
     * request.user.displayName
     * finalStatus
     * </pre>
     */
    public void addRequestProperties(PropertyContext context, ProcessRequest request) {

        // Same values as the private overload, written through context.getPropSheet() for a
        // ProcessRequest. Callers outside this class use it.
        context.getPropSheet().setPropValue("request.id",
                request.getId().toString());

        context.getPropSheet().setPropValue("request.user.id",
                request.getUser().getId());

        context.getPropSheet().setPropValue("request.user.name",
                request.getUser().getName());

        context.getPropSheet().setPropValue("request.user.displayName",
                request.getUser().getDisplayName());

        context.getPropSheet().setPropValue("finalStatus", ExecutionStatus.INITIALIZED.toString());
    }

    /**
     *
     * add 'empty' request properties.
     * <pre>
     * request.id = ""
     * request.user.id = ""
     * request.user.name = ""
     * request.user.displayName = ""
     * </pre>
     */
    public void addRequestPropertiesEmpty(PropSheet contextProperties) {
        // Placeholders so that autocomplete lists the request names. Unlike addRequestProperties,
        // finalStatus is not set here.
        contextProperties.setPropValue("request.id", "");
        contextProperties.setPropValue("request.user.id", "");
        contextProperties.setPropValue("request.user.name", "");
        contextProperties.setPropValue("request.user.displayName", "");
    }

    /**
     * Add the component property maps.
     * Component properties are mapped as 'component' and 'component/<component-sheet-name>'
     */
    private void addComponentProperties(PropertyContext context,
            PropSheet contextProperties, Component component) {

        // The custom and template sheets both map to "component". Every sheet in the component's
        // group, plus the template's source-config sheet when present, is also reachable as
        // "component/<sheet-name>".
        context.addMapping("component", component.getCustomPropSheet());
        context.addMapping("component", component.getTemplatePropSheet());

        Set<PropSheet> componentPropSheets = component.getPropSheetGroup().getPropSheetSet();
        for (PropSheet propSheet : componentPropSheets) {
            context.addMapping("component/" + propSheet.getName(), propSheet);
        }

        ComponentTemplate template = component.getComponentTemplate();
        if (template != null) {
            // Only a template that has a source-config sheet adds this extra named mapping.
            PropSheet templateSourcePropSheet = template.getSourceConfigPropSheet();
            if (templateSourcePropSheet != null) {
                context.addMapping("component/" + templateSourcePropSheet.getName(), templateSourcePropSheet);
            }
        }

        contextProperties.setPropValue("component.id", component.getId().toString());
        contextProperties.setPropValue("component.name", component.getName());
    }

    private void addComponentTemplateProperties(PropertyContext context,
            PropSheet contextProperties, ComponentTemplate componentTemplate) {

        // A template has one sheet. Its id and name fill component.id and component.name so that
        // the names match a real component.
        context.addMapping("component", componentTemplate.getPropSheet());

        contextProperties.setPropValue("component.id", componentTemplate.getId().toString());
        contextProperties.setPropValue("component.name", componentTemplate.getName());
    }

    /**
     * Add the system property map and the server URL.
     */
    public void addSystemProperties(PropertyContext context,
            PropSheet contextProperties) {

        // The system sheet is always mapped. server.url is written only when a server instance
        // exists.
        context.addMapping("system", getSystemPropertyFactory().getSystemPropSheet());

        UDeployServer server = getUDeployServer();
        if (server != null) {
            String webUrl = SystemConfiguration.getInstance().getExternalURL();
            // Trailing slashes are stripped, so an external URL ending in "/ds//" is stored ending
            // in "/ds".
            webUrl = webUrl.replaceAll("/+$", "");
            contextProperties.setPropValue("server.url", webUrl);
        }
    }

    /**
     * Overridable, so a subclass can supply the server instance or system factory without the
     * static lookups.
     */
    protected UDeployServer getUDeployServer() {
        return UDeployServer.getInstance();
    }
    
    protected SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }

    public void addDeployedVersionProperties(PropertyContext context,
            PropSheet contextProperties, Resource resource, Component component){
        // Gets the inventory entries for this resource and component pair. The last live entry in
        // list order gives currentVersion. Among deleted entries, the one with the greatest
        // creation time gives previousVersion, and on equal times the first one is kept.
        List<ResourceInventoryEntry> entries = this.deployInventoryFactory
                .getResourceEntriesForResourceAndComponent(resource.getId()
                        .toString(), component.getId().toString(), true);
        Version currentVersion = null;
        ResourceInventoryEntry mostRecentPreviousEntry = null;
        // For example, entries [A deleted t=5, B live, C deleted t=9] give current = B's version
        // and previous = C's version.
        for (ResourceInventoryEntry entry : entries) {
            if (!entry.isDeleted()) {
                currentVersion = this.deployConfigFactory.getVersionForId(entry.getVersionUuid());
            }
            else if (mostRecentPreviousEntry == null
                            || entry.getDateCreated() > mostRecentPreviousEntry
                                    .getDateCreated()) {
                mostRecentPreviousEntry = entry;
                }
        }
        // previousVersion is added only together with a currentVersion. Deleted entries alone add
        // nothing.
        if (currentVersion != null) {
            if (mostRecentPreviousEntry != null) {
                Version previousVersion = this.deployConfigFactory.getVersionForId(mostRecentPreviousEntry.getVersionUuid());
                addVersionProperties(context, contextProperties, previousVersion, "previousVersion");
            }
            addVersionProperties(context, contextProperties, currentVersion, "currentVersion");
        }
    }

    /**
     * Add the resource property maps.
     */
    public void addResourceAndAgentProperties(PropertyContext context,
            PropSheet contextProperties, Resource resource, Agent agent) {
        // Add the most specific propSheet last, i.e. givenResource, parent, grandparent, etc.
        Resource parent = resource;
        // The loop moves to the parent before the first pass, so the resource itself is never in
        // this list. Each ancestor's non-custom sheets are collected first and its "custom" sheet
        // last.
        List<PropSheet> parentPropSheets = new ArrayList<PropSheet>();
        while ((parent = parent.getParent()) != null) {
            PropSheet custPropSheet = null;
            for (PropSheet ps : parent.getPropSheetGroup().getPropSheetSet()) {
                if (StringUtils.equals("custom", ps.getName())) {
                    custPropSheet = ps;
                }
                else {
                    parentPropSheets.add(ps);
                }
            }
            if (custPropSheet != null) {
                parentPropSheets.add(custPropSheet);
            }
        }
        // For resource R with parent P (sheets s1, custom) and grandparent G (g1, custom), the
        // list [P.s1, P.custom, G.g1, G.custom] reverses to [G.custom, G.g1, P.custom, P.s1]. The
        // topmost ancestor is mapped first.
        Collections.reverse(parentPropSheets);
        for (PropSheet propSheet : parentPropSheets) {
            context.addMapping("resource", propSheet);
            context.addMapping("resource/" + propSheet.getName(), propSheet);
        }


        // Find the 'work.dir' defined on the resource - if it is not there, default to the workDir
        // from the agent
        if (resource.getPropSheet().getPropValue("work.dir") == null && agent != null) {
            // Only the resource's own sheet is checked for work.dir, not its ancestors. The
            // agent's directory is stored as direct values under both names, and only when an
            // agent is given.
            contextProperties.setPropValue("resource/work.dir", agent.getWorkingDirectory());

            // Also set it under the 'system' resource property sheet name
            contextProperties.setPropValue("resource/system/work.dir", agent.getWorkingDirectory());
        }
        // The resource's own sheets are mapped after all ancestor sheets, and each group sheet
        // also gets a "resource/<sheet-name>" key.
        context.addMapping("resource", resource.getPropSheet());
        Set<PropSheet> resourcePropSheets = resource.getPropSheetGroup().getPropSheetSet();
        for (PropSheet propSheet : resourcePropSheets) {
            context.addMapping("resource", propSheet);
            context.addMapping("resource/" + propSheet.getName(), propSheet);
        }

        contextProperties.setPropValue("resource.id", resource.getId().toString());
        contextProperties.setPropValue("resource.name", resource.getName());
        contextProperties.setPropValue("resource.path", resource.getPath());
        contextProperties.setPropValue("resource.parent.path", resource.getParentPath());

        ResourceRole role = resource.getRole();
        // Role values are written only when the resource has a role, so role-less resources have
        // no resource.role.* names.
        if (role != null) {
            contextProperties.setPropValue("resource.role.name", role.getName());
            contextProperties.setPropValue("resource.role.id", role.getId().toString());
        }

        // Agent values and the "agent" mapping are optional. Autocomplete and callers without an
        // agent pass null.
        if (agent != null) {
            contextProperties.setPropValue("agent.id", agent.getId().toString());
            contextProperties.setPropValue("agent.name", agent.getName());
            context.addMapping("agent", agent.getPropSheet());
        }
    }

    /**
     * Add the version property maps.
     */
    private void addVersionProperties(PropertyContext context,
            PropSheet contextProperties, Version version, String prefix) {

        // A sheet with a name maps as "<prefix>/<name>", and an unnamed sheet maps under the bare
        // prefix. With prefix "currentVersion", a sheet "build" becomes "currentVersion/build".
        Set<PropSheet> versionPropSheets = version.getPropSheetGroup().getPropSheetSet();
        for (PropSheet propSheet : versionPropSheets) {
            if (propSheet.getName() != null) {
                context.addMapping(prefix + "/" + propSheet.getName(), propSheet);
            }
            else {
                context.addMapping(prefix, propSheet);
            }
        }

        contextProperties.setPropValue(prefix + ".id", version.getId().toString());
        contextProperties.setPropValue(prefix + ".name", version.getName());
        // The version type is written as its enum text lowercased with the default locale.
        contextProperties.setPropValue(prefix + ".type", version.getType().toString().toLowerCase());
    }

    /**
     * Add the snapshot properties and property maps.
     */
    private void addSnapshotProperties(
            PropertyContext context,
            PropSheet contextProperties,
            Snapshot snapshot) {
        // Maps the snapshot sheet under "snapshot". filterPropertyContextForSnapshot later pins
        // this and the other handles.
        context.addMapping("snapshot", snapshot.getPropSheet());

        contextProperties.setPropValue("snapshot.id", snapshot.getId().toString());
        contextProperties.setPropValue("snapshot.name", snapshot.getName());
    }

    /**
     * Add the environment property maps.
     */
    private void addEnvironmentProperties(PropertyContext context,
            PropSheet contextProperties, Environment environment) {

        // The environment sheet and its template sheet both map to "environment", the same key
        // that the component-specific environment sheet uses.
        context.addMapping("environment", environment.getPropSheet());
        context.addMapping("environment", environment.getTemplatePropSheet());

        contextProperties.setPropValue("environment.id", environment.getId().toString());
        contextProperties.setPropValue("environment.name", environment.getName());
    }

    /**
     * Add the application property maps.
     */
    private void addApplicationProperties(PropertyContext context,
            PropSheet contextProperties, Application application) {

        // The application sheet and its template sheet share the "application" key.
        context.addMapping("application", application.getPropSheet());
        context.addMapping("application", application.getTemplatePropSheet());

        contextProperties.setPropValue("application.id", application.getId().toString());
        contextProperties.setPropValue("application.name", application.getName());
    }

    /**
     * Add the application template properties.
     */
    private void addApplicationTemplateProperties(PropertyContext context,
            PropSheet contextProperties, ApplicationTemplate appTemplate) {

        // A template has no sheet mapped here. Only the id and name are written, under the
        // application names.
        contextProperties.setPropValue("application.id", appTemplate.getId().toString());
        contextProperties.setPropValue("application.name", appTemplate.getName());
    }

    /**
     * Add the component process properties.
     */
    private void addComponentProcessProperties(
            PropSheet contextProperties, ComponentProcess componentProcess) {

        // Writes the process's default working directory, id and name as direct values.
        contextProperties.setPropValue("componentProcess.defaultWorkDir", componentProcess.getDefaultWorkingDir());
        contextProperties.setPropValue("componentProcess.id", componentProcess.getId().toString());
        contextProperties.setPropValue("componentProcess.name", componentProcess.getName());
    }

    /**
     * Add the application process properties.
     */
    private void addApplicationProcessProperties(PropSheet contextProperties,
            ApplicationProcess applicationProcess) {

        // Writes the application process id and name as direct values.
        contextProperties.setPropValue("applicationProcess.id",
                applicationProcess.getId().toString());
        contextProperties.setPropValue("applicationProcess.name",
                applicationProcess.getName());
    }

    /**
     * Add the environment/<component-name> property maps.
     */
    private void addEnvironmentComponentProperties(
            ApplicationProcessRequest request, PropertyContext context) {

        Application application = request.getApplication();
        Environment environment = request.getEnvironment();

        // One key per component name. Two components with the same name would add both sheets
        // under one key.
        for (Component component : application.getComponentList()) {

            context.addMapping(
                "environment/" + component.getName(),
                environment.getPropertiesForComponent(component));
        }
    }

    /**
     * Add the environment/<component-name> property maps.
     */
    private void addEnvironmentComponentProperties(
            ApplicationProcess process, PropertyContext context) {

        Application application = process.getApplication();
        List<Environment> environments = application.getEnvironmentList();

        for (Component component : application.getComponentList()) {
            for (Environment environment : environments) {
                context.addMapping(
                    "environment/" + component.getName(),
                    environment.getPropertiesForComponent(component));
            }
        }
    }

    /**
     * Filter the property context so that it is based on the snapshot.
     * The snapshot contains pinned versions of property configurations.
     */
    private void filterPropertyContextForSnapshot(PropertyContext context,
            ReadableSnapshot snapshot) {
        // The snapshot-aware resolver is set before the handles change, so definitions and
        // templates are also read through the snapshot.
        context.setPropSheetDefAndTemplateresolver(new SnapshotPropSheetDefAndTemplateResolver(snapshot));

        // Only mappings that have a handle can be pinned. Each one keeps its path and gets the
        // snapshot's version for that path when there is one.
        for (PropertyContextGroupMapping mapping : context.getPropSheetMappings()) {
            Handle propSheetHandle = mapping.getPropSheetHandle();
            if (propSheetHandle != null) {
                String path = propSheetHandle.getPath();
                Integer persistentVersion = snapshot.getConfigurationVersionForPath(path);

                // -1 means the snapshot has no pinned version for this path
                if (persistentVersion != -1) {
                    mapping.setPropSheetHandle(new Handle(path, persistentVersion));
                }
            }
        }
    }

    public PropertyContext getPropertyContext(ExecutionContext executionContext) {
        // The execution context must carry "property.context.id" as a UUID string. UUID.fromString
        // throws on null or malformed text.
        String contextIdString = executionContext.getRuntimeProperty(
                "property.context.id");

        UUID contextId = UUID.fromString(contextIdString);

        PropertyContext persistedContext =
            getPropertyContextFactory().getPropertyContext(contextId);

        ExecutionContext rootContext = executionContext.getRootExecutionContext();

        PropertyContext context;

        // These entries live on the root context, so every nested step of one execution sees the
        // same cached resolution data.
        SecurePropMap propertyResolutionMap = (SecurePropMap) rootContext.getRuntimeDataEntry(
                PROPERTY_RESOLUTION_MAP);
        SecurePropSet secureValueSet = (SecurePropSet) rootContext.getRuntimeDataEntry(
                SECURE_VALUE_SET);

        // First access in this execution seeds the root cache from the persisted context and
        // returns that context as is.
        if (propertyResolutionMap == null) {
            context = persistedContext;
            rootContext.setRuntimeDataEntry(
                    PROPERTY_RESOLUTION_MAP, new SecurePropMap(context.getPropertyResolutionMap()));
            rootContext.setRuntimeDataEntry(
                    SECURE_VALUE_SET, new SecurePropSet(context.getSecureValues()));
        }
        else {
            // Later accesses work on copies. The merged copies are used for this returned context
            // only and are not stored back to the root here.
            secureValueSet = new SecurePropSet(secureValueSet);
            propertyResolutionMap = new SecurePropMap(propertyResolutionMap);

            PropSheet persistedPropSheet = persistedContext .getPropSheet();
            // Each direct value of the persisted sheet overrides the cached entry with the same
            // name, and secure values are added to the secure set.
            for (PropValue propValue : persistedPropSheet.getDirectPropValueList()) {
                String name = propValue.getName();
                String value = propValue.getValue();
                boolean secure = propValue.isSecure();
                if (secure) {
                    secureValueSet.add(propValue.getValue());
                }
                propertyResolutionMap.put(name, value, secure);
            }

            // Builds a context from the merged cache instead of the persisted one, and then copies
            // the persisted direct values onto its sheet.
            context = PropertyContext.createPropertyContextFromCache(
                    contextId, propertyResolutionMap, secureValueSet);

            context.getPropSheet().setPropValues(persistedPropSheet);
        }

        return context;
    }

    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }

    public void addPropertiesToCachedMap(ExecutionContext executionContext, PropSheet propertySheet, String prefix) {
        // Loads the context through the root context, so the "property.context.id" runtime
        // property must be present there. New values are merged onto copies of its resolution map
        // and secure set.
        ExecutionContext rootContext = executionContext.getRootExecutionContext();
        PropertyContext propertyContext = getPropertyContext(rootContext);

        SecurePropMap existingResolutionMap =  new SecurePropMap(propertyContext.getPropertyResolutionMap());
        SecurePropSet existingSecureValues = new SecurePropSet(propertyContext.getSecureValues());

        for (PropValue propertyEntry : propertySheet.getPropValueList()) {
            String propertyName = propertyEntry.getName();
            String propertyValue = propertyEntry.getValue();
            boolean secure = propertyEntry.isSecure();
            // With a prefix, each value is stored twice. For example, prefix "step1" and property
            // "out" give both "step1/out" and "out".
            if (prefix != null) {
                String prefixedName = prefix + "/" + propertyName;
                existingResolutionMap.put(prefixedName, propertyValue, secure);
            }

            existingResolutionMap.put(propertyName, propertyValue, secure);

            if (secure) {
                // The secure set receives the value as the context resolves it, not the raw text
                // of the property.
                existingSecureValues.add(propertyContext.getResolvedProperty(propertyValue, true));
            }
        }

        // Replaces the root cache entries, so a later getPropertyContext call in the same
        // execution sees these additions.
        rootContext.setRuntimeDataEntry(
            PROPERTY_RESOLUTION_MAP, new SecurePropMap(existingResolutionMap));
        rootContext.setRuntimeDataEntry(
            SECURE_VALUE_SET, new SecurePropSet(existingSecureValues));

    }

    /**
     * Recursively resolves all properties in any arbitrary JSON structure.
     * @throws JSONException
     */
    public JSONObject resolveJsonObject(JSONObject source, PropertyContext context)
    throws JSONException {
        // Builds a new object and leaves the source unchanged. Nested objects and arrays recurse,
        // and every other value is replaced by its resolved string.
        JSONObject result = new JSONObject();

        Iterator<?> sourceKeys = source.keys();
        while (sourceKeys.hasNext()) {
            String key = (String) sourceKeys.next();
            JSONObject keyJsonObject = JSONUtilities.getJsonObjectFromJsonObject(source, key);
            JSONArray keyJsonArray = JSONUtilities.getJsonArrayFromJsonObject(source, key);

            // The string form is read for every key, but it is used only when the value is neither
            // an object nor an array.
            String value = JSONUtilities.getStringFromJsonObject(source, key);
            if (keyJsonObject != null) {
                result.put(key, resolveJsonObject(keyJsonObject, context));
            }
            else if (keyJsonArray != null) {
                result.put(key, resolveJsonArray(keyJsonArray, context));
            }
            else {
                result.put(key, context.getResolvedProperty(value));
            }
        }

        return result;
    }

    public JSONArray resolveJsonArray(JSONArray source, PropertyContext context)
    throws JSONException {
        // Returns a new array of the same length in which each element keeps its position.
        JSONArray result = new JSONArray();

        // Nested objects and arrays are resolved recursively. Any other element is read as a
        // string and put back as the string returned by getResolvedProperty.
        for (int i = 0; i < source.length(); i++) {
            JSONObject sourceJsonObject = source.optJSONObject(i);
            JSONArray sourceJsonArray = source.optJSONArray(i);
            if (sourceJsonObject != null) {
                result.put(resolveJsonObject(sourceJsonObject, context));
            }
            else if (sourceJsonArray != null) {
                result.put(resolveJsonArray(sourceJsonArray, context));
            }
            else {
                result.put(context.getResolvedProperty(source.getString(i)));
            }
        }

        return result;
    }

    /**
     * Resolve property values within all {@link PropDef} default values
     * and allowed values.
     * <br/><br/>If there are comma-delimited allowed values, e.g.,
     * ${p:foo.value} where foo.value is comma-delimited, then they will
     * each be broken out as separate allowed values.
     *
     * @param psd The PropSheetDef to be resolved
     * @param context The PropertyContext on which to do the resolving
     */
    public void resolvePropSheetDef(PropSheetDef psd, PropertyContext context) {
        // A null definition sheet is a no-op. Otherwise each direct definition is changed in place
        // on psd.
        if (psd == null) {
            return;
        }

        for (PropDef pd : psd.getDirectPropDefList()) {
            resolvePropDef(pd, context);
        }
    }

    /**
     * Resolves the {@link PropDef} default (the default value) and allowed
     * values.
     * <br/><br/>If there are comma-delimited allowed values, e.g.,
     * ${p:foo.value} where foo.value is comma-delimited, then they will
     * each be broken out as separate allowed values.
     *
     * @param pd The PropDef to resolve
     * @param context The context on which to do the resolving
     */
    private void resolvePropDef(PropDef pd, PropertyContext context) {

        // Resolve the default value
        String unsecuredDefaultValue = pd.getDefaultValue();
        // The default is replaced by its resolved text, so the definition no longer holds the raw
        // reference afterwards.
        pd.setDefaultValue(context.getResolvedProperty(unsecuredDefaultValue));

        // Resolve allowed values
        List<PropDefAllowedValue> allowedValues = pd.getAllowedValues();
        for (PropDefAllowedValue pdav : allowedValues) {
            String allowedVal = pdav.getValue();
            String resolvedVal = context.getResolvedProperty(allowedVal);
            String allowedLabel = pdav.getLabel();
            String resolvedLabel = allowedLabel;
            // The label follows the resolved value only when it was identical to the raw value. A
            // distinct label is kept as written.
            if (StringUtils.equals(allowedVal, allowedLabel)) {
                resolvedLabel = resolvedVal;
            }
            // Each original allowed value is removed and replaced by one or more resolved entries.
            pd.removeAllowedValue(pdav);
            List<String> splitAllowedValues = splitAllowedValues(resolvedLabel,
                    resolvedVal);
            // For value "${p:foo}" with the same label and foo = "a, b ,c", three entries "a", "b"
            // and "c" are added, each labelled by itself. A label of "Choices" would instead keep
            // one entry "a, b ,c" labelled "Choices".
            if (splitAllowedValues != null) {
                for (String val : splitAllowedValues) {
                    pd.addAllowedValue(val, val);
                }
            }
            else {
                pd.addAllowedValue(resolvedVal, resolvedLabel);
            }
        }
    }

    /**
     * Splits the allowed value on comma if the label and the value are the same
     * ---they aren't trimmed unless they are split.
     *
     * @param label The allowed value label
     * @param value The allowed value
     *
     * @return A list of the allowed values, split out if appropriate
     */
    List<String> splitAllowedValues(String label, String value) {
        // Returns null when label and value differ, which tells resolvePropDef to keep the single
        // pair unsplit.
        List<String> result = null;

        // If the label and value match, split them out as multiple
        // allowed values
        if (StringUtils.equals(label, value)) {
            // Trims, then splits on commas with any surrounding whitespace. "a, b ,c" gives [a, b,
            // c], a trailing comma as in "a,b," gives [a, b], and an empty value gives one empty
            // entry.
            String[] values = value.trim().split("\\s*,\\s*");
            result = new ArrayList<String>(Arrays.asList(values));
        }

        return result;
    }
}
