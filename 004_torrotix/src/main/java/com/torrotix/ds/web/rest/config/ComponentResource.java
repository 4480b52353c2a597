/*
 * Serves the REST endpoints under /deploy/component that read, create, update, delete, export,
 * import and run components. The overridden getBasicJSON, getLinkedJSON, getExtendedJSON and
 * getExportJSON build the component's JSON at four levels of detail, and endpoints ask for them
 * through toJSON with output types such as BASIC, LINKED and EXPORT. Import input is parsed first
 * as an array and then as a single object by importOrUpgradeComponents. Each component then goes
 * through createOrUpgrade, which can retry an upgrade as a create, and is built by
 * importComponentFromJSON. Runtime actions, such as starting a version import or submitting a
 * component process run, check their inputs here and hand the work to the deploy services.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.commons.webext.util.JSONOutputType.ALL;
import static com.torrotix.commons.webext.util.JSONOutputType.BASIC;
import static com.torrotix.commons.webext.util.JSONOutputType.EXTENDED;
import static com.torrotix.commons.webext.util.JSONOutputType.LINKED;
import static com.torrotix.commons.webext.util.JSONOutputType.SECURITY;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetGroupResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryFilter.FilterType;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord.SourceConfigExecutionStatus;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.plugin.SourceConfigPluginParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.LongType;
import org.hibernate.type.Type;

@Path("/deploy/component")
public class ComponentResource extends SecuredResource<Component> {
    private static final Logger log = Logger.getLogger(ComponentResource.class);
    /**
     * Compared case-insensitively with a file's z/OS container type. A directory entry of this
     * type is listed as an artifact in version comparisons, and the stored type string becomes the
     * first part of its artifact label.
     */
    private static final String ZOS_SEQUENTIAL_TYPE = "sequential";
    /**
     * Label used for any z/OS artifact whose container type is not the sequential type.
     */
    private static final String ZOS_PDS_MEMBER_TYPE = "PDS MEMBER";
    /**
     * Deploy action compared case-insensitively in getZosArtifactType; the same string is also
     * appended as the action part of the label.
     */
    private static final String ZOS_DEPLOY_DELETE_ACTION = "DELETE";
    /**
     * Marker searched for in z/OS paths. removeZosVersionArtifactActionSuffix cuts a path at its
     * first occurrence, and getZosArtifactType labels a file whose path contains it as a delete.
     */
    public static final String DELETE_CONTAINER_PATH_SUFFIX = "_";
    
    /**
     * Injected by JAX-RS with the current request's URI and handed to each DeployTableFilter
     * together with the servlet request. An instance made through getInstance is not built by the
     * container, so there the field is not injected.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on every call rather than a shared one, so each caller gets its own
     * object without request injection.
     */
    public static ComponentResource getInstance() {
        return new ComponentResource();
    }

    /**
     * Chooses what importComponentFromJSON does with the component template named in the imported
     * JSON. FAIL_IF_DOESNT_EXIST throws when no template with that name exists, and FAIL_IF_EXISTS
     * throws when one does. UPGRADE_IF_EXISTS re-imports the existing template as an upgrade,
     * USE_EXISTING_IF_EXISTS keeps the stored one, and CREATE_NEW_IF_EXISTS imports a copy named
     * with a random UUID appended. When the template is missing, every value except
     * FAIL_IF_DOESNT_EXIST imports it as new.
     */
    public enum ComponentTemplateUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS,
    }

    @Override
    protected JSONObject getBasicJSON(Component component) throws Exception {
        // Builds the BASIC view: the component's plain fields, cleanup settings, template version
        // and tags, plus a few optional keys that are written only when their values exist.
        JSONObject result = new JSONObject();
        
        result.put("id", component.getId());
        result.put("securityResourceId", component.getSecurityResourceId());
        result.put("name", component.getName());
        result.put("description", component.getDescription());
        result.put("created", component.getCreatedTime());
        // A component stored without a type is reported as STANDARD, the same default that
        // saveComponent and the import path apply when componentType is missing.
        String componentType = null;
        if (component.getComponentType() != null) {
            componentType = component.getComponentType().toString();
        }
        else {
            componentType = Component.ComponentType.STANDARD.toString();
        }
        result.put("componentType", componentType);
        result.put("ignoreQualifiers", component.getIgnoreQualifiers());
        result.put("importAutomatically", component.isImportAutomatically());
        result.put("useVfs", component.isUseVfs());
        result.put("active", component.isActive());
        result.put("integrationFailed", component.isIntegrationFailed());
        result.put("deleted", component.isDeleted());

        result.put("defaultVersionType", component.getDefaultVersionType().toString());
        result.put("cleanupDaysToKeep", component.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", component.getCleanupCountToKeep());
        result.put("templateVersion", component.getComponentTemplateVersion());
        // The component's own tags are written at BASIC level. When a template is linked, the
        // template's tags go into a separate templateTags key, so the two sets are not merged.
        result.put("tags", new TagResource().toJSON(component.getTags(), JSONOutputType.BASIC));
        
        if (component.getComponentTemplate() != null) {
            result.put("templateTags", new TagResource().toJSON(component.getComponentTemplate().getTags()));
        }

        // Both UUIDs are written as strings, and the keys are left out entirely when unset rather
        // than written as null.
        if (component.getVersionCreationProcessId() != null) {
            result.put("versionCreationProcessId", component.getVersionCreationProcessId().toString());
        }
        
        if (component.getVersionCreationEnvironmentId() != null) {
            result.put("versionCreationEnvironmentId", component.getVersionCreationEnvironmentId().toString());
        }
        
        // The owning user is reported by display name only, and only when the component has one.
        SecurityUser user = component.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(Component component) throws Exception {
        // Adds the related objects. The source config plugin appears only when one is set, at
        // BASIC and LINKED level. The template, integration agent and integration tag are passed
        // to their resources even when null, so how a null is rendered is up to those resources.
        JSONObject result = new JSONObject();

        // source config plugin
        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPlugin", new SourceConfigPluginResource().toJSON(sourceConfigPlugin, 
                    JSONOutputType.BASIC, JSONOutputType.LINKED));
        }

        result.put("template", ComponentTemplateResource.getInstance().toJSON(component.getComponentTemplate()));
        
        result.put("integrationAgent", AgentResource.getInstance().toJSON(component.getIntegrationAgent()));
        result.put("integrationTag", new TagResource().toJSON(component.getIntegrationTag()));

        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(Component component) throws Exception {
        // Builds the EXTENDED view. It holds property values, the applications that contain the
        // component, the template's source config values, the environment and version property
        // definitions, the custom and template property sheets, the resource role, the system-wide
        // cleanup defaults and extended security data. For applications it calls
        // getComponentApplications directly with a ComponentParam wrapping the component, reusing
        // the REST method's logic.
        JSONObject result = new JSONObject();

        // properties
        result.put("properties", PropSheetGroupResource.getInstance().getPropertyValueArray(component.getPropSheetGroup()));
        
        // applications
        result.put("applications", getComponentApplications(new ComponentParam(component)));

        // templateSourceProperties is added only when both the template and its source config
        // property sheet exist; otherwise the key is absent.
        ComponentTemplate componentTemplate = component.getComponentTemplate();
        if (componentTemplate != null) {
            PropSheet sourceConfigPropSheet = componentTemplate.getSourceConfigPropSheet();
            if (sourceConfigPropSheet != null) {
                result.put("templateSourceProperties", PropValueResource.getInstance().toJSON(sourceConfigPropSheet.getPropValueList()));
            }
        }
        
        // property defs
        PropSheetDef environmentDefinitionGroup = component.getEnvironmentPropSheetDef();
        result.put("environmentPropSheetDef", PropSheetDefResource.getInstance().
                toJSON(environmentDefinitionGroup, JSONOutputType.BASIC));

        PropSheetDef versionDefinitionGroup = component.getVersionPropSheetDef();
        result.put("versionPropSheetDef", PropSheetDefResource.getInstance().
                toJSON(versionDefinitionGroup, JSONOutputType.BASIC));

        // The custom sheet is rendered with ALL output types, while the template sheet below gets
        // only BASIC.
        PropSheet propSheet = component.getCustomPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().
                toJSON(propSheet, JSONOutputType.ALL));

        PropSheet templatePropSheet = component.getTemplatePropSheet();
        result.put("templatePropSheet", PropSheetResource.getInstance().
                toJSON(templatePropSheet, JSONOutputType.BASIC));

        // resource role
        ResourceRole resourceRole = component.getResourceRole();
        result.put("resourceRole",
                ResourceRoleResource.getInstance().toJSON(resourceRole, JSONOutputType.ALL));

        // add system config cleanup values
        SystemConfiguration systemConfig = SystemConfiguration.getInstance();
        // The system-wide cleanup values sit next to the component's own cleanupDaysToKeep and
        // cleanupCountToKeep from the BASIC view, so a reader gets both in one object.
        result.put("systemCleanupDaysToKeep", systemConfig.getCleanupDaysToKeep());
        result.put("systemCleanupCountToKeep", systemConfig.getCleanupCountToKeep());

        result.put("extendedSecurity", getExtendedSecurityJSON(component));
        
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(Component component) throws Exception {
        // Builds the EXPORT view that importComponentFromJSON reads back. It carries no id,
        // because import matches components by name. The plugin is written by name only, and
        // import then takes the newest plugin with that name. Property definitions, the property
        // sheet group, processes, config templates, the generic processes those processes run,
        // team mappings and tags are all included.
        JSONObject result = new JSONObject();
        
        result.put("name", component.getName());
        result.put("description", component.getDescription());
        result.put("created", component.getCreatedTime());
        String componentType = null;
        if (component.getComponentType() != null) {
            componentType = component.getComponentType().toString();
        }
        else {
            componentType = Component.ComponentType.STANDARD.toString();
        }
        result.put("componentType", componentType);
        result.put("ignoreQualifiers", component.getIgnoreQualifiers());
        result.put("importAutomatically", component.isImportAutomatically());
        result.put("useVfs", component.isUseVfs());
        result.put("active", component.isActive());
        result.put("deleted", component.isDeleted());

        result.put("defaultVersionType", component.getDefaultVersionType().toString());
        result.put("cleanupDaysToKeep", component.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", component.getCleanupCountToKeep());

        // The template is written with its own EXPORT view, so import can create it when no
        // template of that name exists on the receiving side.
        result.put("componentTemplate", ComponentTemplateResource.getInstance().toJSON(
                component.getComponentTemplate(), JSONOutputType.EXPORT));
        
        // source config plugin
        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPluginName", sourceConfigPlugin.getName());
        }
        
        // Only direct property definitions are exported, and each key is written only when its
        // sheet definition exists. On import, envPropDefs and versionPropDefs are passed on even
        // when absent, while resPropDefs is imported only when present.
        PropSheetDef envPropSheetDef = component.getEnvironmentPropSheetDef();
        if (envPropSheetDef != null) {
            result.put("envPropDefs", PropDefResource.getInstance().toJSON(
                    envPropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }
        
        PropSheetDef resourcePropSheetDef = component.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            result.put("resPropDefs", PropDefResource.getInstance().toJSON(
                    resourcePropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }
        
        PropSheetDef versionPropSheetDef = component.getVersionPropSheetDef();
        if (versionPropSheetDef != null) {
            result.put("versionPropDefs", PropDefResource.getInstance().toJSON(
                    versionPropSheetDef.getDirectPropDefList(), JSONOutputType.EXPORT));
        }

        PropSheetGroup propSheetGroup = component.getPropSheetGroup();
        if (propSheetGroup != null) {
            result.put("propSheetGroup", PropSheetGroupResource.getInstance().toJSON(
                    propSheetGroup, JSONOutputType.EXPORT));
        }
        
        // Uses getDirectComponentProcessList, the same list that getLinkedGenericProcesses scans
        // for steps that run generic processes.
        result.put("processes", ComponentProcessResource.getInstance().
                toJSON(component.getDirectComponentProcessList(), JSONOutputType.EXPORT));
        
        List<ConfigTemplate> configTemplates = ConfigTemplateFactory.getInstance().getConfigTemplatesForComponent(component);
        result.put("configTemplates", ConfigTemplateResource.getInstance().toJSON(configTemplates, JSONOutputType.EXPORT));
        
        // add generic processes run by steps of this component's processes
        JSONArray genericProcessesJson = ProcessResource.getInstance().toJSON(
                getLinkedGenericProcesses(component), JSONOutputType.EXPORT);
        // Generic processes are exported so that import can recreate them through
        // importProcessForUpgradeType before the component and its processes are built.
        result.put("genericProcesses", genericProcessesJson);

        result.put("teamMappings", getTeamMappings(component));
        
        result.put("tags", new TagResource().toJSON(component.getTags(), JSONOutputType.BASIC));

        return result;
    }

    private List<SecuredPersistentProcess> getLinkedGenericProcesses(Component component) {
        // Collects the processes run by RunProcessActivity steps that are direct children of each
        // process's root activity; deeper levels are not scanned. Each activity graph is cast to
        // VersionedActivityGraph, and a step's processId property must be a UUID string or
        // UUID.fromString throws. A process whose graph has no root activity adds nothing.
        List<UUID> processIds = new ArrayList<UUID>();
        
        for (ComponentProcess compProc : component.getDirectComponentProcessList()) {
            VersionedActivityGraph graph = (VersionedActivityGraph) compProc.getActivityGraph();
            Activity activity = graph.getRootActivity();
            if (activity != null) {
                for (Activity child : activity.getChildren()) {
                    if (child instanceof RunProcessActivity) {
                        UUID procId = UUID.fromString(child.getProperty("processId"));
                        // A list with a contains check removes duplicates while keeping first-seen
                        // order. A process used by three steps across two component processes is
                        // therefore exported once, at the place of its first use.
                        if (!processIds.contains(procId)) {
                            processIds.add(procId);
                        }
                    }
                }
            }
        }
        
        List<SecuredPersistentProcess> result = new ArrayList<SecuredPersistentProcess>();
        for (UUID id : processIds) {
            // One ProcessFactory lookup per distinct id, in the collected order.
            result.add(ProcessFactory.getInstance().getProcess(id));
        }
        
        return result;
    }

    @Override
    public Component restore(Object id) {
        if (id instanceof UUID) {
            return DeployConfigFactory.getInstance().getComponentForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponents(@Context HttpServletRequest request) throws Exception {
        
        // The table filter is built from the injected uriInfo and the servlet request. The
        // response carries the filtered components in the output types that the filter reports as
        // requested.
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo, request, Component.class);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Returns the first level of a grouped tree. With sort=team there is one entry per team in
     * which the current user has the read action for components. With sort=tag there is one entry
     * per component tag, including its colour. Each entry has isRoot true and a type of team or
     * tag. Any other sort value throws a TranslatableException with the text Improper sort query.
     */
    @Deprecated
    @GET    
    @Path("/all/sort")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentsSort(@QueryParam("sort") String sort) throws Exception {
        JSONArray result = new JSONArray();
        
        if (sort.equals("team")) {
            // prepare to return the first level in the tree, where the parents are teams
            JSONObject teamJson = new JSONObject();
            

            Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Component.class);
            SecurityUser user = UserLookup.getUser();
            List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsWhereUserHasAction(user, action);
            
            for (TeamSpace team : teams) {
                teamJson.
                    put("name", team.getName()).
                    put("id", team.getId()).
                    put("description", team.getDescription()).
                    put("isRoot", true).
                    put("type", "team"); 
                // A fresh JSONObject is made after each put because JSONArray keeps the object
                // reference. Reusing a single object would make every entry show the last team.
                result.put(teamJson);
                teamJson = new JSONObject();
            }
        }
        else if (sort.equals("tag")) {
            // prepare to return the first level in the tree, where the parents are tags
            JSONObject tagJson = new JSONObject();
            
            List<Tag> tags = TagFactory.getInstance().getTagsForType(Component.class);
            
            for (Tag tag : tags) {
                tagJson.
                    put("name", tag.getName()).
                    put("id", tag.getId()).
                    put("description", tag.getDescription()).
                    put("isRoot", true).
                    put("color", tag.getColor()).
                    put("type", "tag"); 
                // Same fresh-object pattern as the team branch; each tag gets its own JSONObject.
                result.put(tagJson);
                tagJson = new JSONObject();
            }
        }
        else {
            throw new TranslatableException("Improper sort query");
        }
        
        return result;
    }

    /**
     * Old path kept as an alias; it forwards to getComponentsByTeam with the same team id.
     */
    @Deprecated
    @GET
    @Path("all/team/{teamId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentsByTeamDeprecated(@PathParam("teamId") String teamId) throws Exception {
        return getComponentsByTeam(teamId);
    }

    @GET
    @Path("team/{teamId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentsByTeam(@PathParam("teamId") String teamId) throws Exception {
        // Resolves the team from its id string through the team factory and returns each of its
        // components with BASIC, LINKED and SECURITY views.
        JSONArray componentJson = new JSONArray();
        List<Component> components =
            DeployConfigFactory.getInstance().getComponentsForTeam(SecurityConfiguration.getTeamFactory().getTeamById(teamId));
        
        for (Component component : components) {
            componentJson.put(toJSON(component, BASIC, LINKED, SECURITY));
        }
        
        return componentJson;
    }

    @Deprecated
    @GET
    @Path("all/tag/{tagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentsByTag(@PathParam("tagId") String tagId) throws Exception {
        // The tag id is parsed with UUID.fromString, so a malformed id throws
        // IllegalArgumentException. The components found are serialized the same way as in
        // getComponentsByTeam.
        JSONArray componentJson = new JSONArray();
        Tag tag = TagFactory.getInstance().getTagForId(UUID.fromString(tagId));
        List<Component> components = DeployConfigFactory.getInstance().getComponentsForTag(tag, true);
        
        for (Component component : components) {
            componentJson.put(toJSON(component, BASIC, LINKED, SECURITY));
        }
        
        return componentJson;
    }
    
    @Deprecated
    @GET
    @Path("/allFull") 
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentsFull() throws Exception {
        // Loads every component with no filter or paging and renders each with ALL output types,
        // so the work grows with the total number of components.
        List<Component> components = DeployConfigFactory.getInstance().getAllComponents();
        return toJSON(components, ALL);
    }
    
    @GET
    @Path("/componentSizeReport") 
    public JSONArray getComponentSizeReport(@Context HttpServletRequest request) throws Exception {

        // Reports the id, name and total size on disk of the filtered components in one query. The
        // filter's Criteria gets a projection of the id, the name and a SQL sub-select that sums
        // size_on_disk over the component's versions. Each row comes back as an Object[] in
        // projection order.
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo, request, Component.class);

        // Alias and Hibernate type for the one SQL-projected column. The alias must match the text
        // as sizeOnDisk in the SQL, and LongType makes Hibernate read the column as a Long.
        String[] columnAliases = new String[] {
            "sizeOnDisk"
        };

        Type[] columnTypes = new Type[] {
            new LongType()
        };

        Criteria criteria = filter.createCriteria();
        
        ProjectionList projectionList = Projections.projectionList();
        // The projection list is attached while still empty. Criteria keeps the same
        // ProjectionList object, so the add calls that follow still become part of the query.
        criteria.setProjection(projectionList);
        projectionList.add(Projections.id());
        projectionList.add(Projections.property("name"));
        
        // Hibernate replaces {alias} with the root table's SQL alias, which ties the sub-select to
        // the current component row. For a component with no versions, SUM over no rows yields SQL
        // NULL, so that row's sizeOnDisk value is null rather than 0.
        projectionList.add(Projections.sqlProjection(
                "(select sum(v.size_on_disk) from ds_version v where v.component_id = {alias}.id) as sizeOnDisk",
                columnAliases,
                columnTypes));

        JSONArray result = new JSONArray();
        for (Object rawResult : criteria.list()) {
            Object[] rowObjects = (Object[]) rawResult;
            
            JSONObject componentJson = new JSONObject();
            // Indexes 0, 1 and 2 follow the order in which the projections were added: id, then
            // name, then sizeOnDisk. The class key is constant and holds the simple class name
            // Component.
            componentJson.put("id", rowObjects[0]);
            componentJson.put("name", rowObjects[1]);
            componentJson.put("sizeOnDisk", rowObjects[2]);
            componentJson.put("class", Component.class.getSimpleName());
            
            result.put(componentJson);
        }

        return result;
    }

    @GET
    @Path("/{componentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponent(@PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        
        // The path id is resolved by ComponentParam, and the component is returned with ALL output
        // types.
        Component component = componentParam.getValue();
        
        return toJSON(component, ALL);
    }

    @DELETE
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteComponents(String input) throws JSONException {
        // Deletes the components listed under componentIds in the JSON body. All ids are first
        // wrapped in ComponentParam objects; each is then resolved and deleted through
        // DeployConfigFactory in array order.
        JSONObject submittedJson = new JSONObject(input);
        
        JSONArray componentArray = submittedJson.getJSONArray("componentIds");

        if (componentArray == null) {
            throw new TranslatableException("No components specified.");
        }
        
        List<ComponentParam> componentParams = new ArrayList<ComponentParam>();
        for (int i=0; i<componentArray.length(); i++) {
            String id = componentArray.getString(i);
            componentParams.add(new ComponentParam(id));
        }
        
        for (ComponentParam param : componentParams) {
            Component component = param.getValue();
            
            DeployConfigFactory.getInstance().deleteComponent(component);
        }
    }

    @GET
    @Path("/{componentId}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportComponent(@PathParam("componentId") ComponentParam compParam) throws Exception {
        
        Component component = compParam.getValue();
        
        JSONObject result = toJSON(component, JSONOutputType.EXPORT);
        
        String stringResult = result.toString(4);

        // The file name is the component name made valid by ImportExportHelper. It is URL-encoded
        // in the plain filename parameter and again, with .json, in the UTF-8 filename* parameter.
        // URLEncoder turns a space into a plus sign, so a valid name My Comp appears as
        // My+Comp.json in both.
        String fileName = ImportExportHelper.getValidFileName(result.getString("name"));
        ResponseBuilder builder = Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition",
                    "attachment; filename=\"" + URLEncoder.encode(fileName, "UTF-8") + ".json\"; " +
                    "filename*=UTF-8''" + URLEncoder.encode(fileName + ".json", "UTF-8"));

        return builder.build();
    }
    
    @GET
    @Path("/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportComponents(@QueryParam("ids") String idsString) throws Exception {
        
        // Exports several components into one JSON array file. ids is a comma-separated list of
        // UUID strings: ids=a,b gives two ids and one getManyComponents call. A malformed id
        // throws at UUID.fromString before anything is loaded.
        List<Component> components = new ArrayList<Component>();
        
        String[] idStrings = idsString.split(",");
        List<UUID> ids = new ArrayList<UUID>();
        
        for (String idString : idStrings) {
            UUID id = UUID.fromString(idString);
            ids.add(id);
        }
        
        components.addAll(DeployConfigFactory.getInstance().getManyComponents(ids));
        
        JSONArray result = toJSON(components, JSONOutputType.EXPORT);
        
        // The name is components- plus eight random letters and digits plus .json, so repeated
        // exports get different names. The plain filename parameter is not URL-encoded, because
        // the name holds only letters, digits, a dash and a dot.
        String fileName = "components-" + RandomStringUtils.randomAlphanumeric(8) + ".json";
        ResponseBuilder builder = Response.ok(result.toString(4))
                .header("Pragma", "public")
                .header("Content-type", MediaType.APPLICATION_JSON)
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition",
                    "attachment; filename=\"" + fileName + "\"; " +
                    "filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8"));

        return builder.build();
    }
    
    @GET
    @Path("/{componentId}/applications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentApplications(@PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        
        // Returns every application that includes the component, each rendered by
        // ApplicationResource.toJSON without explicit output types. getExtendedJSON also uses this
        // method for its applications key.
        Component component = componentParam.getValue();

        JSONArray result = new JSONArray();
        
        List<Application> applications = DeployConfigFactory.getInstance().getApplicationsWithComponent(component);
        for (Application application : applications) {
            result.put(ApplicationResource.getInstance().toJSON(application));
        }
        
        return result;
    }
    
    /**
     * Lists one component's versions through a table filter. It always filters on the component,
     * and on active=true unless the inactive path segment is true. A statuses filter from the
     * request is replaced by hand-built sub-queries before the result is fetched.
     */
    @Deprecated
    @GET
    @Path("/{componentId}/versions/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponentVersions(@PathParam("componentId") ComponentParam componentParam,
                                         @PathParam("inactive") Boolean inactive,
                                         @Context HttpServletRequest request)
            throws Exception {
        
        Component component = componentParam.getValue();
        
        DeployTableFilter<Version> filter = new DeployTableFilter<Version>(uriInfo, request, Version.class);
        filter.addFilter("component", FilterType.EQUALS, component);

        // If inactive is false, only active versions pass. If it is true, removeFilter drops any
        // active filter the request itself carried, so for example .../versions/true lists active
        // and inactive versions alike.
        if (!Boolean.valueOf(inactive)) {
            filter.addFilter("active", FilterType.EQUALS, Boolean.TRUE);
        }
        if (Boolean.valueOf(inactive)) {
            filter.removeFilter("active");
        }

        Criteria criteria = filter.createCriteria();

        QueryFilter.Filter statusFilter = filter.getFilter("statuses");
        if (statusFilter != null) {
            for (Object rawStatusName : statusFilter.getValues()) {
                String statusName = (String) rawStatusName;
                // One EXISTS sub-query is added per status name. Each selects a version with the
                // same id as the outer row, through the alias parentEntity that the outer Criteria
                // must use, and with a status whose name matches through ilike, which ignores
                // case. For statuses A and B, two clauses are added, so only versions carrying
                // both A and B remain.
                DetachedCriteria statusCriteria = DetachedCriteria.forClass(Version.class, "versionEntity");
                statusCriteria.setProjection(Projections.property("id"));
                statusCriteria.add(Restrictions.eqProperty("versionEntity.id", "parentEntity.id"));
                statusCriteria.createCriteria("statuses").add(Restrictions.ilike("statusName", statusName));
        
                criteria.add(Subqueries.exists(statusCriteria));
            }
            
            // The statuses entry is removed after the sub-queries are built and before getResult
            // runs, so the filter does not handle it as an ordinary property filter.
            filter.removeFilter("statuses");
        }

        return VersionResource.getInstance().toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
    
    @GET
    @Path("/{componentId}/latestVersion")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getLatestActiveVersion(@PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        
        Component component = componentParam.getValue();
        
        // The choice of version is left to DeployConfigFactory.getLatestVersionForComponent; the
        // result is returned at BASIC level.
        Version latestVersion = DeployConfigFactory.getInstance().getLatestVersionForComponent(component);
        
        return VersionResource.getInstance().toJSON(latestVersion, BASIC);
    }

    @GET
    @Path("/{componentId}/latestVersionByEnvironment/{environmentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getLatestActiveVersionByEnvironment(@PathParam("componentId") ComponentParam componentParam,
                                                          @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        
        Component component = componentParam.getValue();
        Environment environment = environmentParam.getValue();
        
        // Scans the active versions and keeps the newest one the environment accepts, comparing
        // created times. The comparison is strict, so of two acceptable versions with the same
        // created time the first in the list is kept. Example: accepted at 100, rejected at 300,
        // accepted at 200 gives the one at 200. If none is accepted, null is passed to
        // VersionResource.toJSON.
        Version goodVersion = null;
        for (Version version : component.getActiveVersionList()) {
            if (environment.canAcceptVersion(version) 
                    && (goodVersion == null || goodVersion.getCreatedTime() < version.getCreatedTime())) {
                goodVersion = version;
            }
        }

        return VersionResource.getInstance().toJSON(goodVersion, BASIC);
    }

    @GET
    @Path("/{componentId}/versionsByEnvironment/{environmentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActiveVersionsByEnvironment(@PathParam("componentId") ComponentParam componentParam,
                                                    @PathParam("environmentId") EnvironmentParam environmentParam,
                                                    @QueryParam("name") String filterString)
            throws Exception {
        
        Component component = componentParam.getValue();
        Environment environment = environmentParam.getValue();
        
        // Without a name filter, the component's active versions are checked. With one, the filter
        // becomes a SQL LIKE pattern and versions are queried by name. Either way, only versions
        // the environment can accept are returned, each at BASIC level.
        List<Version> versionList = new ArrayList<Version>();
        if (StringUtils.isEmpty(filterString)) {
            versionList = component.getActiveVersionList();
        } else {
            // String.replace is literal, not a regex. The first call turns backslash-star into a
            // plain star, the second turns every star into the LIKE wildcard %, and a trailing %
            // is added when missing. Example: 1.\* becomes 1.* and then 1.%; rel becomes rel%,
            // which matches names starting with rel.
            filterString = filterString.replace("\\*", "*");
            filterString = filterString.replace('*', '%');
            if (!filterString.endsWith("%")) {
                filterString += '%';
            }
            versionList = DeployConfigFactory.getInstance().getVersionsForComponentLikeName(component, filterString); 
        }

        JSONArray versionJsonArray = new JSONArray();
        for (Version version : versionList) {
            if (environment.canAcceptVersion(version)) {
                JSONObject versionJsonObject = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                versionJsonArray.put(versionJsonObject);
            }
        }

        return versionJsonArray;
    }

    @GET
    @Path("/{componentId}/{versionId}/compareVersions/{otherId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentVersionComparison(@PathParam("componentId") ComponentParam componentParam,
                                                   @PathParam("versionId") String version_id,
                                                   @PathParam("otherId") String other_id)
            throws Exception {

        // Compares the files of two versions and returns one row per path found in either. The
        // component, and with it the z/OS rule, is taken from the version named by versionId.
        // Metadata for both versions comes from the service returned by
        // CodestationServiceLookup.get().
        Map<String, FileMetadata> latestVersionPaths = new HashMap<String, FileMetadata>();
        
        UUID versionId = UUID.fromString(version_id);
        Version version = DeployConfigFactory.getInstance().getVersionForId(versionId);
        Component component = version.getComponent();

        CodestationService cs = CodestationServiceLookup.get();

        // This one flag decides both which metadata entries are kept and, in showComparison,
        // whether modified times or hashes are compared.
        boolean isZOSComponent = component.getComponentType().equals(Component.ComponentType.ZOS); 
        try {
            // Entries are keyed by path, so a path reported twice keeps the later entry. For z/OS
            // components, only entries flagged meta-only count: files, and directories whose
            // container type is sequential, ignoring case. For other components, only plain files
            // count.
            for (FileMetadata m : cs.getMetadata(version.getId(), null)) {
                if (isZOSComponent) {
                    if (m.isMetaOnly()) {
                        if (m.getType() == FileMetadata.Type.FILE) {
                            latestVersionPaths.put(m.getPath(), m);
                        }
                        else if (m.getType() == FileMetadata.Type.DIRECTORY 
                                && ZOS_SEQUENTIAL_TYPE.equalsIgnoreCase(m.getZosContainerType())) {
                            latestVersionPaths.put(m.getPath(), m);
                        }
                    }
                }
                else {
                    if (m.getType() == FileMetadata.Type.FILE) {
                        latestVersionPaths.put(m.getPath(), m);
                    }
                }
            }
        } 
        catch (FileNotFoundException fnfe) {
            // no files
        }

        Map<String, FileMetadata> latestOtherPaths = new HashMap<String, FileMetadata>();

        UUID otherId = UUID.fromString(other_id);
        Version other = DeployConfigFactory.getInstance().getVersionForId(otherId);

        try {
            // Same selection for the second version, still using the z/OS flag of the first
            // version's component.
            for (FileMetadata m : cs.getMetadata(other.getId(), null)) {
                if (isZOSComponent) {
                    if (m.isMetaOnly()) {
                        if (m.getType() == FileMetadata.Type.FILE) {
                            latestOtherPaths.put(m.getPath(), m);
                        }
                        else if (m.getType() == FileMetadata.Type.DIRECTORY 
                                && ZOS_SEQUENTIAL_TYPE.equalsIgnoreCase(m.getZosContainerType())) {
                            latestOtherPaths.put(m.getPath(), m);
                        }
                    }
                }
                else {
                    if (m.getType() == FileMetadata.Type.FILE) {
                        latestOtherPaths.put(m.getPath(), m);
                    }
                }
            }
        } 
        catch (FileNotFoundException fnfe) {
            // no files
        }

        // Paths from the first version come first, then those only in the second. The final sort
        // by name sets the output order, and equal names keep this order.
        List<String> allPaths = new ArrayList<String>();
        allPaths.addAll(latestVersionPaths.keySet());

        // add unique paths
        for (String path : latestOtherPaths.keySet()) {
            if (!allPaths.contains(path)) {
                allPaths.add(path);
            }
        }

        List<JSONObject> orderedResults = new ArrayList<JSONObject>();
        for (String path : allPaths) {
            JSONObject fileJsonObject = new JSONObject();
            
            FileMetadata versionEntry = latestVersionPaths.get(path);
            FileMetadata otherEntry = latestOtherPaths.get(path);
            
            // A path present in both versions is skipped when showComparison finds no difference;
            // a path on only one side is always kept. Example: a.txt with equal hashes is omitted,
            // b.txt with different hashes is kept with changes set to its path, and c.txt found
            // only in the second version is kept with changes false.
            if (versionEntry != null && otherEntry != null) {
                if (!showComparison(versionEntry, otherEntry, isZOSComponent)) {
                    continue;
                }
            }

            // For z/OS, the displayed name drops the marker suffix, while download and changes
            // keep the full stored path. The artifact type comes from the first version's entry
            // when it exists, otherwise from the second's.
            String name = path;
            if (isZOSComponent) {
                name = removeZosVersionArtifactActionSuffix(name);
                String zosArtifactType = "";
                if (null != versionEntry) {
                    zosArtifactType = getZosArtifactType(versionEntry);
                }
                else if (null != otherEntry) {
                    zosArtifactType = getZosArtifactType(otherEntry);
                }
                
                fileJsonObject.put("artifactType", zosArtifactType);
            }
            fileJsonObject.put("name", name);
            
            fileJsonObject.put("download", path);

            // version1Modified and version2Modified are written only for the side that has the
            // file, and a null last-modified time is written as 0.
            if (versionEntry != null) {
                Long modified = versionEntry.getLastModified();
                fileJsonObject.put("version1Modified", (modified != null ? modified : 0));
            }

            if (otherEntry != null) {
                Long modified = otherEntry.getLastModified();
                fileJsonObject.put("version2Modified", (modified != null ? modified : 0));
            }

            // Since identical paths were skipped above, changes holds the path exactly when the
            // file exists in both versions and differs. It is false when the file exists on one
            // side only, so readers get either a string or a boolean.
            if (versionEntry != null && otherEntry != null) {
                fileJsonObject.put("changes", path);
            }
            else {
                fileJsonObject.put("changes", false);
            }

            orderedResults.add(fileJsonObject);
        }

        // Sorted by each row's name value with JSONUtilities.JSONObjectStringComparator.
        // Collections.sort is stable, so rows with equal names keep their relative order.
        Collections.sort(orderedResults, new JSONUtilities.JSONObjectStringComparator("name"));

        JSONArray fileJsonArray = new JSONArray();
        for (JSONObject result : orderedResults) {
            fileJsonArray.put(result);
        }

        return fileJsonArray;

    }

    /**
     * Strips the z/os related suffixes from the path if they are found.
     * 
     * @param fullPath
     *            Full path string.
     * @return Full path with the suffixes removed
     */
    private String removeZosVersionArtifactActionSuffix(String fullPath) {
        String resultPath = fullPath;
        // Only the first marker counts, and a null or marker-free path is returned unchanged.
        // Example: A.LIB_/MEM is cut to A.LIB and gets /MEM appended, giving A.LIB/MEM. A.SEQ_ has
        // no slash and becomes A.SEQ.
        if (null != fullPath && fullPath.contains(DELETE_CONTAINER_PATH_SUFFIX)) {
            int locationOfSuffix = fullPath.indexOf(DELETE_CONTAINER_PATH_SUFFIX);
            resultPath = fullPath.substring(0, locationOfSuffix);
            // Everything from the first slash onward is appended after the cut, so the member part
            // of the path survives.
            if (fullPath.contains("/")) {
                int locationOfStartMember = fullPath.indexOf("/");
                resultPath += fullPath.substring(locationOfStartMember);
            }
        }

        return resultPath;
    }

    /**
     * @param metadata
     *            The file metadata of the z/os artifact.
     * @return A string defining the z/os artifcat type in the form of: {type of artifact} + ", " + {deploy action}
     */
    private String getZosArtifactType(FileMetadata metadata) {
        // Builds a label of the form type, comma, action; a null metadata gives an empty string.
        // Examples: a sequential entry whose deploy action is delete gives its container type plus
        // , DELETE. A PDS member file whose path contains the marker gives PDS MEMBER, DELETE. Any
        // other entry gets , ADD.
        String result = "";
        
        if (null != metadata) {
            if (ZOS_SEQUENTIAL_TYPE.equalsIgnoreCase(metadata.getZosContainerType())) {
                // The stored spelling is used, so a container type stored as SEQUENTIAL shows in
                // upper case even though the test ignores case.
                result += metadata.getZosContainerType();
            }
            else {
                result += ZOS_PDS_MEMBER_TYPE;
            }
            
            if (ZOS_DEPLOY_DELETE_ACTION.equalsIgnoreCase(metadata.getZosDeployAction())) {
                result += ", " + ZOS_DEPLOY_DELETE_ACTION;
            }
            else if (FileMetadata.Type.FILE == (metadata.getType()) && metadata.getPath().contains(DELETE_CONTAINER_PATH_SUFFIX)) {
                result += ", " + ZOS_DEPLOY_DELETE_ACTION;
            }
            else {
                result += ", " + "ADD";
            }
        }
        
        return result;
    }

    /**
     * Determines if a comparison link should be shown based on if something has been modified between two version of
     * files.
     * 
     * For a z/os component the comparison is based on the date modified, otherwise it is based on the hash value.
     * 
     * @param f1
     *            The file metadata of the first version of the file in question.
     * @param f2
     *            The file metadata of the second version of the file in question.
     * @param iszOSTypeComponent
     *            If the comparison should be made for the context of a z/os component.
     * @return Whether or not a comparison link should be shown.
     */
    private boolean showComparison(FileMetadata f1, FileMetadata f2, boolean iszOSTypeComponent) {
        // A null on either side gives false. ObjectUtils.equals treats two nulls as equal, so two
        // entries that both lack a hash, or on z/OS a modified time, also count as unchanged and
        // are skipped by the caller.
        boolean result = false;
        
        if (f1 != null && f2 != null) {
            if (iszOSTypeComponent) {
                result = !ObjectUtils.equals(f1.getLastModified(), f2.getLastModified());
            }
            else {
                result = !ObjectUtils.equals(f1.getHash(), f2.getHash());
            }
        }

        return result;
    }
    
    @GET
    @Path("tags")
    public JSONArray getAllComponentTags() throws Exception {
        // Returns the tags registered for the Component type, each at BASIC level.
        List<Tag> tags = TagFactory.getInstance().getTagsForType(Component.class);
        
        return new TagResource().toJSON(tags, BASIC);
    }

    @GET
    @Path("/{componentId}/integrationFailed")
    public boolean getIntegrationFailed(@PathParam("componentId") ComponentParam componentParam) {
        // Returns the raw integrationFailed flag as the body; clearIntegrationErrors resets it.
        return componentParam.getValue().isIntegrationFailed();
    }
    
    @PUT
    @Path("/clearIntegrationErrors")
    public Response clearIntegrationErrors(String input) throws Exception {
        // Resets integrationFailed on each listed component and saves each through the factory's
        // session. As in deleteComponents, every id is wrapped before any component is changed.
        JSONObject submittedJson = new JSONObject(input);
        
        JSONArray componentArray = submittedJson.getJSONArray("componentIds");

        if (componentArray == null) {
            throw new TranslatableException("No components specified.");
        }
        
        List<ComponentParam> componentParams = new ArrayList<ComponentParam>();
        for (int i=0; i<componentArray.length(); i++) {
            String id = componentArray.getString(i);
            componentParams.add(new ComponentParam(id));
        }
        
        for (ComponentParam param : componentParams) {
            Component component = param.getValue();
            component.setIntegrationFailed(false);
            DeployConfigFactory.getInstance().getSession().save(component);
        }
        
        return Response.ok().build();
    }

    @PUT
    @Path("/{componentId}/integrate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject runComponentIntegration(@PathParam("componentId") ComponentParam componentParam,
                                              String input) throws Exception {
        
        // Starts a manual version import for a component that has a source config plugin; without
        // a plugin nothing happens. The response is an empty JSON object in both cases.
        Component component = componentParam.getValue();
        
        JSONObject submittedJson = new JSONObject(input);
        
        JSONArray propertiesJson = new JSONArray();
        // Read once here and used only when a plugin is set; a missing properties object gives
        // null.
        JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");

        SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            PropSheetDef importPropSheetDef = sourceConfigPlugin.getImportPropSheetDef();
            
            Map<String, String> properties = new HashMap<String, String>();

            // Without a "properties" object, no properties are recorded and the record's property
            // data is "[]". Each import property definition gets an entry, without a value when
            // not submitted (the JSON library drops the null).
            if (submittedProperties != null) {
                for (PropDef propDef : importPropSheetDef.getPropDefList()) {
                    String propDefName = propDef.getName();

                    String submittedValue = JSONUtilities.getStringFromJsonObject(submittedProperties, propDefName);
                    JSONObject entry = new JSONObject();
                    entry.put("name", propDefName);
                    entry.put("value", submittedValue);
                    properties.put(propDefName, submittedValue);
                    propertiesJson.put(entry);
                }
            }

            // isSourceConfigRunningOnAgent is asked before createSourceConfigExecutionRecord, so
            // its answer reflects only the records that existed before this request.
            Agent agent = SourceConfigExecutionService.getInstance().getIntegrationAgent(component);
    
            boolean isSourceConfigRunning = SourceConfigExecutionRecordFactory.getInstance().
                    isSourceConfigRunningOnAgent(agent);
    
            SourceConfigExecutionRecord record = SourceConfigExecutionRecordFactory.getInstance().
                    createSourceConfigExecutionRecord("Manual Version Import", component, agent);

            // The property data is set whether the record is sent now or queued, so a waiting
            // record keeps the submitted values.
            record.setPropertyData(propertiesJson.toString());
            
            // EXECUTING is set before sendSourceConfigTask, so the record already shows as running
            // when the task is sent. Otherwise the record is marked WAITING and the debug log
            // reports it as queued.
            if (!isSourceConfigRunning) {
                record.setStatus(SourceConfigExecutionStatus.EXECUTING);
                
                log.debug("Setting Executing Status");
                SourceConfigExecutionService.getInstance().sendSourceConfigTask(record);
            }
            else {
                record.setStatus(SourceConfigExecutionStatus.WAITING);
    
                log.debug("Agent " + agent + " is already running a version import. Queuing...");
            }
        }
        
        return new JSONObject();
    }

    @GET
    @Path("/{componentId}/processes/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcesses(@PathParam("componentId") ComponentParam componentParam,
                                           @PathParam("inactive") Boolean inactive) throws Exception {
        
        // The inactive path flag picks all processes when true and only active ones when false,
        // through getComponentProcessList. Each process is rendered with BASIC and LINKED.
        Component component = componentParam.getValue();
        
        JSONArray componentProcessJsonArray = new JSONArray();
        List<ComponentProcess> componentProcesses = getComponentProcessList(component, inactive);

        for (ComponentProcess componentProcess : componentProcesses) {
            componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, BASIC, LINKED));
        }

        return componentProcessJsonArray;
    }

    @GET
    @Path("/{componentId}/processesForStepPalette")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActivityTreeForComponent(@PathParam("componentId") ComponentParam componentParam)
            throws Exception, JSONException {

        // Feeds the step palette with the component's active processes that do not take a version,
        // each at ALL level plus tree fields. hasChildren is false and type is componentProcess.
        // path is the component id, a slash and the process name, for example the component's UUID
        // followed by /Deploy.
        Component component = componentParam.getValue();

        JSONArray childJsonArray = new JSONArray();
        List<ComponentProcess> componentProcesses = component.getActiveComponentProcessList();

        for (ComponentProcess componentProcess : componentProcesses) {
            if (!componentProcess.isTakesVersion()) {
                JSONObject componentProcessJson = ComponentProcessResource.getInstance()
                        .toJSON(componentProcess, ALL);

                // A process with a component template id also carries the component's JSON under
                // component.
                if (componentProcess.getComponentTemplateId() != null) {
                    componentProcessJson.put("component", getInstance().toJSON(component));
                }
                
                componentProcessJson.put("hasChildren", false);
                componentProcessJson.put("type", "componentProcess");
                componentProcessJson.put("path", component.getId() + "/" + componentProcess.getName());
                childJsonArray.put(componentProcessJson);
            }
        }

        return childJsonArray;
    }

    @GET
    @Path("/{componentId}/fullProcesses/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFullComponentProcesses(@PathParam("componentId") ComponentParam componentParam,
                                               @PathParam("inactive") Boolean inactive) throws Exception {
        
        // Same selection as getComponentProcesses, but each process is rendered with ALL output
        // types.
        Component component = componentParam.getValue();
        
        JSONArray componentProcessJsonArray = new JSONArray();
        List<ComponentProcess> componentProcesses = getComponentProcessList(component, inactive);

        for (ComponentProcess componentProcess : componentProcesses) {
            componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, ALL));
        }

        return componentProcessJsonArray;
    }

    private List<ComponentProcess> getComponentProcessList(Component component, Boolean inactive) {
        List<ComponentProcess> componentProcesses;
        
        // Shared by both process endpoints: true returns getComponentProcessList and false returns
        // getActiveComponentProcessList.
        if (inactive) {
            componentProcesses = component.getComponentProcessList();
        } else {
            componentProcesses = component.getActiveComponentProcessList();
        }
        
        return componentProcesses;
    }

    @GET
    @Path("/{componentId}/configTemplates")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentConfigTemplates(@PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        
        Component component = componentParam.getValue();
        
        // Config templates are found per component by ConfigTemplateFactory and rendered by a new
        // ConfigTemplateResource without explicit output types.
        List<ConfigTemplate> configTemplates =
                ConfigTemplateFactory.getInstance().getConfigTemplatesForComponent(component);

        return new ConfigTemplateResource().toJSON(configTemplates);
    }

    @GET
    @Path("/{componentId}/executableProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getExecutableComponentProcesses(@PathParam("componentId") ComponentParam componentParam) throws Exception {
        Component component = componentParam.getValue();
        
        JSONArray componentProcessJsonArray = new JSONArray();

        // Keeps the active processes that pass userCanExecute for this component, the same check
        // runComponentProcess enforces before submitting.
        for (ComponentProcess componentProcess : component.getActiveComponentProcessList()) {
            if (componentProcess.userCanExecute(component)) {
                componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, ALL));
            }
        }

        return componentProcessJsonArray;
    }

    @GET
    @Path("/{componentId}/pasteProcess/{copyComponentProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject pasteComponentProcess(@PathParam("componentId") ComponentParam componentParam,
            @PathParam("copyComponentProcessId") UUID copyComponentProcessId) throws Exception {
        
        // Copies another component process into this component. The source must have a root
        // activity and must contain no RunComponentProcessActivity at any depth, as checked
        // through getDescendantsWithClass. Both checks throw a TranslatableException before
        // anything is created.
        Component component = componentParam.getValue();
        ComponentProcess copyComponentProcess =
                ComponentProcessFactory.getInstance().getComponentProcessForId(copyComponentProcessId);
        
        Activity root = copyComponentProcess.getActivityGraph().getRootActivity();
        
        if (root == null) {
            throw new TranslatableException("A component process must have activity before it can be copied.");
        }
        
        if (!root.getDescendantsWithClass(RunComponentProcessActivity.class).isEmpty()) {
            throw new TranslatableException("Cannot paste processes that use a 'Run Component Process' Step.");
        }
        
        ComponentProcess newProcess = ComponentProcessFactory.getInstance().
                createComponentProcess(component, copyComponentProcess);
        
        return ComponentProcessResource.getInstance().toJSON(newProcess);
    }

    @GET
    @Path("/{componentId}/processesWithVersion")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessesWithVersion(@PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        
        Component component = componentParam.getValue();
        
        JSONArray componentProcessJsonArray = new JSONArray();

        // Scans getComponentProcessList, the list getComponentProcessList(component, true)
        // returns, rather than the active list, and keeps the processes that take a version.
        for (ComponentProcess componentProcess : component.getComponentProcessList()) {
            if (componentProcess.isTakesVersion()) {
                componentProcessJsonArray.put(ComponentProcessResource.getInstance().toJSON(componentProcess, ALL));
            }
        }

        return componentProcessJsonArray;
    }

    @GET
    @Path("/{componentId}/versionByStatuses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getMostRecentComponentVersionByStatus(@PathParam("componentId") ComponentParam componentParam,
                                                            @QueryParam("statuses") List<String> desiredStatusNames)
                                                                    throws Exception {
        
        // Returns the newest active version whose statuses include every requested name, at BASIC
        // and LINKED level, or null when none qualifies. An empty statuses list matches the newest
        // version, because containsAll of an empty list is true.
        Component component = componentParam.getValue();
        
        JSONObject result = null;
        
        List<Version> versionList = component.getActiveVersionList();
        // Sorts newest first: the version with the larger created time compares as smaller.
        // Example: created times 5, 9 and 7 are ordered 9, 7, 5. The list returned by
        // getActiveVersionList is sorted in place.
        Collections.sort(versionList, new Comparator<Version>() {
            @Override
            public int compare(Version o1, Version o2) {
                if (o1.getCreatedTime() < o2.getCreatedTime()) {
                    return 1;
                } else if (o1.getCreatedTime() > o2.getCreatedTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        
        for (Version version : versionList) {
            List<String> versionStatusNames = new ArrayList<String>();
            for (VersionStatus vs : version.getStatusList()) {
                versionStatusNames.add(vs.getStatus().getName());
            }
            
            // Names are compared exactly, with case, through List.containsAll. A name requested
            // twice needs only one matching status.
            if (versionStatusNames.containsAll(desiredStatusNames)) {
                result = VersionResource.getInstance().toJSON(version, BASIC, LINKED);
                break;
            }
        }
        
        return result;
    }

    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String upgradeComponent(@FormDataParam("file") String input,
                                   @FormDataParam("file") FormDataContentDisposition fileDetail,
                                   @QueryParam("upgradeType") ComponentTemplateUpgradeType type,
                                   @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType)
            throws Exception {
                
        // Upgrade path for an uploaded export file; both the file text and its disposition are
        // bound from the same file form part. The pretty-printed JSON result is wrapped in a
        // textarea element and served as text/html.
        return "<textarea>" + importOrUpgradeComponents(input, fileDetail, type, processUpgradeType, true) + "</textarea>";
    }

    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importComponent(@FormDataParam("file") String input,
                                  @FormDataParam("file") FormDataContentDisposition fileDetail,
                                  @QueryParam("upgradeType") ComponentTemplateUpgradeType type,
                                  @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType) 
            throws Exception {
        
        // Same as upgradeComponent but with doUpgrade false, so a component whose name already
        // exists is reported as an error instead of being updated.
        return "<textarea>" + importOrUpgradeComponents(input, fileDetail, type, processUpgradeType, false) + "</textarea>";
    }
    
    private String importOrUpgradeComponents(String input, FormDataContentDisposition fileDetail,
                                             ComponentTemplateUpgradeType type, 
                                             ProcessResource.ProcessUpgradeType processUpgradeType,
                                             boolean doUpgrade)
            throws Exception {
        
        // The array form is tried first. A JSONException while parsing it leaves componentsJson
        // null and falls through to the single-object attempt. On success, the array form returns
        // components plus status ok, and the single form returns the imported component's BASIC
        // JSON plus status ok.
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();
        JSONArray componentsJson = null;
        JSONObject componentJson = null;
        
        // first, try to read a JSON array of components
        try {
            componentsJson = new JSONArray(input);
            
            // assertAllValuesCanBeDecrypted checks the whole array before the first
            // createOrUpgrade call, so when it throws, no component has been imported yet.
            ImportExportHelper.assertAllValuesCanBeDecrypted(componentsJson);

            // try to import all
            for (int i=0; i<componentsJson.length(); i++) {
                JSONObject compJson = componentsJson.getJSONObject(i);
                JSONObject imported = createOrUpgrade(compJson, type, processUpgradeType, doUpgrade);
                
                resultArray.put(imported);
            }
            
            result.put("components", resultArray);
            
            result.put("status", "ok");
        }
        catch (JSONException je) {
            // not a JSON array, unless the array was parsed and an element failed to import
            if (componentsJson != null) {
                // componentsJson is set only after the array parsed, so a JSONException here came
                // from a component's data. handleImportError always throws, so the request ends
                // with that error.
                handleImportError(result, je);
            }
        }
        catch (Exception e) {
            // Any other exception, including one from the decryption check, is reported here.
            // Because handleImportError throws, the single-object attempt below is not reached.
            handleImportError(result, e);
        }
        
        // otherwise, try to read a single component
        if (componentsJson == null) {
            try {
                // Reached only when the input was not a JSON array. Here a JSONException, whether
                // from parsing or from inside the import, is reported as Bad JSON format rather
                // than with its own message.
                componentJson = new JSONObject(input);
                
                ImportExportHelper.assertAllValuesCanBeDecrypted(componentJson);
                
                result = createOrUpgrade(componentJson, type, processUpgradeType, doUpgrade);
                
                result.put("status", "ok");
            }
            catch (JSONException je) {
                handleImportError(result, new TranslatableException("Bad JSON format"));
            }
            catch (Exception e) {
                handleImportError(result, e);
            }
        }
        
        // Indent of 4, as in the exports; the public endpoints wrap this string in a textarea.
        return result.toString(4);
    }

    private JSONObject createOrUpgrade(JSONObject input, ComponentTemplateUpgradeType tempType, 
                                       ProcessResource.ProcessUpgradeType procType, boolean doUpgrade)
            throws Exception {
        
        // Wraps importComponentFromJSON for both import and upgrade and passes the template and
        // process upgrade types unchanged to both attempts.
        JSONObject result = null;
        
        try {
            result = importComponentFromJSON(input, doUpgrade, tempType, procType);
            
        } catch (Exception e) {
            // Only an upgrade of a component that does not exist gets a second attempt. A plain
            // import that fails, or a failed upgrade of an existing component, is passed straight
            // on to the caller.
            if(!doUpgrade || DeployConfigFactory.getInstance().getComponentForName(
                    JSONUtilities.getStringFromJsonObject(input, "name")) != null) {
                throw e;
            }
            
            // A failed upgrade is retried as a plain import with the same upgrade types. For
            // example, "Component with name X does not exist!" on upgrade becomes a create of X.
            result = importComponentFromJSON(input, false, tempType, procType);
        }
        
        return result;
    }

    private void handleImportError(JSONObject result, Exception e) throws Exception {
        // Always ends by throwing. A TextareaWrappedException is rethrown unchanged, so an error
        // that is already wrapped is not wrapped again. Any other exception marks result as
        // failed, stores an error text, is logged, and is thrown as a TextareaWrappedException
        // holding the result JSON.
        if (e instanceof TextareaWrappedException) {
            throw e;
        }
        
        result.put("status", "failed");

        // The null-message check comes first, so even a TranslatableException without a message
        // gets the generic text. Example: a NullPointerException with no message gets the
        // translated pattern filled with java.lang.NullPointerException.
        if (e.getMessage() == null) {
            result.put("error", TranslateUtil.getInstance().getValue(
                    "An Exception occurred: %s", e.toString()));
        }
        else if (e instanceof TranslatableException) {
            result.put("error", ((TranslatableException) e).getTranslatedMessage());
        }
        else {
            result.put("error", e.getMessage());
        }
        
        log.error(e.getMessage(), e);
        
        throw new TextareaWrappedException(result.toString(), e);
    }
    
    public JSONObject importComponentFromJSON(JSONObject submittedJson, boolean isUpgrade,
                                              ComponentTemplateUpgradeType upgradeType,
                                              ProcessResource.ProcessUpgradeType processUpgradeType)
            throws Exception {

        // Creates or updates one component from EXPORT-style JSON, matched by name. An upgrade
        // needs an existing component with that name, and a plain import needs the name to be
        // free. Steps run in this order: generic processes, template, component creation, plugin
        // and property sheet group, plain fields, property definitions, custom sheet, processes,
        // config templates, team mappings and tags. It returns the BASIC JSON taken after the
        // config templates are imported.
        JSONObject result = null;

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");

        Component comp = DeployConfigFactory.getInstance().getComponentForName(name);

        if ((comp == null) && isUpgrade) {
            throw new TranslatableException("Component with name %s does not exist!", new Object[]
            { name });
        }
        if ((comp != null) && (!isUpgrade)) {
            throw new TranslatableException("Component with name %s already exists!", new Object[]
            { name });
        }

        // Missing or null flags become false through Boolean.TRUE.equals, and missing cleanup
        // values become 0.
        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(submittedJson, "importAutomatically");
        importAutomatically = Boolean.TRUE.equals(importAutomatically);

        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(submittedJson, "useVfs");
        useVfs = Boolean.TRUE.equals(useVfs);

        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        if (cleanupDaysToKeep == null) {
            // the default value for days to keep is 0
            cleanupDaysToKeep = 0;
        }
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            // the default value for count to keep is 0
            cleanupCountToKeep = 0;
        }

        // defaultVersionType must be present and valid here: valueOf throws for a null or unknown
        // name. saveComponent instead falls back to FULL.
        Version.VersionType type = Version.VersionType.valueOf(JSONUtilities
                .getStringFromJsonObject(submittedJson, "defaultVersionType"));

        // source config plugin
        String sourceConfigPluginName = JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPluginName");
        // latest version of the source config plugin
        SourceConfigPlugin sourceConfigPlugin =
                SourceConfigPluginFactory.getInstance().getLatestPluginForName(sourceConfigPluginName);
        // these are not included in the import/export, so we just pass in blanks
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();

        // Generic processes are imported first, each under processUpgradeType, before the
        // component or its processes are touched. The whole component JSON is passed along with
        // each one.
        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i = 0; i < genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);

                ProcessResource.getInstance().
                        importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }

        ComponentTemplate compTemp = null;
        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "componentTemplate");
        // Only create the link to the component template from the component if the templateJson is defined
        if (templateJson != null) {
            // The template is matched by the name inside the exported template JSON, not by id.
            String compTempName = JSONUtilities.getStringFromJsonObject(templateJson, "name");

            compTemp = ComponentTemplateFactory.getInstance().getComponentTemplateForName(compTempName);

            // import the component template if none with that name exists yet
            if (compTemp == null) {
                // When no template has that name, FAIL_IF_DOESNT_EXIST stops the import. Every
                // other type, including a null one, imports the template as new.
                if (ComponentTemplateUpgradeType.FAIL_IF_DOESNT_EXIST.equals(upgradeType)) {
                    throw new TranslatableException("Component template with name %s does not exist!", 
                            new Object[] { compTempName });
                }
                
                compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(
                        templateJson, false, processUpgradeType);
            } else if (compTemp != null) {
                // the template already exists, handle it according to the upgrade type
                if (ComponentTemplateUpgradeType.FAIL_IF_EXISTS.equals(upgradeType)) {
                    // When the template exists, FAIL_IF_EXISTS stops the import and
                    // UPGRADE_IF_EXISTS re-imports it as an upgrade. A null type leaves the
                    // existing template in use, the same as USE_EXISTING_IF_EXISTS.
                    throw new TranslatableException("ComponentTemplate with name %s already exists!", 
                            new Object[] { compTempName });
                } else if (ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS.equals(upgradeType)) {
                    compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(
                            templateJson, true, processUpgradeType);
                } else if (ComponentTemplateUpgradeType.USE_EXISTING_IF_EXISTS.equals(upgradeType)) {
                    // no action, the template found above is used
                } else if (ComponentTemplateUpgradeType.CREATE_NEW_IF_EXISTS.equals(upgradeType)) {
                    // The UUID is appended with no separator, and the name is changed inside
                    // templateJson itself before the import, so the new template gets that longer
                    // name.
                    compTempName += UUID.randomUUID().toString();
                    templateJson.put("name", compTempName);
                    
                    compTemp = ComponentTemplateResource.getInstance().importTemplateFromJSON(
                            templateJson, false, processUpgradeType);
                }
            }

            // create the component from the template; its own processes and config templates are imported below
            if (comp == null) {
                // A new component built from a template gets a newly created security resource
                // under its name. Its template version is set to -1, the same value saveComponent
                // uses when no templateVersion is sent.
                SecurityResource resource = FactoryLookup.getComponentFactory().createResourceForSecured(Component.class, name);

                comp = DeployConfigFactory.getInstance().createComponentFromTemplate(
                        name, compTemp, sourceConfigPlugin, sourceConfigProperties, resource);
                
                comp.setComponentTemplateVersion(-1);
            }

            // An existing component linked to another template, or to none, is relinked to the
            // imported one; an unchanged link is left as it is.
            if (!compTemp.equals(comp.getComponentTemplate())) {
                comp.setComponentTemplate(compTemp);
            }
        } else if (comp == null) {
            // Without template JSON, a new plain component is created, with its type taken from
            // componentType and STANDARD when absent. An existing component keeps its type,
            // because componentType is applied only on this branch.
            SecurityResource resource = FactoryLookup.getComponentFactory().createResourceForSecured(Component.class, name);

            comp = DeployConfigFactory.getInstance().createComponent(
                    name, sourceConfigPlugin, sourceConfigProperties, resource);
            
            if (componentTypeName == null) {
                componentTypeName = Component.ComponentType.STANDARD.toString();
            }
            
            comp.setComponentType(Component.ComponentType.valueOf(componentTypeName));
        }

        // Called for new and existing components alike, with the newest plugin of the exported
        // name and an empty property map.
        comp.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        PropSheetGroup propSheetGroup = comp.getPropSheetGroup();
        JSONObject propSheetGroupJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "propSheetGroup");
        // code_station is passed to importPropSheetGroup as an excluded sheet name, so imported
        // data under that name is not applied.
        List<String> excludePropSheetNames = new ArrayList<String>();
        excludePropSheetNames.add("code_station");
        PropSheetGroupResource.getInstance().importPropSheetGroup(
                propSheetGroup, propSheetGroupJson, isUpgrade, excludePropSheetNames);

        comp.setDescription(description);
        comp.setImportAutomatically(importAutomatically);
        comp.setUseVfs(useVfs);
        comp.setDefaultVersionType(type);
        comp.setCleanupDaysToKeep(cleanupDaysToKeep);
        comp.setCleanupCountToKeep(cleanupCountToKeep);

        PropSheetDef envPropSheetDef = comp.getEnvironmentPropSheetDef();
        JSONArray envPropDefsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "envPropDefs");
        // Environment and version definitions are imported even when their arrays are absent, with
        // null passed on, while resource definitions are imported only when present.
        importPropertyDefs(envPropSheetDef, envPropDefsJson, isUpgrade);

        PropSheetDef resPropSheetDef = comp.getResourcePropSheetDef();
        JSONArray resPropDefsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resPropDefs");
        if (resPropDefsJson != null) {
            importPropertyDefs(resPropSheetDef, resPropDefsJson, isUpgrade);
        }
        
        PropSheetDef versionPropSheetDef = comp.getVersionPropSheetDef();
        JSONArray versionPropDefsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionPropDefs");
        importPropertyDefs(versionPropSheetDef, versionPropDefsJson, isUpgrade);
        
        PropSheet propSheet = comp.getCustomPropSheet();
        JSONObject propSheetJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "propSheet");
        if (propSheetJson != null) {
            PropSheetResource.getInstance().importPropSheet(propSheet, propSheetJson);
        }

        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "processes");
        Map<ComponentProcess, JSONObject> procMap = new HashMap<ComponentProcess, JSONObject>();

        // Holds the names of the template's processes. An imported process with the same name is
        // renamed with a dash and a random UUID, so Deploy becomes Deploy- followed by a UUID, and
        // a warning is logged.
        Set<String> templateProcessNames = new HashSet<String>();

        if (compTemp != null) {
            List<ComponentProcess> templateProcessList = compTemp.getComponentProcessList();
            for (ComponentProcess templateProcess : templateProcessList) {
                templateProcessNames.add(templateProcess.getName());
            }
        }

        // Every process is found or created by name before updateProcessFromJson runs on any of
        // them.
        for (int i = 0; i < procsJson.length(); i++) {
            JSONObject procJsonObj = procsJson.getJSONObject(i);

            if (templateProcessNames.contains(procJsonObj.getString("name"))) {
                log
                        .warn("There is both a component process and component template process named: "
                                + procJsonObj.get("name") + " renaming the process");
                procJsonObj.put("name", procJsonObj.get("name") + "-" + UUID.randomUUID().toString());
            }

            ComponentProcess thisProc = getOrCreateProcess(procJsonObj, comp, isUpgrade);
            // procMap is a HashMap, so the update pass below runs in hash order, not in the order
            // of the export.
            procMap.put(thisProc, procJsonObj);
        }

        for (Map.Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
            updateProcessFromJson(ent.getValue(), ent.getKey(), isUpgrade);
        }

        JSONArray confTempsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "configTemplates");
        // Config templates are imported one by one against the component, after its processes are
        // updated.
        for (int i = 0; i < confTempsJson.length(); i++) {
            ConfigTemplateResource.getInstance().importConfigTemplate(confTempsJson.getJSONObject(i), comp);
        }
        
        result = toJSON(comp, BASIC);

        // optJSONArray returns null when the key is absent, so team mappings are saved only when
        // present. Tags are added only from a non-empty array, each after TagResource.importTag.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if (teams != null) {
            saveTeamMappings(comp, teams);
        }
        
        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "tags");
        
        if (tagsJson != null && tagsJson.length() > 0) {
            for (int i=0; i<tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                comp.addTag(new TagResource().importTag(tagJson));
            }
        }

        return result;
    }

    private ComponentProcess getOrCreateProcess(JSONObject submittedJson, Component component, boolean isUpgrade)
            throws Exception {
        // Finds a process of this component by name and creates one with only that name when none
        // exists. Re-importing the same export therefore updates the same process instead of
        // adding a second one.
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        ComponentProcess componentProcess =
                ComponentProcessFactory.getInstance().getComponentProcessForName(component, name);

        if (componentProcess == null) {
            componentProcess = ComponentProcessFactory.getInstance().createComponentProcess(component, name);
        }

        return componentProcess;
    }

    private void updateProcessFromJson(JSONObject submittedJson, ComponentProcess componentProcess, boolean isUpgrade)
            throws JSONException, Exception {
        
        // Delegates to ComponentProcessResource, which rebuilds the process from its JSON.
        ComponentProcessResource.getInstance().updateProcessFromJson(submittedJson, componentProcess, isUpgrade);
    }

    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade)
            throws JSONException {
        
        // Delegates to PropDefResource with the sheet definition and the array, which may be null
        // for the environment and version definitions.
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }
    
    @PUT
    public JSONObject saveComponent(String input) throws Exception {
        // Creates or updates a component from editor JSON. Without existingId, a new component is
        // made from a copy when copyId is given, otherwise from the resolved template, otherwise
        // blank, each with a new security resource and team mappings. With existingId, the stored
        // component is renamed and relinked. Shared settings are then applied, and BASIC plus
        // EXTENDED JSON is returned.
        JSONObject submittedJson = new JSONObject(input);
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");

        Boolean importAutomatically = JSONUtilities.getBooleanFromJsonObject(submittedJson, "importAutomatically");
        importAutomatically = Boolean.TRUE.equals(importAutomatically);
        
        Boolean useVfs = JSONUtilities.getBooleanFromJsonObject(submittedJson, "useVfs");
        useVfs = Boolean.TRUE.equals(useVfs);
        
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        if (cleanupDaysToKeep == null) {
            // the default value for days to keep is 0
            cleanupDaysToKeep = 0;
        }
        
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            // the default value for count to keep is 0
            cleanupCountToKeep = 0;
        }
        
        // FULL is the default for STANDARD components; a ZOS component is set to INCREMENTAL
        // further down, whatever is submitted.
        Version.VersionType type = Version.VersionType.FULL;
        
        String versionTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultVersionType");
        if (versionTypeString != null) {
            type = Version.VersionType.valueOf(versionTypeString);
        }
        
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        
        // source config plugin
        SourceConfigPlugin sourceConfigPlugin = null;
        String sourceConfigPluginString = JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPlugin");
        // An empty value or None, in any case, means no plugin; any other string is resolved by
        // SourceConfigPluginParam.
        if (!StringUtils.isEmpty(sourceConfigPluginString) && !sourceConfigPluginString.equalsIgnoreCase("None")) {
            SourceConfigPluginParam sourceConfigPluginParam = new SourceConfigPluginParam(sourceConfigPluginString);
            sourceConfigPlugin = sourceConfigPluginParam.getValue();
        }
        
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();
        if (sourceConfigPlugin != null) {
            PropSheetDef sourceConfigPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
            
            JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
            for (PropDef propDef : sourceConfigPropSheetDef.getPropDefList()) {
                // Plugin properties are read under keys made of the sheet definition name, a slash
                // and the property name, and stored under the bare property name. Example: for a
                // definition named X, the key X/url fills the url entry. Properties not submitted
                // are left out of the map.
                String propName = sourceConfigPropSheetDef.getName() + "/" + propDef.getName();
                
                if (submittedProperties.has(propName)) {
                    String propValue = submittedProperties.getString(propName);
                    sourceConfigProperties.put(propDef.getName(), propValue);
                }
            }
        }
        
        UUID integrationAgentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "integrationAgent");
        
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "integrationTag");
        // An unknown integration tag name is rejected before anything is created or changed; an
        // empty or missing name skips this check.
        if (tagName != null && tagName.length() > 0 && TagFactory.getInstance().getTagForName(Agent.class, tagName) == null) {
            throw new TranslatableException("No tag with the name: %s", tagName);
        }
        
        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        Integer templateVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "templateVersion");
        // -1 is used as the template version when none is submitted.
        if (templateVersion == null) {
            templateVersion = -1;
        }
    
        Component component = null;
        ComponentTemplate template = null;
        
        // A template id takes precedence over a template name, and both lookups use
        // templateVersion.
        if (templateId != null) {
            template = ComponentTemplateFactory.getInstance().getComponentTemplateForId(templateId, templateVersion);
        } else if (templateName != null) {
            template = ComponentTemplateFactory.getInstance().getComponentTemplateForName(templateName, templateVersion);
        }
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        if (existingId == null) {
            SecurityResource resource;
            if (template != null) {
                resource = FactoryLookup.getComponentFactory().createResourceForSecured(Component.class, name, true);
            } else {
                resource = FactoryLookup.getComponentFactory().createResourceForSecured(Component.class, name);
            }
            
            // For a new component, team mappings are attached to the new security resource before
            // the component exists. Existing components go through saveTeamMappings instead.
            createTeamMappings(resource, teamMappings);
    
            UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");
            if (copyId != null) {
                Component copy = DeployConfigFactory.getInstance().getComponentForId(copyId);
                component = DeployConfigFactory.getInstance().createComponentFromCopy(
                        name, copy, sourceConfigPlugin, sourceConfigProperties, resource);
                
                // After a copy, the template version is set only when a templateId was sent, not
                // for a template found by name.
                if (templateId != null) {
                    component.setComponentTemplateVersion(templateVersion);
                }
            } else {
                if (template != null) {
                    component = DeployConfigFactory.getInstance().createComponentFromTemplate(
                            name, template, sourceConfigPlugin, sourceConfigProperties, resource);
                    component.setComponentTemplateVersion(templateVersion);
                } else {
                    component = DeployConfigFactory.getInstance().createComponent(
                            name, sourceConfigPlugin, sourceConfigProperties, resource);
                }
            }
        } else {
            component = DeployConfigFactory.getInstance().getComponentForId(existingId);
            component.setName(name);
            
            // On an existing component the stored link wins. A component already linked keeps its
            // template and only its version changes. One without a template is linked to the
            // resolved template, if any.
            if (component.getComponentTemplate() != null) {
                component.setComponentTemplateVersion(templateVersion);
                template = component.getComponentTemplate();
            } else if (template != null) {
                component.setComponentTemplate(template);
                component.setComponentTemplateVersion(templateVersion);
            }
    
            // When no plugin is submitted, empty or None, the existing plugin is cleared with two
            // nulls.
            if (sourceConfigPlugin != null) {
                component.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);
            }
            else {
                component.setSourceConfigPlugin(null, null);
            }
            
            saveTeamMappings(component, teamMappings);
        }
        
        component.setDescription(description);
        
        if (componentTypeName == null) {
            componentTypeName = Component.ComponentType.STANDARD.toString();
        }
        // STANDARD resets ignoreQualifiers to 0 and uses the submitted version type or FULL. ZOS
        // takes ignoreQualifiers, 0 when absent, and always INCREMENTAL. Any other name changes
        // neither, and must still be a valid enum name for valueOf below.
        if (Component.ComponentType.STANDARD.name().equals(componentTypeName)) {
            component.setIgnoreQualifiers(0);
            component.setDefaultVersionType(type);
        }
        else if (Component.ComponentType.ZOS.name().equals(componentTypeName)) {
            Integer ignoreQualifiers = JSONUtilities.getIntegerFromJsonObject(submittedJson, "ignoreQualifiers");
            if (ignoreQualifiers == null) {
                // the default value for ignore qualifiers is 0
                ignoreQualifiers = 0;
            }
            component.setIgnoreQualifiers(ignoreQualifiers);
            component.setDefaultVersionType(Version.VersionType.INCREMENTAL);
        }
        
        component.setComponentType(Component.ComponentType.valueOf(componentTypeName));
        
        // maintain flags
        component.setImportAutomatically(importAutomatically);
        component.setUseVfs(useVfs);
        
        // agent pull settings
        if (integrationAgentId == null) {
            // A missing agent id clears the integration agent; otherwise the agent is looked up by
            // id.
            component.setIntegrationAgent(null);
        }
        else {
            Agent integrationAgent = AgentFactory.getInstance().getAgentForId(integrationAgentId);
            component.setIntegrationAgent(integrationAgent);
        }
        
        // The tag is looked up again. When found, it must also pass canAssignTag, or the save
        // fails with the message about agents using the tag. When no tag is found, the integration
        // tag is set to null.
        Tag tag = TagFactory.getInstance().getTagForName(Agent.class, tagName);
        if (tag != null && !SourceConfigExecutionService.getInstance().canAssignTag(tag)) {
            throw new TranslatableException(
                    "For the following tag: %s. Either no agent is using the tag or you do not have write access to all agents using the tag.",
                    tagName);
        }
        component.setIntegrationTag(tag);
        
    
        component.setCleanupDaysToKeep(cleanupDaysToKeep);
        component.setCleanupCountToKeep(cleanupCountToKeep);
    
        // component template
        if (templateId != null || template != null) {
            // For each property definition of the template, the value comes from the key template/
            // plus the name in the submitted JSON, or from the definition's default when absent.
            // Every defined property is written, so an unsubmitted one is reset to its default,
            // for example template/port missing gives port its default.
            if (template == null) {
                template = ComponentTemplateFactory.getInstance().getComponentTemplateForId(templateId, templateVersion);
            }

            PropSheet templatePropSheet = component.getTemplatePropSheet();
            
            PropSheetDef templatePropSheetDef = template.getPropSheetDef();
            if (templatePropSheetDef != null) {
                for (PropDef propDef : templatePropSheetDef.getPropDefList()) {
                    String propName = propDef.getName();
                    
                    String value = JSONUtilities.getStringFromJsonObject(submittedJson, "template/" + propName);
                    if (value == null) {
                        value = propDef.getDefaultValue();
                    }
                    
                    templatePropSheet.setPropValue(propName, value);
                }
            }
        }
        
        UUID versionCreationProcessId =
            JSONUtilities.getUUIDFromJsonObject(submittedJson, "versionCreationProcessId");
        // Both ids are set from the submitted JSON on every save, whatever value is read, with no
        // separate presence check.
        component.setVersionCreationProcessId(versionCreationProcessId);
        
        UUID versionCreationEnvironmentId =
            JSONUtilities.getUUIDFromJsonObject(submittedJson, "versionCreationEnvironmentId");
        component.setVersionCreationEnvironmentId(versionCreationEnvironmentId);

        return toJSON(component, BASIC, EXTENDED);
    }
    
    @PUT
    @Path("/{componentId}/runProcess")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject runComponentProcess(@PathParam("componentId") ComponentParam componentParam,
                                          String input) throws Exception {
        
        // Checks the request and submits one component process run. environmentId, resourceId and
        // componentProcessId are required, and the resource must be one the environment maps to
        // this component. The process must have a root activity, and the user must be allowed to
        // execute it. License and security failures from submission become UIExceptions with the
        // same message.
        Component component = componentParam.getValue();
        
        JSONObject json = new JSONObject(input);
        
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(json, "environmentId");
        if (environmentId == null) {
            throw new UIException("environmentId is required.");
        }
        Environment environment = EnvironmentFactory.getInstance().getEnvironmentForId(environmentId);
        
        UUID resourceId = JSONUtilities.getUUIDFromJsonObject(json, "resourceId");
        if (resourceId == null) {
            throw new UIException("resourceId is required.");
        }
        Resource resource = ResourceFactory.getInstance().getResourceForId(resourceId);
        
        if (!environment.getResourcesForComponent(component).contains(resource)) {
            throw new TranslatableException("The specified application environment does not contain the specified resource for this component.");
        }
        
        UUID componentProcessId = JSONUtilities.getUUIDFromJsonObject(json, "componentProcessId");
        if (componentProcessId == null) {
            throw new UIException("componentProcessId is required.");
        }
        
        // get the specified process
        ComponentTemplate template = component.getComponentTemplate();
        ComponentProcess componentProcess;
        // For a component with a template, the process id is looked up on the template first and
        // then by id alone, so template processes and the component's own processes are both
        // accepted.
        if (template == null) {
            componentProcess = ComponentProcessFactory.getInstance().getComponentProcessForId(componentProcessId);
        } else {
            componentProcess =
                    ComponentProcessFactory.getInstance().getComponentProcessForId(template, componentProcessId);
            if (componentProcess == null) {
                componentProcess = ComponentProcessFactory.getInstance().getComponentProcessForId(componentProcessId);
            }
        }
        
        if (componentProcess.getActivityGraph().getRootActivity() == null) {
            throw new TranslatableException("Component process %s has no activity, and cannot be run.",
                    componentProcess.getName());
        }
        
        if (!componentProcess.userCanExecute(component)) {
            // A required role id that no longer resolves gets its own message. Otherwise the
            // message names the required role, which is looked up a second time for its name.
            Role requiredRole = SecurityConfiguration.getRoleFactory().getRoleById(componentProcess.getRequiredRoleId());

            if (requiredRole == null) {
                throw new TranslatableException(
                        "The required role for the component process %s has been deleted. The " +
                        "process configuration must be updated before the process can be run.", 
                        componentProcess.getName());
            } else {
                throw new TranslatableException("Running the Component Process: %s requires the Role: %s",
                        componentProcess.getName(), SecurityConfiguration.getRoleFactory().
                        getRoleById(componentProcess.getRequiredRoleId()).getName());
            }
        }

        Version version = null;
        if (componentProcess.isTakesVersion()) {
            // A versioned process needs versionId. lockVersionPropSheetForDeployment is called
            // here, before the property copy and the submission.
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(json, "versionId");
            version = DeployConfigFactory.getInstance().getVersionForId(versionId);
            // lock all property values
            version.lockVersionPropSheetForDeployment();
        }

        JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(json, "properties");
        Map<String, String> properties = new HashMap<String, String>();
        
        // Each key of the properties object becomes a map entry read with getString, so a number
        // or boolean value arrives in its string form.
        Iterator<?> submittedPropertyIterator = submittedProperties.keys();
        while (submittedPropertyIterator.hasNext()) {
            String propertyName = (String) submittedPropertyIterator.next();
            String propValue = submittedProperties.getString(propertyName);
            properties.put(propertyName, propValue);
        }

        try {
            JSONObject result = submitComponentProcessRequest(
                    component, componentProcess, environment, resource, version, properties);
            
            return result;
        }
        catch (LicenseException le) {
            throw new UIException(le.getMessage(), le);
        }
        catch (SecurityException se) {
            // Security failures are also logged at debug level with the cause before being
            // rethrown as UIException.
            log.debug("User had insufficient permissions to execute process", se);
            throw new UIException(se.getMessage(), se);
        }
    }

    public JSONObject submitComponentProcessRequest(Component component,
                                                    ComponentProcess componentProcess,
                                                    Environment environment,
                                                    Resource resource,
                                                    Version version,
                                                    Map<String, String> properties)
             throws Exception {

        // Builds a request for the current user and adds the process's unfilled properties, each
        // marked secure according to its definition. It then checks the application's Run
        // Component Processes action and, when the environment needs approvals, requires an
        // approval process with a root activity. Finally it links any parent application request,
        // submits through DeployService and returns the new request id.
        SecurityUser user = UserLookup.getUser();
        
        ComponentProcessRequestBuilder builder =
                new ComponentProcessRequestBuilder(user, component, componentProcess, environment, resource);
        builder.setVersion(version);

        PropSheetDefTree unfilledProperties = componentProcess.getUnfilledProperties();
        // The request gets the entries of the map returned by resolve, not the raw submitted map;
        // activity.app.request.id is read from the raw map below.
        Map<String, String> requestProperties = unfilledProperties.resolve(properties);
        for (Entry<String, String> requestProperty : requestProperties.entrySet()) {
            String name = requestProperty.getKey();
            boolean secure = unfilledProperties.isPropertySecure(name);
            builder.setProperty(name, requestProperty.getValue(), secure);
        }

        Application application = environment.getApplication();
        // The action check runs after the properties are resolved and before the approval check
        // and the submission.
        application.assertAction("Run Component Processes");

        if (environment.isRequireApprovals()) {
            ApprovalProcess approvalProcess = environment.getApprovalProcess();

            // The approval process's graph is cast to VersionedActivityGraph; an empty graph
            // blocks every request in that environment.
            VersionedActivityGraph activityGraph =
                    (VersionedActivityGraph) approvalProcess.getActivityGraph();
            Activity rootActivity = activityGraph.getRootActivity();

            if (rootActivity == null) {
                throw new TranslatableException(
                        "There are no approvals added to the approval process for this environment.");
            }
        }

        // Check if this request is part of a larger request. If the
        // 'activity.app.request.id' property is present, find the request
        // corresponding to that value and attach it to this one.
        String applicationProcessRequestId = properties.get("activity.app.request.id");
        // An empty or missing id leaves the request standalone; a present value must be a UUID
        // string, or UUID.fromString throws.
        if (applicationProcessRequestId != null && applicationProcessRequestId.length() > 0) {
            ApplicationProcessRequest applicationProcessRequest =
                    DeployRuntimeFactory.getInstance().getApplicationProcessRequest(UUID.fromString(applicationProcessRequestId));
            
            builder.setApplicationProcessRequest(applicationProcessRequest, null);
        }

        ComponentProcessRequest request = DeployService.getInstance().submitComponentProcessRequest(builder);

        JSONObject result = new JSONObject();
        // Only the new request's id is returned; its status is read through other endpoints.
        result.put("requestId", request.getId());
        
        return result;
    }
    
    @DELETE
    @Path("/{componentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteComponent(@PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        
        // Single-component form of deleteComponents; the deletion itself is done by
        // DeployConfigFactory.deleteComponent.
        Component component = componentParam.getValue();
        
        DeployConfigFactory.getInstance().deleteComponent(component);
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Resolves a secured object by UUID through the same factory call that restore uses.
        return DeployConfigFactory.getInstance().getComponentForId(id);
    }
    
    @PUT
    @Path("/{componentId}/updateSourceConfigProperties/{propertyName}")
    public JSONObject upDateSourceConfigProperties(@PathParam("componentId") ComponentParam componentParam,
                                                   @PathParam("propertyName") String propName,
                                                   String input)
            throws Exception {
        
        // Updates one value in the component's source config property sheet. The sheet is the one
        // in the component's property sheet group named after the plugin's component property
        // sheet definition, so the component must have a plugin. The body, read as text and parsed
        // as JSON, is passed with the property name to PropSheetResource.updatePropValue.
        JSONObject submittedJson = new JSONObject(IO.readText(IO.reader(input)));
        Component component = componentParam.getValue();
        
        SourceConfigPlugin plugin = component.getSourceConfigPlugin();
        PropSheet propSheet = component.getPropSheetGroup().getPropSheet(plugin.getComponentPropSheetDef().getName());
        PropSheetParam propSheetParam = new PropSheetParam(propSheet);
        return new PropSheetResource().updatePropValue(propSheetParam, propName, submittedJson);
    }
}
