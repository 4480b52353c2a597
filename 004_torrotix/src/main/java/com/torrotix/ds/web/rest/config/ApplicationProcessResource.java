/*
 * Serves the REST endpoints under /deploy/applicationProcess that read, list, save, import, export
 * and delete application processes, each owned by either an application or an application
 * template. Reads go through the inherited toJSON, which assembles its views from the overridden
 * basic, linked, extended and export builders. The save path parses the body, creates or loads the
 * process, checks that it is editing the current relative version, then applies fields, property
 * definitions, properties and version presets. The export form writes role, component and version
 * names where the stored data holds ids, and the import path (setProcessValues and
 * setVersionPresets) maps the role and version names back to ids. Factories are fetched from
 * FactoryLookup on every call, so the class keeps no per-request state of its own.
 */
package com.torrotix.ds.web.rest.config;

import com.sun.jersey.api.client.ClientResponse;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessReference;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion.ActivityGraphUpgrader;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.rest.process.CopiedActivityResource;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.role.RoleParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Root of every endpoint below; the process id and relative version are path segments on most GET
 * routes, while PUT and DELETE routes load the latest version and compare the client's version
 * against it.
 */
@Path("/deploy/applicationProcess")
public class ApplicationProcessResource extends AbstractResource<ApplicationProcess> {

    /**
     * Used only for the trace message written when a submitted version does not match the stored
     * relative version.
     */
    private static final Logger log = Logger.getLogger(ApplicationProcessResource.class);
    
    @Context
    UriInfo uriInfo;
    
    /**
     * Builds a new instance on every call rather than handing out a shared one.
     */
    public static ApplicationProcessResource getInstance() {
        return new ApplicationProcessResource();
    }
    
    /**
     * Summary view: identity, flags, the two enum settings and the persistence data, where
     * "version" is the relative version the edit endpoints compare against and "versionCount" is
     * the total number of stored versions.
     */
    @Override
    protected JSONObject getBasicJSON(ApplicationProcess target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("active", target.isActive());
        result.put("inventoryManagementType", target.getInventoryManagementType());
        result.put("offlineAgentHandling", target.getOfflineAgentHandling());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());
        result.put("deleted", target.getPersistenceData().isDeleted());
        result.put("metadataType", target.getMetadataType());
        // The cast is reached only when metadataType names the pattern subclass, and the blueprint
        // is added only when that subclass actually has one.
        if (target.getMetadataType().equals("patternApplicationProcess")
        		&& ((PatternApplicationProcess)target).getBlueprint() != null) {
        	result.put("blueprint", ((PatternApplicationProcess)target).getBlueprint().getJSON());
        }
        
        return result;
    }
    
    /**
     * Linked view: the owning application or template is each rendered in BASIC plus SECURITY form
     * when present, and the required role id is always written.
     */
    @Override
    protected JSONObject getLinkedJSON(ApplicationProcess target) throws Exception {
        JSONObject result = new JSONObject();
        
        Application application = target.getApplication();
        if (application != null) {
            result.put("application", ApplicationResource.getInstance().toJSON(
                    application, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        
        ApplicationTemplate applicationTemplate = target.getApplicationTemplateAsAdmin();
        if (applicationTemplate != null) {
            result.put("applicationTemplate", ApplicationTemplateResource.getInstance().toJSON(
                    applicationTemplate, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        result.put("requiredRoleId", target.getRequiredRoleId());
        
        return result;
    }
    
    /**
     * Extended view: property sheet definition and its definitions with HTTP-resolution URLs
     * redirected to this resource, the root activity of the graph, and the version presets with
     * full component JSON.
     */
    @Override
    protected JSONObject getExtendedJSON(ApplicationProcess target) throws Exception {
        JSONObject result = new JSONObject();
        
        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef", 
            PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
            result.put("propDefs", 
            PropSheetDefResource.getInstance().getPropDefs(propSheetDef));
        // Relative URL of testHttpPropDefValues for this process, e.g.
        // "rest/deploy/applicationProcess/<id>/propDefs/resolveHttpValues".
        String testHttpValuesUrl = "rest/deploy/applicationProcess/" 
        	+ target.getId().toString() + "/propDefs/resolveHttpValues";
        // JSONObject.put returns the object it was called on, so this adds the URL to the nested
        // propSheetDef object in place and stores that same object back under its key.
        result.put("propSheetDef", 
                	result.getJSONObject("propSheetDef").put("resolveHttpValuesUrl", testHttpValuesUrl));
        // Each definition whose URL still points at the generic prop sheet def endpoint gets the
        // per-definition route of resolveHttpPropDefValues instead, e.g.
        // ".../propDefs/resolveHttpValues/dbHost" for a definition named dbHost; definitions
        // without a URL are left alone.
        for (int i = 0; i < result.getJSONArray("propDefs").length(); i++) {
	        JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
	        String resolveHttpValuesUrl = JSONUtilities.getStringFromJsonObject(propDef, "resolveHttpValuesUrl");
	        // point property definitions resolved through the generic prop sheet def url at this process
	        if (resolveHttpValuesUrl != null
	        	&& resolveHttpValuesUrl.contains("property/propSheetDef/")) {
	        	propDef.put("resolveHttpValuesUrl", testHttpValuesUrl + "/" + propDef.getString("name"));
	        }
        }
        
        // The caller's user is saved so it can be put back; the graph and preset lookups below run
        // as the system user, and the finally block restores the caller even if serialization
        // throws.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
            Activity activity = graph.getRootActivity();
            if (activity != null) {
                // A root that is not a GraphActivity is converted by ActivityGraphUpgrader, and
                // the root is read again afterwards so the serialized activity is the one the
                // graph now holds.
                if (!(activity instanceof GraphActivity)) {
                    new ActivityGraphUpgrader().upgrade(graph);
                    activity = graph.getRootActivity();
                }
                result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
            }
            
            JSONArray versionPresets = new JSONArray();
            // Presets are keyed by component UUID; the id string goes through ComponentParam to
            // obtain the component, and the selector is written unchanged.
            for (Map.Entry<UUID, String> preset : target.getVersionPresets().entrySet()) {
                JSONObject presetJson = new JSONObject();
                Component presetComponent = new ComponentParam(preset.getKey().toString()).getValue();
                presetJson.put("component", ComponentResource.getInstance().toJSON(presetComponent));
                presetJson.put("selector", preset.getValue());
                versionPresets.put(presetJson);
            }
            result.put("versionPresets", versionPresets);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        return result;
    }
    
    /**
     * Export view meant for importProcess: no ids, the name trimmed (null becomes ""), the
     * required role by name, property definitions in EXPORT form and presets translated by
     * getVersionPresetJSON.
     */
    @Override
    protected JSONObject getExportJSON(ApplicationProcess target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("name", StringUtils.trimToEmpty(target.getName()));
        result.put("description", target.getDescription());
        result.put("inventoryManagementType", target.getInventoryManagementType());
        result.put("offlineAgentHandling", target.getOfflineAgentHandling());
        String requiredRoleIdString = target.getRequiredRoleId();
        // Only a non-empty role id is looked up; the role's name is exported so setProcessValues
        // can find the role again with getRoleByName.
        if (StringUtils.isNotEmpty(requiredRoleIdString)) {
            Role userRole = SecurityConfiguration.getRoleFactory().getRoleById(requiredRoleIdString);
            result.put("requiredRoleName", userRole.getName());
        }

        // Same legacy-graph upgrade as the extended view, applied before the root activity is
        // serialized; unlike that view, this runs as the current user.
        VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));

        }

        PropSheetDef propSheetDef = target.getPropSheetDef();
        // Property definitions are exported only when the process has a sheet definition.
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance()
                    .toJSON(propSheetDef.getPropDefList(), JSONOutputType.EXPORT));
        }

        // version presets
        result.put("versionPresets", getVersionPresetJSON(target));
        
        return result;
    }

    /**
     * Turns stored presets into portable form: component by name, and a "version/<id>" selector
     * rewritten to "version/<name>". Splitting "version/3f2a...-..." on "version/" yields an empty
     * string and the id, two parts, so the id is looked up; "latestWithStatus/PASSED" does not
     * contain the text and yields one part, so it is exported unchanged. This reverses
     * setVersionPresets, which stores version selectors as ids.
     */
    private JSONArray getVersionPresetJSON(ApplicationProcess process) throws JSONException {
        JSONArray result = new JSONArray();
        
        Map<UUID, String> presets = process.getVersionPresets();
        for (UUID componentId : presets.keySet()) {
            Component component = getComponentFactory().getComponentForId(componentId);
            JSONObject presetJSON = new JSONObject();
            presetJSON.put("component", component.getName());
            String selector = presets.get(componentId);
            String[] selectorSplit = selector.split("version/");
            if (selectorSplit.length == 2) {
                String versionId = selectorSplit[1];
                UUID versionUUID = UUID.fromString(versionId);
                Version version = getVersionFactory().getVersionForId(versionUUID);
                selector = "version/" + version.getName();
            }
            presetJSON.put("selector", selector);
            result.put(presetJSON);
        }
        
        return result;
    }
    
    /**
     * Accepts only an ApplicationProcessReference and resolves it through the factory; any other
     * id type raises IllegalArgumentException naming that type.
     */
    @Override
    public ApplicationProcess restore(Object id) {
        if (id instanceof ApplicationProcessReference) {
            ApplicationProcessReference ref = (ApplicationProcessReference) id;
            
            return getApplicationProcessFactory().getApplicationProcess(ref);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
    
    /**
     * Returns one specific stored version of a process in the ALL view, including the extended
     * data.
     */
    @GET
    @Path("/{applicationProcessId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationProcess(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version) throws Exception {
        ApplicationProcess applicationProcess =
                getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);
        
        return toJSON(applicationProcess, JSONOutputType.ALL);
    }
    
    /**
     * Lists every application process in BASIC plus LINKED form, so each entry carries its owner
     * and required role id.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationProcesses() throws Exception {
        
        List<ApplicationProcess> applicationProcesses = 
            getApplicationProcessFactory().getAllApplicationProcesses();
        return toJSON(applicationProcesses, JSONOutputType.BASIC, JSONOutputType.LINKED); 
    }
    
    /**
     * Lists the processes of one application; the literal "/activityTree" route is matched ahead
     * of this template under JAX-RS path matching.
     */
    @GET
    @Path("/{applicationParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationProcessesForApplication(
        @PathParam("applicationParam") ApplicationParam applicationParam) throws Exception {
        
        Application application = applicationParam.getValue();
        List<ApplicationProcess> applicationProcesses = 
            getApplicationProcessFactory().getApplicationProcesses(application);
        return toJSON(applicationProcesses, JSONOutputType.BASIC, JSONOutputType.LINKED); 
    }

    /**
     * Lists versions whose names match a pattern, for the components this process version installs
     * that also belong to the environment's application, optionally only those the environment
     * accepts.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/versions/{name}/{mustPassGates}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionsWithNameLike(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version,
            @PathParam("environmentId") EnvironmentParam environmentParam, 
            @PathParam("name") String name,
            @PathParam("mustPassGates") boolean mustPassGates) throws Exception {
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);

        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        
        Map<Component, Set<ResourceRole>> componentRoles = applicationProcess.getComponentsTakingVersions(application);
        JSONArray result = new JSONArray();
        List<Component> applicationComponents = application.getComponentList();
        // Wildcard conversion for getVersionsForComponentLikeName: "rel-*" becomes "rel-%"; a
        // backslash-escaped star is first reduced to a plain star, so "rel-\*" also ends as
        // "rel-%".
        name = name.replace("\\*", "*");
        name = name.replace('*', '%');
        // A component is used only if the process reports it as taking a version and it is in the
        // application's component list.
        for (Component component : componentRoles.keySet()) {
            if (applicationComponents.contains(component)) {
                List<Version> versions = getComponentFactory().getVersionsForComponentLikeName(component, name);
                // Reverses the order returned by the factory before the versions are appended.
                Collections.reverse(versions);
                for (Version v : versions) {
                    // With mustPassGates false every matching version is returned; with true only
                    // versions the environment accepts.
                    if (!mustPassGates || (mustPassGates && environment.canAcceptVersion(v))) {
                        result.put(VersionResource.getInstance().toJSON(v, JSONOutputType.BASIC, JSONOutputType.LINKED));
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns, per component taking a version, the first active version in the factory's order
     * that the environment accepts and, when a status name is given, that carries that status, so
     * each component contributes at most one version.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/latestVersions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getLatestVersionsForEnvironment(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version,
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @QueryParam("status") String statusName) throws Exception {
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);

        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        
        Map<Component, Set<ResourceRole>> componentRoles = applicationProcess.getComponentsTakingVersions(application);
        JSONArray result = new JSONArray();
        List<Component> applicationComponents = application.getComponentList();
        Status status = null;
        // A missing or blank status parameter leaves status null, which turns the status filter
        // off; otherwise the trimmed name is looked up as a version status.
        if (statusName != null && statusName.trim().length() > 0) {
            status = getStatusFactory().getVersionStatus(statusName.trim());
        }
        for (Component component : componentRoles.keySet()) {
            if (applicationComponents.contains(component)) {
                List<Version> sortedVersions = getComponentFactory().getActiveVersionsForComponent(component);
                for (Version latest : sortedVersions) {
                    if (environment.canAcceptVersion(latest) && (status == null || latest.hasStatus(status))) {
                        result.put(VersionResource.getInstance().toJSON(latest, JSONOutputType.BASIC, JSONOutputType.LINKED));
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Returns each component the process installs with its desired versions in the environment and
     * the resource roles it targets; unlike the version endpoints, no check against the
     * application's component list is made here.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/components")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessComponentsTakingVersions(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version,
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);
        

        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        
        // The environment's desired inventory is fetched once and shared across all components.
        List<DesiredInventoryEntry> dieForEnv = InventoryService.getInstance().getDesiredEntriesForEnvironment(
                environment.getId().toString());
        
        // Each key of this map is also what constructComponentJsonWithVersions reads its role set
        // from.
        Map<Component, Set<ResourceRole>> componentRoles = applicationProcess.getComponentsTakingVersions(application);
        JSONArray result = new JSONArray();
        for (Component component : componentRoles.keySet()) {        
            result.put(constructComponentJsonWithVersions(componentRoles, dieForEnv, component));
        }
        
        return result;
    }

    /**
     * Returns only components that have something newer to deploy: an active version the
     * environment accepts that was created after the newest desired version in the environment, or
     * any accepted active version when nothing is desired yet.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/{environmentId}/changedComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessChangedComponentsTakingVersions(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version,
            @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {

        JSONArray result = new JSONArray();

        ApplicationProcess applicationProcess =
                getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);


        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();

        List<DesiredInventoryEntry> dieForEnv = InventoryService.getInstance().getDesiredEntriesForEnvironment(
                environment.getId().toString());

        Map<Component, Set<ResourceRole>> componentRoles = applicationProcess.getComponentsTakingVersions(application);
        List<Component> applicationComponents = application.getComponentList();
        for (Component component : componentRoles.keySet()) {
            if (applicationComponents.contains(component)) {
                // Example: newest desired version created at time 100; active versions at 120
                // (rejected by the environment's gates) and 90 give no entry, while an accepted
                // version at 120 adds the component.
                Version newestCurrentVer = getLatestDesiredVersionForComponent(component, dieForEnv);
                List<Version> activeComponentVersions = component.getActiveVersionList();
                for (Version ver : activeComponentVersions) {
                    if (environment.canAcceptVersion(ver)
                            && (newestCurrentVer == null || ver.getCreatedTime() > newestCurrentVer.getCreatedTime())) {
                        result.put(constructComponentJsonWithVersions(componentRoles, dieForEnv, component));
                        // The component is added once, on the first qualifying version, rather
                        // than once per newer version.
                        break;
                    }
                }

            }
        }

        return result;
    }

    /**
     * Component in BASIC form plus "desiredVersions" (every desired inventory entry for it in this
     * environment) and "roles"; the component must be a key of componentRoles, which both callers
     * ensure by iterating its key set.
     */
    protected JSONObject constructComponentJsonWithVersions(Map<Component, Set<ResourceRole>> componentRoles,
            List<DesiredInventoryEntry> dieForEnv, Component component) throws Exception {

        JSONObject componentJson = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
        JSONArray desiredInventoryArray = new JSONArray();

        
        List<Version> desiredVersionsForComponent = getLatestDesiredVersionsForComponent(component, dieForEnv);
        for (Version v : desiredVersionsForComponent) {
            desiredInventoryArray.put(VersionResource.getInstance().toJSON(v, JSONOutputType.BASIC));
        }
        
        JSONArray roleJsonArray = new JSONArray();
        Set<ResourceRole> roleSet = componentRoles.get(component);
        for (ResourceRole role : roleSet) {
            roleJsonArray.put(ResourceRoleResource.getInstance().toJSON(role, JSONOutputType.BASIC));
        }
        componentJson.put("desiredVersions", desiredInventoryArray);
        componentJson.put("roles", roleJsonArray);
        return componentJson;
    }

    /**
     * Newest desired version for the component by created time, or null when the environment has
     * no desired entry for it; with equal times the first entry seen is kept because the
     * comparison is strict.
     */
    protected Version getLatestDesiredVersionForComponent(Component component, List<DesiredInventoryEntry> dieForEnv) {
        Version result = null;
        for (DesiredInventoryEntry die : dieForEnv) {
            if (die.getComponentUuid().equals(component.getId())) {
                Version compVersion = getVersionFactory().getVersionForId(die.getVersionUuid());
                if (result == null || result.getCreatedTime() < compVersion.getCreatedTime()) {
                    result = compVersion;
                }
            }
        }
        return result;
    }

    /**
     * Every desired version for the component in entry order, one version lookup per matching
     * entry, so two entries naming the same version appear twice.
     */
    protected List<Version> getLatestDesiredVersionsForComponent(Component component,
            List<DesiredInventoryEntry> dieForEnv) {
        List<Version> desiredVersions = new ArrayList<Version>();
        for (DesiredInventoryEntry die : dieForEnv) {
            if (die.getComponentUuid().equals(component.getId())) {
                Version compVersion = getVersionFactory().getVersionForId(die.getVersionUuid());
                desiredVersions.add(compVersion);
            }
        }
        return desiredVersions;
    }
    
    /**
     * Palette for a process not tied to an id; delegating with null takes the generic branch
     * below.
     */
    @GET
    @Path("/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessActivityTree() throws Exception {
        return getApplicationProcessActivityTree(null);
    }
    
    /**
     * Builds the step palette shown in the process designer as a flat list of entries plus a
     * "Utility Steps" folder, each with a translated name, a type and usually a path.
     */
    @GET
    @Path("/{applicationProcessId}/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessActivityTree(
            @PathParam("applicationProcessId") UUID applicationProcessId) throws Exception {
        JSONArray result = new JSONArray();
        
        ApplicationProcess applicationProcess = null;
        Application application = null;
        
        // Three cases: an application-owned process gets the component-level containers plus one
        // folder per application component; a template-owned process starts empty; no id gets the
        // component-level containers without component folders.
        if (applicationProcessId != null) {
            applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
            if (applicationProcess.getApplicationId() != null) {
                application = applicationProcess.getApplication();
            }
        }
        else {
            result = getApplicationActivitiesJson(null);
        }

        if (application != null) {
            result = getApplicationActivitiesJson(application);
        }
        
        // The multi-component, generic and finish entries below are appended in every case.
        JSONObject installMultipleComponents = new JSONObject();
        installMultipleComponents.put("name", TranslateUtil.getInstance().getValue("Install Multiple Components"));
        installMultipleComponents.put("type", "installMultipleComponents");
        installMultipleComponents.put("path", "/Install Multiple Components");
        result.put(installMultipleComponents);
        
        JSONObject uninstallMultipleComponents = new JSONObject();
        uninstallMultipleComponents.put("name", TranslateUtil.getInstance().getValue("Uninstall Multiple Components"));
        uninstallMultipleComponents.put("type", "uninstallMultipleComponents");
        uninstallMultipleComponents.put("path", "/Uninstall Multiple Components");
        result.put(uninstallMultipleComponents);
    
        JSONObject multipleOperationalProcesses = new JSONObject();
        multipleOperationalProcesses.put("name",
                TranslateUtil.getInstance().getValue("Run Operational Process for Multiple Components"));
        multipleOperationalProcesses.put("type", "runMultipleOperational");
        multipleOperationalProcesses.put("path", "/Run Operational Process for Multiple Components");
        result.put(multipleOperationalProcesses);

        JSONObject rollbackMultipleComponents = new JSONObject();
        rollbackMultipleComponents.put("name", TranslateUtil.getInstance().getValue("Rollback Multiple Components"));
        rollbackMultipleComponents.put("type", "rollbackMultipleComponents");
        rollbackMultipleComponents.put("path", "/Rollback Multiple Components");
        result.put(rollbackMultipleComponents);
        
        JSONObject forEachTouchedResourceContainer = new JSONObject();
        forEachTouchedResourceContainer.put("name",
            TranslateUtil.getInstance().getValue("Run Generic Process for Each Affected Resource"));
        forEachTouchedResourceContainer.put("type", "forEachTouchedResourceContainer");
        forEachTouchedResourceContainer.put("path", "/Run Generic Process for Each Affected Resource");
        result.put(forEachTouchedResourceContainer);
    
        // Finish has no path, unlike the other entries.
        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", TranslateUtil.getInstance().getValue("Finish"));
        result.put(endTask);
        
        // The folder holds a reference to this array, so steps added to it afterwards still appear
        // inside the folder already placed in result.
        JSONArray utilitySteps = new JSONArray();
        
        JSONObject utilityFolder = new JSONObject();
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", "/Utility Steps");
        result.put(utilityFolder);
        
        JSONObject acquireLock = new JSONObject();
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", "/Utility Steps/Acquire Lock");
        utilitySteps.put(acquireLock);
        
        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", "/Utility Steps/Release Lock");
        utilitySteps.put(releaseLock);
        
        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", "/Utility Steps/Set Status");
        utilitySteps.put(setStatusTask);
        
        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        switchTask.put("path", "/Utility Steps/Switch");
        utilitySteps.put(switchTask);
        
        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", "/Utility Steps/Join");
        utilitySteps.put(joinTask);
        
        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", "/Utility Steps/Note");
        utilitySteps.put(noteTask);
    
        JSONObject genericProcessTask = new JSONObject();
        genericProcessTask.put("type", "runProcess");
        genericProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Generic Process"));
        genericProcessTask.put("path", "/Utility Steps/Run Generic Process");
        utilitySteps.put(genericProcessTask);

        // The manual task is offered only when a specific process id was requested.
        if (applicationProcessId != null) {
	        JSONObject manualTask = new JSONObject();
	        manualTask.put("name",
	            TranslateUtil.getInstance().getValue("Manual Application Task"));
	        manualTask.put("type", "applicationManualTask");
	        manualTask.put("path", "/Utility Steps/Manual Application Task");
	        utilitySteps.put(manualTask);
        }
    
        JSONObject agentIterationContainerTask = new JSONObject();
        agentIterationContainerTask.put("type", "eachAgentIterator");
        agentIterationContainerTask.put("name", TranslateUtil.getInstance().getValue("For Each Agent"));
        agentIterationContainerTask.put("path", "/Utility Steps/For Each Agent");
        utilitySteps.put(agentIterationContainerTask);
        
        JSONObject tagIterationContainerTask = new JSONObject();
        tagIterationContainerTask.put("type", "eachTagIterator");
        tagIterationContainerTask.put("name", TranslateUtil.getInstance().getValue("For Each Tag"));
        tagIterationContainerTask.put("path", "/Utility Steps/For Each Tag");
        utilitySteps.put(tagIterationContainerTask);
        
        // Inventory update containers appear only for application-owned processes whose inventory
        // management type is ADVANCED.
        if (applicationProcess != null
                && applicationProcess.getApplicationId() != null
                && ApplicationProcess.InventoryManagementType.ADVANCED.equals(
                        applicationProcess.getInventoryManagementType())) {
            
            JSONObject componentInventoryContainer = new JSONObject();
            componentInventoryContainer.put("name",
                TranslateUtil.getInstance().getValue("Component Inventory Update"));
            componentInventoryContainer.put("type", "inventoryUpdate");
            componentInventoryContainer.put("path", "/Inventory Update");
            utilitySteps.put(componentInventoryContainer);
            
            JSONObject snapshotInventoryContainer = new JSONObject();
            snapshotInventoryContainer.put("name", 
                TranslateUtil.getInstance().getValue("Snapshot Inventory Update"));
            snapshotInventoryContainer.put("type", "snapshotInventoryUpdate");
            snapshotInventoryContainer.put("path", "/Snapshot Inventory Update");
            utilitySteps.put(snapshotInventoryContainer);
        }

        // A process with no application (template-owned or no id) accepts copied
        // multiComponentEnvironmentIterator steps; an application-owned one accepts
        // componentProcess steps.
        String baseAllowedComponentStepType = null;
        if (application == null ) {
            baseAllowedComponentStepType = "multiComponentEnvironmentIterator";
        }
        else {
            baseAllowedComponentStepType = "componentProcess";
        }
        HashSet<String> additionalAcceptableStepTypes = new HashSet();
        additionalAcceptableStepTypes.add(baseAllowedComponentStepType);
        
        // The chosen type is passed as the only extra accepted step type, with an empty second
        // set.
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result, 
        	additionalAcceptableStepTypes, new HashSet<String>());  
        	
        // Resource discovery entries are appended after the copied activities, at the end of the
        // list.
        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result);
        
        return result;
    }

    /**
     * Inventory changes of the given process version, rendered through
     * ApplicationProcessInventoryChangeResource in ALL form.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/inventoryChanges")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessInventoryChanges(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version) throws Exception {
        
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);
       
        return ApplicationProcessInventoryChangeResource.getInstance().toJSON( 
            applicationProcess.getInventoryChanges(), JSONOutputType.ALL);
    }

    /**
     * History of the process in the factory's commit order, numbered from 1: three commits yield
     * versions 1, 2 and 3.
     */
    @GET
    @Path("/{applicationProcessId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessChangelog(
            @PathParam("applicationProcessId") UUID applicationProcessId) throws Exception {
        
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
        
        JSONArray result = new JSONArray();
        
        List<Commit> commits = getApplicationProcessFactory().getCommits(applicationProcess);
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            long commitId = commit.getId();
            String committer = commit.getUser();
            SecurityUser user = com.torrotix.security.SecurityConfiguration.getUserFactory().getUserByName(committer);
            long commitTime = commit.getTime();
            String comment = commit.getComment();
            
            JSONObject historyEntry = new JSONObject();
            historyEntry.put("version", counter);
            historyEntry.put("commitId", commitId);
            // The committer's display name is used when a user with that name exists, otherwise
            // the raw name stored on the commit.
            if (user != null) {
                historyEntry.put("committer", user.getDisplayName());
            }
            else {
                historyEntry.put("committer", committer);
            }
            historyEntry.put("commitTime", commitTime);
            historyEntry.put("comment", comment);
            result.put(historyEntry);
        }
        
        return result;
    }
    
    /**
     * Deletes the process by loading its latest version and passing it to the factory.
     */
    @DELETE
    @Path("/{applicationProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteApplicationProcess(
            @PathParam("applicationProcessId") UUID applicationProcessId) {
        
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);

        getApplicationProcessFactory().deleteApplicationProcess(applicationProcess);
    }
    
    /**
     * Saves the activity graph only if the applicationProcessVersion header equals the current
     * relative version; otherwise 409 Conflict is returned and nothing is written. A missing
     * header binds as 0, per JAX-RS handling of primitives.
     */
    @PUT
    @Path("/{applicationProcessId}/saveActivities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveActivities(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @HeaderParam("applicationProcessVersion") int applicationProcessVersion,
            String input) throws Exception {
        
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);

        Response response;
        
        // Make sure the right version is being edited. 
        if (applicationProcess.getPersistenceData().getRelativeVersion() != applicationProcessVersion) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            // optString yields an empty string when the body has no comment.
            String comment = submittedJson.optString("comment");
            getApplicationProcessFactory().saveActivities(applicationProcess, submittedJson, comment);
            
            response = Response.status(ClientResponse.Status.OK).build();
        }
        
        return response;
    }

    
    /**
     * Creates or updates a process from the posted JSON and answers with its BASIC view.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveApplicationProcess(String input) throws Exception {
    	
        ApplicationProcess applicationProcess = saveApplicationProcessInternal(input);
        return toJSON(applicationProcess, JSONOutputType.BASIC);
    }
           

    /**
     * Shared create-or-update logic: without existingId a new process is created under the
     * application when applicationId is given, otherwise under the template; with existingId the
     * process is loaded, permission, parent and version are checked, and it is renamed.
     */
    public ApplicationProcess saveApplicationProcessInternal(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        Application application = null;
        ApplicationTemplate applicationTemplate = null;
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        if (applicationId != null) {
            application = getApplicationFactory().getApplicationForId(applicationId);
        }
        UUID applicationTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationTemplateId");
        if (applicationTemplateId != null) {
            applicationTemplate = getApplicationTemplateFactory().getApplicationTemplateById(applicationTemplateId);
        }

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        
        String inventoryManagementTypeString;
        // Template-owned processes always use AUTOMATIC inventory management, whatever the body
        // says.
        if (applicationTemplateId != null) { 
            inventoryManagementTypeString = "AUTOMATIC";
        }
        else {
            inventoryManagementTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryManagementType");
        }
        
        String offlineAgentHandlingString = JSONUtilities.getStringFromJsonObject(submittedJson, "offlineAgentHandling");
        JSONArray versionPresets = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionPresets");
        
        String requiredRoleId = JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleId");
        Role requiredRole = null;
        // An empty or absent role id leaves requiredRole null, and setRequiredRole below then
        // stores null.
        if(requiredRoleId != null && !requiredRoleId.isEmpty()) {
            requiredRole = new RoleParam(requiredRoleId).getValue();
        }
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ApplicationProcess applicationProcess = null;
        if (existingId == null) {
            if (application != null) {
                applicationProcess = getApplicationProcessFactory().createApplicationProcess(application, name);
            }
            else if (applicationTemplate != null) {
                applicationProcess = getApplicationProcessFactory().createApplicationProcess(applicationTemplate, name);
            }
        }
        else {
            applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(existingId);
            
            // Requires the "Manage Processes" action on the process's owner, then requires the
            // submitted parent ids to match the stored parent.
            assertManageProcesses(applicationProcess);
            assertCorrectParentObject(applicationProcess, applicationId, applicationTemplateId);

            Integer applicationProcessVersion =
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "applicationProcessVersion");
            // An absent version is treated as the current one, so the conflict check passes; a
            // stale version throws a translatable error before any field is changed.
            if (applicationProcessVersion == null) {
                applicationProcessVersion = applicationProcess.getPersistenceData().getRelativeVersion();
            }
            if (applicationProcessVersion.intValue() != applicationProcess.getPersistenceData().getRelativeVersion()) {
                log.trace("Version mismatch: " + applicationProcessVersion 
                        + ", " + applicationProcess.getPersistenceData().getRelativeVersion());
                throw new TranslatableException("Process not saved. This process has been modified since you "
                        + "opened it. Refresh the page before making changes.");
            }
           
            // Only updates rename here; new processes already received the name from
            // createApplicationProcess.
            applicationProcess.setName(name);
        }
        applicationProcess.setDescription(description);
        // valueOf needs the exact constant name; an absent or unknown value throws, so the enum
        // settings must always be present in the body.
        ApplicationProcess.InventoryManagementType inventoryManagementType = 
            ApplicationProcess.InventoryManagementType.valueOf(inventoryManagementTypeString);
        applicationProcess.setInventoryManagementType(inventoryManagementType);
 
        PropSheetDef sheetDef = applicationProcess.getPropSheetDef();
        JSONArray propDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        if (propDefJson != null) {
            // Property definitions are imported in upgrade mode when an existing process is
            // updated and in fresh mode for a new one; they are left untouched when the key is
            // absent.
            boolean isUpgrade = existingId != null;
            PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
        }
        
        PropSheet propSheet = applicationProcess.getPropSheet();
        JSONArray propJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        if (propJson != null) {
            // Property values are imported only when a "properties" array is present.
            PropSheetResource.getInstance().importProperties(propSheet, propJson);
        }
        
        ApplicationProcess.OfflineAgentHandling offlineAgentHandling = 
            ApplicationProcess.OfflineAgentHandling.valueOf(offlineAgentHandlingString);
        applicationProcess.setOfflineAgentHandling(offlineAgentHandling);
        
        applicationProcess.setRequiredRole(requiredRole);

        // Called even without a "versionPresets" array, and it clears presets first, so a save
        // that omits the array removes all presets.
        setVersionPresets(versionPresets, applicationProcess);
        
        return applicationProcess;
    }
    
    /**
     * Property definitions of one process version, wrapped into a Response by JSONUtilities.
     */
    @GET
    @Path("/{applicationProcessId}/{version}/propDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPropDefs(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("version") Integer version) throws Exception {
        
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId, version);

        JSONArray propDefJsonArray = 
            PropSheetDefResource.getInstance().getPropDefs(applicationProcess.getPropSheetDef());
        
        return JSONUtilities.jsonArrayToResponse(propDefJsonArray);
    }

    
    /**
     * Adds or updates a property definition only if "applicationProcessVersion" in the body
     * matches the current relative version; returns an empty object on success.
     */
    @PUT
    @Path("/{applicationProcessId}/savePropDef")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropDef(
            @PathParam("applicationProcessId") UUID applicationProcessId,
            String input) throws Exception {
        ApplicationProcess applicationProcess =
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
        JSONObject submittedJson = new JSONObject(input);

        int applicationProcessVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, 
                "applicationProcessVersion");
        if (applicationProcessVersion != applicationProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + applicationProcessVersion 
                + ", " + applicationProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not added. This process has been modified since you "
                + "opened it. Refresh the page before making changes.");
        }
        
        getApplicationProcessFactory().savePropDef(applicationProcess, submittedJson);
        
        return new JSONObject();
    }
    
    /**
     * Removes a property definition after checking the version header; the ".+" pattern lets the
     * name contain slashes.
     */
    @DELETE
    @Path("/{applicationProcessId}/deletePropDef/{propertyName:.+}")
    public void deletePropDef(
            @HeaderParam("applicationProcessVersion") int applicationProcessVersion,
            @PathParam("applicationProcessId") UUID applicationProcessId,
            @PathParam("propertyName") String propertyName) throws Exception {
        ApplicationProcess applicationProcess = 
            getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
        
        if (applicationProcessVersion != applicationProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + applicationProcessVersion 
                + ", " + applicationProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not removed. This process has been modified since you "
                + "opened it. Refresh the page before making changes.");
        }
        
        getApplicationProcessFactory().deletePropDef(propertyName, applicationProcess);
    }
    
    /**
     * Endpoint behind the resolveHttpValuesUrl on the sheet definition: forwards the ad hoc HTTP
     * settings, label filter and Range header to PropSheetDefResource against the latest version's
     * sheet definition.
     */
    @GET
    @Path("/{applicationProcessId}/propDefs/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testHttpPropDefValues(
	    @PathParam("applicationProcessId") UUID processId,
	    @QueryParam("label") String labelFilter,
	    @HeaderParam("Range") String range,
	    @Context HttpServletResponse response,
	    @QueryParam("httpUrl") String httpUrl,
	    @QueryParam("httpUsername") String httpUsername,
	    @QueryParam("httpFormat") String httpFormat,
	    @QueryParam("httpBasePath") String httpBasePath,
	    @QueryParam("httpValuePath") String httpValuePath,
	    @QueryParam("httpLabelPath") String httpLabelPath,
	    @QueryParam("httpPassword") String httpPassword,
	    @QueryParam("propDefName") String propDefName) throws Exception {
    	ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
		PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
		return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, labelFilter, range, response,
			httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword,
			propDefName);
        }

    /**
     * Endpoint behind the per-definition URLs rewritten in getExtendedJSON; resolves values for
     * the named definition of the latest process version.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveHttpPropDefValues(
    	@PathParam("processId") UUID processId,
    	@PathParam("propDefName") String propDefName,
    	@QueryParam("label") String labelFilter,
    	@HeaderParam("Range") String range,
    	@Context HttpServletResponse response) throws Exception {
            ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
            PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
            return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef, propDefName, labelFilter, 
            		range, response);
    }
    
    /**
     * Imports a process under an application: reuses the process with the same name or creates
     * one, then applies the exported values.
     */
    public void importProcess(JSONObject procObject, Application app, boolean isUpgrade) 
            throws Exception {
        ApplicationProcess proc = getApplicationProcessForName(procObject, app);
        setProcessValues(procObject, isUpgrade, proc);
    }
    
    /**
     * Template counterpart of the application import, with the same find-or-create by name.
     */
    public void importProcess(JSONObject procObject, ApplicationTemplate appTemplate, boolean isUpgrade) 
            throws Exception {
        ApplicationProcess proc = getApplicationProcessForName(procObject, appTemplate);
        setProcessValues(procObject, isUpgrade, proc);
    }

    /**
     * Finds by name under the template and creates one only when none exists, so importing the
     * same name twice updates one process.
     */
    private ApplicationProcess getApplicationProcessForName(JSONObject procObject, ApplicationTemplate appTemplate) {
        String name = JSONUtilities.getStringFromJsonObject(procObject, "name");
        ApplicationProcess proc = getApplicationProcessFactory().getApplicationProcessForName(appTemplate, name);
        if(proc == null) {
            proc = getApplicationProcessFactory().createApplicationProcess(appTemplate, name);
        }
        return proc;
    }

    
    /**
     * Applies an export: description, both enums (exact constant names required), required role by
     * name, property definitions, presets and a validated root activity. Fields are set on proc
     * before the graph is checked, so a rejected graph still leaves those changes on the object.
     */
    private void setProcessValues(JSONObject procObject, boolean isUpgrade, ApplicationProcess proc)
            throws JSONException, Exception {
        String description = JSONUtilities.getStringFromJsonObject(procObject, "description");
        String invManTypeString = JSONUtilities.getStringFromJsonObject(procObject, "inventoryManagementType");
        ApplicationProcess.InventoryManagementType invManType =
            ApplicationProcess.InventoryManagementType.valueOf(invManTypeString);
        
        String offlineAgentHandlingString = JSONUtilities.getStringFromJsonObject(procObject, "offlineAgentHandling");
        ApplicationProcess.OfflineAgentHandling handling =
            ApplicationProcess.OfflineAgentHandling.valueOf(offlineAgentHandlingString);

        String requiredRoleIdString = null;
        String requiredRoleName = JSONUtilities.getStringFromJsonObject(procObject, "requiredRoleName");
        // An empty role name or one matching no role yields a null role id, which clears any
        // required role.
        if (StringUtils.isNotEmpty(requiredRoleName)) {
            Role role = SecurityConfiguration.getRoleFactory().getRoleByName(requiredRoleName);
            if (role != null) {
                requiredRoleIdString = role.getId().toString();
            }
        }

        proc.setDescription(description);
        proc.setInventoryManagementType(invManType);
        proc.setOfflineAgentHandling(handling);
        proc.setRequiredRoleId(requiredRoleIdString);
        
        JSONArray propDefArray 
        = JSONUtilities.getJsonArrayFromJsonObject(procObject, "propDefs");
        if (propDefArray != null) {
            PropSheetDef sheetDef = proc.getPropSheetDef();
            PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefArray, isUpgrade);
        }
        
        JSONArray versionPresets = JSONUtilities.getJsonArrayFromJsonObject(
        		procObject, "versionPresets");
        // Unlike the save endpoint, presets are replaced only when the export contains the array.
        if (versionPresets != null) {
            setVersionPresets(versionPresets, proc);
        }
       
        try {
            JSONObject rootActivityJson = 
               JSONUtilities.getJsonObjectFromJsonObject(procObject, "rootActivity");
            // The activity is parsed, validated by RootActivityValidator and only then set as the
            // graph root.
            Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson);
            
            // Don't import broken activity graphs.
            RootActivityValidator validator = new RootActivityValidator(rootActivity);
            validator.assertValid();
            
            proc.getActivityGraph().setRootActivity(rootActivity);
        }
        catch (TranslatableException e) {
            // Validation errors are rethrown with the process name prepended; exceptions of other
            // types propagate unchanged.
            throw new TranslatableException("Error importing application process with name %s: %s", 
                e, proc.getName(), e.getMessage());
        }
    }


    /**
     * Application counterpart of the template lookup: reuse by name, create if missing.
     */
    private ApplicationProcess getApplicationProcessForName(JSONObject procObject, Application app) {
        String name = JSONUtilities.getStringFromJsonObject(procObject, "name");
        ApplicationProcess proc = getApplicationProcessFactory().getApplicationProcessForName(app, name);
        if(proc == null) {
            proc = getApplicationProcessFactory().createApplicationProcess(app, name);
        }
        return proc;
    }

    /**
     * Unfilled properties for a snapshot; the first load only supplies the process path, and the
     * process is then reloaded at the configuration version the snapshot records for that path.
     */
    @GET
    @Path("/{processId}/unfilledProperties/snapshot/{snapshotParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUnfilledProperties(
            @PathParam("processId") UUID processId,
            @PathParam("snapshotParam") SnapshotParam snapshotParam) throws Exception {
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();

        process = getApplicationProcessFactory().getApplicationProcessForId(processId, 
                snapshot.getConfigurationVersionForPath(process.getPersistenceData().getPath()));

        return getApplicationProcessFactory().getUnfilledProperties(process, application, snapshot);
    }
    
    /**
     * Unfilled properties for an application, with the process resolved through
     * getApplicationProcessForIdAndTemplate and no snapshot.
     */
    @GET
    @Path("/{processId}/unfilledProperties/{applicationParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUnfilledProperties(
            @PathParam("processId") UUID processId,
            @PathParam("applicationParam") ApplicationParam appParam) throws Exception {
        Application application = appParam.getValue();
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForIdAndTemplate(application, processId);
        
        return getApplicationProcessFactory().getUnfilledProperties(process, application, null);
    }
    
    /**
     * Checks "Manage Processes" on the owning application when there is one, otherwise on the
     * owning template.
     */
    private void assertManageProcesses(ApplicationProcess process) {
        if (process.getApplicationId() != null) {
            process.getApplication().assertAction("Manage Processes");
        }
        else {
            process.getApplicationTemplate().assertAction("Manage Processes");
        }
    }
    
    /**
     * Components the process installs for the application, each with its target roles; no desired
     * versions and no check against the application's component list.
     */
    @GET
    @Path("/{processId}/componentsTakingVersions/{applicationParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentsTakingVersions(@PathParam("processId") UUID processId,
            @PathParam("applicationParam") ApplicationParam appParam) throws Exception {

        JSONArray result = new JSONArray();
        Application application = appParam.getValue();
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForIdAndTemplate(application,
                processId);
        Map<Component, Set<ResourceRole>> componentRoles = process.getComponentsTakingVersions(application);
        for (Component component : componentRoles.keySet()) {
            JSONObject componentJson = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
            JSONArray roleJsonArray = new JSONArray();
            Set<ResourceRole> roleSet = componentRoles.get(component);
            for (ResourceRole role : roleSet) {
                roleJsonArray.put(ResourceRoleResource.getInstance().toJSON(role, JSONOutputType.BASIC));
            }
            componentJson.put("roles", roleJsonArray);
            result.put(componentJson);
        }
        return result;
    }
    
    /**
     * Replaces all presets from JSON of the form {"component": ..., "selector": "type/suffix"}.
     * "version/1.2.0" is not a UUID, so it becomes "version/<id of 1.2.0>", or the preset is
     * dropped if the component has no such version; "version/<uuid>" is kept. Status selectors
     * create the named status if missing. Selectors with no slash, a leading slash or nothing
     * after the slash (e.g. "latest" or "version/") skip these checks and are stored as given.
     */
    private void setVersionPresets(
            JSONArray versionPresets, ApplicationProcess applicationProcess)
        throws JSONException {
        applicationProcess.clearVersionPresets();
        if (versionPresets != null) {
            for (int i = 0; i < versionPresets.length(); i++) {
                JSONObject presetJson = versionPresets.getJSONObject(i);
                
                String componentString = 
                    JSONUtilities.getStringFromJsonObject(presetJson, "component");
                Component component = 
                    new ComponentParam(componentString).getValue();
                
                String selectorValue = 
                	JSONUtilities.getStringFromJsonObject(presetJson, "selector");
                // Splits at the first slash only, so "allWithStatus/QA/Passed" gives type
                // "allWithStatus" and suffix "QA/Passed".
                int firstSlash = selectorValue.indexOf("/");
                if (firstSlash > 0 && selectorValue.length() > firstSlash + 1) {
                	StatusFactory statusFactory = getStatusFactory(); 
	                String type = selectorValue.substring(0, firstSlash);
	                String suffix = selectorValue.substring(firstSlash + 1);
	                if ("version".equals(type)) {
	                	try {
	                		// already a version id, keep the selector as it is
	                		UUID.fromString(suffix);
	                	}
	                	catch (Exception e) {
	                		// the suffix is a version name; resolve it to an id and skip the preset
	                		// if the component has no version with that name
	                		Version version = getComponentFactory().getVersionForComponentAndName(component, suffix);
	                		if (version == null) {
	                			continue;
	                		}
	                		selectorValue = "version/" + version.getId().toString();
	                	}
	                }
	                else if (type.equals("latestVersion")
	                	|| type.equals("latest")
	                	|| type.equals("newest")) {
	                	// valid, nothing extra to check
	                }
	                else if (type.equals("allInEnvironment")) {
	                	// make sure the status exists
	                	statusFactory.getOrCreateInventoryStatus(suffix);
	                }
	                else if (type.equals("reverseAllInEnvironment")) {
	                	// make sure the status exists
	                	statusFactory.getOrCreateInventoryStatus(suffix);
	                }
	                else if (type.equals("allWithStatus")) {
	                	// make sure the status exists
	                	statusFactory.getOrCreateVersionStatus(suffix);
	                }
	                else if (type.equals("latestWithStatus")) {
	                	// make sure the status exists
	                	statusFactory.getOrCreateVersionStatus(suffix);
	                }
	                
                 }
                // Runs for every preset that was not dropped, including unrecognized types, which
                // are stored unchanged.
                applicationProcess.setVersionPreset(component, selectorValue);
            }
        }
    }
    
    /**
     * The ids submitted with an update must match the process's stored owner: an application-owned
     * process saved without or with another applicationId, or a template-owned one with another
     * applicationTemplateId, throws; each check applies only when the process has that kind of
     * owner.
     */
    private void assertCorrectParentObject(ApplicationProcess process, UUID applicationId, 
            UUID applicationTemplateId) {
        UUID appId = process.getApplicationId();
        if (appId != null 
                && !appId.equals(applicationId)) {
            throw new RuntimeException("Tried to update application process using incorrect parent.");
        }
        
        UUID appTemplateId = process.getApplicationTemplateId();
        if (appTemplateId != null 
                && !appTemplateId.equals(applicationTemplateId)) {
            throw new RuntimeException("Tried to update application process using incorrect parent.");
        }
    }
    
    /**
     * Component-level containers (install, uninstall, rollback, for each version, apply
     * configuration) and, when an application is given, one folder per component whose path is the
     * component id and flagged hasChildren with no children attached here.
     */
    private JSONArray getApplicationActivitiesJson(Application application) throws Exception {
        JSONArray result = new JSONArray();
        
        JSONObject installContainer = new JSONObject();
        installContainer.put("name", TranslateUtil.getInstance().getValue("Install Component"));
        installContainer.put("type", "installComponent");
        installContainer.put("path", "/Install Component");
        result.put(installContainer);
        
        JSONObject uninstallContainer = new JSONObject();
        uninstallContainer.put("name", TranslateUtil.getInstance().getValue("Uninstall Component"));
        uninstallContainer.put("type", "uninstallComponent");
        uninstallContainer.put("path", "/Uninstall Component");
        result.put(uninstallContainer);
        
        JSONObject rollbackContainer = new JSONObject();
        rollbackContainer.put("name", 
                TranslateUtil.getInstance().getValue("Rollback Component"));
        rollbackContainer.put("type", "rollbackComponent");
        rollbackContainer.put("path", "/Rollback Component");
        result.put(rollbackContainer);
        
        JSONObject forEachVersionContainer = new JSONObject();
        forEachVersionContainer.put("name",
            TranslateUtil.getInstance().getValue("Run Process for Each Version"));
        forEachVersionContainer.put("type", "forEachVersionContainer");
        forEachVersionContainer.put("path", "/Run Process for Each Version");
        result.put(forEachVersionContainer);
        
        JSONObject applyConfigurationContainer = new JSONObject();
        applyConfigurationContainer.put("name",TranslateUtil.getInstance().getValue("Apply Configuration"));
        applyConfigurationContainer.put("type", "applyConfiguration");
        // Apply Configuration is the only container here without a path.
        result.put(applyConfigurationContainer);
        
        if (application != null) {
            for (Component component : application.getComponentList()) {
                JSONObject componentJsonObject = 
                    ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
                componentJsonObject.put("type", "folder");
                componentJsonObject.put("path", component.getId().toString());
                componentJsonObject.put("hasChildren", true);
                result.put(componentJsonObject);
            }
        }
                
        return result;
    }

    /**
     * Each factory getter asks FactoryLookup again on every call; nothing is cached in this class.
     */
    private StatusFactory getStatusFactory() {
    	return FactoryLookup.getStatusFactory();
	}

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
}
