/*
 * Exposes component templates over REST under /deploy/componentTemplate: list, read, version
 * history, changelog, export, import, upgrade, save, paste a process, and delete. The overridden
 * getBasicJSON, getLinkedJSON, getExtendedJSON and getExportJSON each build one slice of a
 * template's JSON, and the inherited toJSON is called with the output types that select which
 * slices appear. Import and upgrade share importTemplateFromJSON, which applies settings, property
 * definitions, property values, generic processes, component processes and team mappings in that
 * order. Those two endpoints return HTML text with the JSON escaped inside a textarea, and on
 * failure they route through handleImportError.
 */
package com.torrotix.ds.web.rest.config;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Component.ComponentType;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.process.ProcessResource.ProcessUpgradeType;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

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

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Each endpoint resolves templates through ComponentTemplateFactory by UUID, name, version or
 * commit, and then renders them with the inherited toJSON.
 */
@Path("/deploy/componentTemplate")

public class ComponentTemplateResource 
    extends SecuredResource<ComponentTemplate> {

    /**
     * Used only when an import or upgrade fails, to log the exception before it is rethrown.
     */
    private static final Logger log = Logger.getLogger(ComponentTemplateResource.class);
    
    /**
     * Builds a new resource object on every call, so callers never share state through it.
     */
    public static ComponentTemplateResource getInstance() {
        return new ComponentTemplateResource();
    }
    
    @SuppressWarnings("unused")
    @Context
    UriInfo uriInfo;
    
    /**
     * Holds identity, persistence and settings fields. The keys sourceConfigPluginName and user
     * are present only when the template has a plugin or a user. Export reuses this object and
     * removes the instance-specific keys from it.
     */
    @Override
    protected JSONObject getBasicJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        // versionCount is the total number of stored versions, and version is the relative version
        // number of the loaded instance.
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("path", target.getPersistenceData().getPath());
        
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("ignoreQualifiers", target.getIgnoreQualifiers());
        
        ComponentType componentType = target.getComponentType();
        // A template without a type is reported as STANDARD. This is the same default that import
        // and save apply when componentType is missing.
        if (componentType == null) {
            componentType = ComponentType.STANDARD;
        }
        result.put("componentType", componentType.toString());
        
        // tags
        result.put("tags", 
                new TagResource().toJSON(target.getTags(), JSONOutputType.BASIC));
        
        // source config plugin
        SourceConfigPlugin sourceConfigPlugin = target.getSourceConfigPlugin();
        // importTemplateFromJSON looks the plugin up by this name, so an exported file refers to
        // the plugin by name rather than by id.
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPluginName", sourceConfigPlugin.getName());
        }
        
        result.put("active", target.isActive());
        result.put("created", target.getCreatedTime());
        
        SecurityUser user = target.getUser();
        if (user != null) {
            result.put("user", user.getActualName());
        }
        
        return result;
    }

    /**
     * Resolves the commit from the commit id stored in the persistence data and renders it. When a
     * source config plugin is set, it is nested here in basic and linked form.
     */
    @Override
    protected JSONObject getLinkedJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        
        // get commit
        Commit commit = ComponentTemplateFactory.getInstance().getCommit(
                target.getPersistenceData().getCommit());
        result.put("commit", 
                CommitResource.getInstance().toJSON(commit));
        
        // source config plugin
        SourceConfigPlugin sourceConfigPlugin = target.getSourceConfigPlugin();
        if (sourceConfigPlugin != null) {
            result.put("sourceConfigPlugin", 
                    new SourceConfigPluginResource().toJSON(sourceConfigPlugin, 
                        JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
        
        return result;
    }

    /**
     * Property definitions and values for the template. Each key is added only when its sheet or
     * definition is non-null, but extendedSecurity is always included.
     */
    @Override
    protected JSONObject getExtendedJSON(ComponentTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        
        // source config propsheet
        PropSheet sourceConfigPropSheet = target.getSourceConfigPropSheet();
        if (sourceConfigPropSheet != null) {
            result.put("sourceConfigProperties", PropValueResource.getInstance().toJSON(
                    sourceConfigPropSheet.getPropValueList()));
        }
        
        // propsheet def
        PropSheetDef templatePropSheetDef = target.getPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("propDefs", 
                    PropDefResource.getInstance().toJSON(templatePropSheetDef.getPropDefList()));
        }
        
        // propsheet
        PropSheet templatePropSheet = target.getPropSheet();
        if (templatePropSheet != null) {
            result.put("propValues", 
                    PropValueResource.getInstance().toJSON(
                            templatePropSheet.getPropValueList()));
            // When a property sheet exists, both the raw value list (propValues) and the rendered
            // sheet (propSheet) are sent.
            result.put("propSheet", 
                    PropSheetResource.getInstance().toJSON(templatePropSheet));
        }
        
        // envPropsheetdef
        PropSheetDef templateEnvPropSheetDef = target.getEnvPropSheetDef();
        if (templateEnvPropSheetDef != null) {
            result.put("envPropDefs", 
                    PropDefResource.getInstance().toJSON(
                            templateEnvPropSheetDef.getPropDefList()));
        }

        // component resource propsheet
        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            result.put("resPropDefs", PropDefResource.getInstance().toJSON(resourcePropSheetDef.getPropDefList()));
        }

        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        
        return result;
    }

    /**
     * Builds a portable file. It starts from the basic JSON and removes ids, version counters,
     * user and creation time. It then adds properties, processes, the generic processes they run,
     * and team mappings. The keys written here are the keys importTemplateFromJSON reads back;
     * note that values go under "properties", not "propValues".
     */
    @Override
    protected JSONObject getExportJSON(ComponentTemplate target) throws Exception {
        JSONObject result = null;
        
        // basic properties
        result = this.getBasicJSON(target);
        // These fields describe this installation's copy and cannot be carried into another one,
        // so they are removed.
        result.remove("id");
        result.remove("versionCount");
        result.remove("version");
        result.remove("readable");
        result.remove("user");
        result.remove("created");
        
        
        // source config prop values
        PropSheet sourceConfigPropSheet = target.getSourceConfigPropSheet();
        if (sourceConfigPropSheet != null) {
            result.put("sourceConfigProperties", 
                PropValueResource.getInstance().toJSON(sourceConfigPropSheet.getPropValueList(),
                    JSONOutputType.EXPORT));
        }
        
        // environment prop defs
        PropSheetDef envPropSheetDef = target.getEnvPropSheetDef();
        if (envPropSheetDef != null) {
            result.put("envPropDefs", 
                PropDefResource.getInstance().toJSON(envPropSheetDef.getPropDefList(),
                    JSONOutputType.EXPORT));
        }
        
        // component resource prop defs
        PropSheetDef resourcePropSheetDef = target.getResourcePropSheetDef();
        if (resourcePropSheetDef != null) {
            // Unlike the other sections, resource definitions are exported from
            // getDirectPropDefList rather than getPropDefList.
            result.put("resPropDefs", 
                PropDefResource.getInstance().toJSON(resourcePropSheetDef.getDirectPropDefList(),
                    JSONOutputType.EXPORT));
        }
        
        // component prop defs
        PropSheetDef templatePropSheetDef = target.getPropSheetDef();
        if (templatePropSheetDef != null) {
            result.put("propDefs", 
                PropDefResource.getInstance().toJSON(templatePropSheetDef.getPropDefList(), 
                    JSONOutputType.EXPORT));
        }
        
        // component prop values
        PropSheet propSheet = target.getPropSheet();
        if (propSheet != null) {
            result.put("properties", 
                    PropValueResource.getInstance().toJSON(propSheet.getPropValueList(), JSONOutputType.EXPORT));
        }
        
        // component processes
        result.put("processes", 
                ComponentProcessResource.getInstance().toJSON(
                    target.getComponentProcessList(), JSONOutputType.EXPORT));
        
        // generic processes linked to the component processes above
        JSONArray genericProcessesJson = ProcessResource.getInstance().toJSON(
                this.getLinkedGenericProcesses(target), JSONOutputType.EXPORT);

        //include the generic processes linked to the component processes
        result.put("genericProcesses", genericProcessesJson);
        
        // include team mappings
        result.put("teamMappings", getTeamMappings(target));
        
        return result;
    }
    
    /**
     * Accepts only UUID ids, and any other type throws IllegalArgumentException. A null id is not
     * an instance of UUID, so id.getClass() throws NullPointerException.
     */
    @Override
    public ComponentTemplate restore(Object id) {
        if (id instanceof UUID) {
            return ComponentTemplateFactory.getInstance()
                .getComponentTemplateForId((UUID) id);
        }
        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }
    
    /**
     * Collects the distinct processId values named by RunProcessActivity steps and loads each
     * process once. Only the direct children of each root activity are inspected, so deeper nested
     * steps are not scanned. Ids keep their first-seen order; for example, two component processes
     * that both run X, plus one that runs Y, give [X, Y].
     */
    private List<SecuredPersistentProcess> getLinkedGenericProcesses(ComponentTemplate template) {
        // Duplicates are checked with a linear contains on the list, which keeps insertion order
        // stable for the export.
        List<UUID> processIds = new ArrayList<UUID>(); //track processes already found
        
        // get generic processes linked to this component
        for (ComponentProcess compProc: template.getComponentProcessList()) {
            // The cast requires every component process graph to be a VersionedActivityGraph; any
            // other implementation throws ClassCastException.
            VersionedActivityGraph graph = (VersionedActivityGraph) compProc.getActivityGraph();
            
            Activity activity = graph.getRootActivity();
            // A process with no root activity contributes no generic processes.
            if (activity != null) {
                List<Activity> steps = activity.getChildren();
                for (Activity child: steps) {
                    if (child instanceof RunProcessActivity) {
                        // get the id of the process that this step runs
                        UUID procId = UUID.fromString(child.getProperty("processId"));
                        if (!processIds.contains(procId)) {
                            //process hasn't been picked up yet
                            processIds.add(procId);
                        }
                    }
                }
            }
        }

        List<SecuredPersistentProcess> result = new ArrayList<SecuredPersistentProcess>();
        // One ProcessFactory lookup per distinct id, in collection order.
        for (UUID id: processIds) {
            result.add(ProcessFactory.getInstance().getProcess(id));
        }
        
        return result;
    }
    
    /**
     * Default listing: active templates only, with basic fields plus security information.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActiveComponentTemplates() 
    throws Exception {
        List<ComponentTemplate> componentTemplates =
            ComponentTemplateFactory.getInstance().getAllActiveComponentTemplates();

        return toJSON(componentTemplates, 
                JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }
    
    /**
     * Includes inactive templates and renders every output type for each one.
     */
    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentTemplates() 
    throws Exception {
        List<ComponentTemplate> componentTemplates =
            ComponentTemplateFactory.getInstance().getAllComponentTemplates();
        return toJSON(componentTemplates, JSONOutputType.ALL);
    }
    
    
    /**
     * The version path segment is passed unchanged to the factory, which resolves the template at
     * that version.
     */
    @GET
    @Path("/{componentTemplateId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentTemplate(@PathParam("componentTemplateId") UUID componentTemplateId,
                                           @PathParam("version") Integer version) 
    throws Exception {
        ComponentTemplate componentTemplate = ComponentTemplateFactory.getInstance()
            .getComponentTemplateForId(componentTemplateId, version); 
        
        return toJSON(componentTemplate, JSONOutputType.ALL);
    }
    
    /**
     * Downloads the export JSON as a file. This endpoint looks the template up with version -1
     * rather than a version taken from the client.
     */
    @GET
    @Path("/{componentTemplateId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportComponentTemplate(@PathParam("componentTemplateId") UUID componentTemplateId) 
    throws Exception {
        ComponentTemplate componentTemplate = ComponentTemplateFactory.getInstance()
            .getComponentTemplateForId(componentTemplateId, -1); 
        
        // The filename is taken from the exported "name" key. getString throws JSONException if
        // that key is absent.
        JSONObject result = toJSON(componentTemplate, JSONOutputType.EXPORT);
        
        // Indents by four spaces so the downloaded file is human-readable.
        String stringResult = result.toString(4);
        
        ResponseBuilder builder = Response.ok(stringResult);
        // These headers tell clients not to reuse a cached copy, so each download reflects the
        // current export.
        builder.header("Pragma", "public");
        builder.header("Cache-Control", "max-age=0");
        // The filename is given twice: as a plain quoted filename and as the extended filename*
        // form with UTF-8 charset. URLEncoder turns spaces into '+', so a template named "My App"
        // yields filename="My+App.json".
        builder.header("Content-disposition", "attachment; filename=\"" + 
                URLEncoder.encode(result.getString("name"), "UTF-8") + ".json" + 
                "\"; " + "filename*=UTF-8''" + URLEncoder.encode(result.getString("name") + ".json", "UTF-8"));
        
        return builder.build();
    }
    
    /**
     * Lists every version, newest first, by loading the template at each of its commits. This
     * costs one factory lookup per commit. The changelog endpoint keeps the opposite order.
     */
    @GET
    @Path("/{componentTemplateId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateVersions(@PathParam("componentTemplateId") UUID componentTemplateId) 
    throws Exception {
        ComponentTemplate componentTemplate = ComponentTemplateFactory.getInstance().getComponentTemplateForId(componentTemplateId);
        
        final JSONArray result = new JSONArray();
        final List<Commit> commits = ComponentTemplateFactory.getInstance().getCommits(componentTemplate);
        
        // Reverses the list returned by getCommits in place before iterating.
        Collections.reverse(commits); //put latest commits at beginning
        for (Commit commit: commits) {
            final ComponentTemplate templateVersion = 
                ComponentTemplateFactory.getInstance().getComponentTemplateForIdAndCommit(componentTemplateId, commit.getId());
            
            
            // Each entry holds basic fields plus the linked commit, so clients see who committed
            // each version.
            result.put(this.toJSON(templateVersion, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
        
        return result;
    }
    
    /**
     * Uses BASIC and LINKED output; the fullProcesses variant differs only by passing full = true.
     */
    @GET
    @Path("/{componentTemplateId}/{version}/processes/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateProcesses(@PathParam("componentTemplateId") UUID componentTemplateId,
                                                   @PathParam("version") Integer version,
                                                   @PathParam("inactive") Boolean inactive) 
    throws Exception {
        return getComponentProcessJSON(componentTemplateId, version, inactive, false);
    }
    
    @GET
    @Path("/{componentTemplateId}/{version}/fullProcesses/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFullComponentTemplateProcesses(@PathParam("componentTemplateId") UUID componentTemplateId,
                                                   @PathParam("version") Integer version,
                                                   @PathParam("inactive") Boolean inactive) 
    throws Exception {
        return getComponentProcessJSON(componentTemplateId, version, inactive, true);
    }

    /**
     * inactive = true returns every process of the template, and false returns only active ones.
     * full selects ALL output instead of BASIC plus LINKED. The Boolean is unboxed in the if, so a
     * null value throws NullPointerException.
     */
    private JSONArray getComponentProcessJSON(UUID componentTemplateId,
                                              Integer version, Boolean inactive, 
                                              boolean full) 
        throws Exception {
        ComponentTemplate componentTemplate  = ComponentTemplateFactory.getInstance()
            .getComponentTemplateForId(componentTemplateId, version);
        
        List<ComponentProcess> componentProcessList;
        if (inactive) {
            componentProcessList = componentTemplate.getComponentProcessList();
        }
        else {
            componentProcessList = componentTemplate.getActiveComponentProcessList();
        }
        
        JSONArray result = null;
        if (full) {
            result = ComponentProcessResource.getInstance().toJSON(componentProcessList, 
                JSONOutputType.ALL);
        }
        else {
            result = ComponentProcessResource.getInstance().toJSON(componentProcessList, 
                JSONOutputType.BASIC, JSONOutputType.LINKED);
        }
        return result;
    }
    
    /**
     * Lists the active components built from this template version, using basic, security and
     * linked output.
     */
    @Deprecated
    @GET
    @Path("/{componentTemplateId}/{version}/components")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActiveComponentTemplateComponents(@PathParam("componentTemplateId") UUID componentTemplateId, 
                                                          @PathParam("version") Integer version) 
    throws Exception {
        ComponentTemplate componentTemplate = ComponentTemplateFactory.getInstance().getComponentTemplateForId(componentTemplateId, version);

        List<Component> components = DeployConfigFactory.getInstance().getActiveComponentsForTemplate(componentTemplate);
        return ComponentResource.getInstance().toJSON(components, 
                JSONOutputType.BASIC, JSONOutputType.SECURITY, JSONOutputType.LINKED);
    }
    
    /**
     * Same as the active listing, but also includes inactive components.
     */
    @Deprecated
    @GET
    @Path("/{componentTemplateId}/{version}/components/all")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentTemplateComponents(@PathParam("componentTemplateId") UUID componentTemplateId,
                                                          @PathParam("version") Integer version) 
    throws Exception {
        ComponentTemplate componentTemplate  = ComponentTemplateFactory.getInstance().getComponentTemplateForId(componentTemplateId, version);

        List<Component> components = 
            DeployConfigFactory.getInstance().getAllComponentsForTemplate(componentTemplate);
        return ComponentResource.getInstance().toJSON(components, 
                JSONOutputType.BASIC, JSONOutputType.SECURITY, JSONOutputType.LINKED);
    }
    
    /**
     * Numbers commits 1, 2, 3 and so on in the order getCommits returns them. With three commits,
     * the entries carry versions 1, 2 and 3, and unlike the versions endpoint nothing is reversed.
     */
    @GET
    @Path("/{componentTemplateId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentTemplateChangelog(@PathParam("componentTemplateId") UUID componentTemplateId) 
    throws Exception {
        ComponentTemplate componentTemplate = ComponentTemplateFactory.getInstance().getComponentTemplateForId(componentTemplateId);
        
        JSONArray result = new JSONArray();
        List<Commit> commits = ComponentTemplateFactory.getInstance().getCommits(componentTemplate);
        
        long counter = 0;
        for (Commit commit: commits) {
            counter++;
            
            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
            historyEntry.put("version", counter);
            result.put(historyEntry);
        }
        
        return result;
    }
    
    /**
     * Applies an export file to an existing template with the same name. Unlike import, it does
     * not run the decryption check. The body is returned as HTML text, with the JSON escaped
     * inside a textarea element.
     */
    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String upgradeComponentTemplate(@FormDataParam("file") String input,
                                     @FormDataParam("file") FormDataContentDisposition fileDetail,
                                     @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType)
        throws Exception {
        JSONObject result = new JSONObject();
        try {
            // A body that is not JSON throws JSONException here and is reported through
            // handleImportError.
            JSONObject submittedJson = new JSONObject(input);
            ComponentTemplate comptemp = importTemplateFromJSON(submittedJson, true, processUpgradeType);
                
            result = toJSON(comptemp, JSONOutputType.BASIC);
            result.put("status", "ok");
        }
        catch(Exception e) {
            // handleImportError always throws, so the return below runs only on success.
            handleImportError(result, e);
        }
        return "<textarea>" + encodeForTextarea(result.toString()) + "</textarea>";
    }

    /**
     * '&' must be replaced first; otherwise the '&' inside "&lt;" and "&gt;" would be escaped
     * again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String encodeForTextarea(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * Chooses the error text in this order: a null message gives a translated generic text built
     * from e.toString(); otherwise a TranslatableException gives its translated message; otherwise
     * the raw message is used. Because the null check runs first, a TranslatableException with no
     * message also gets the generic text. The method never returns normally, because it ends by
     * throwing TextareaWrappedException carrying the failed-status JSON.
     */
    private void handleImportError(JSONObject result, Exception e) throws Exception {
        result.put("status", "failed");
        if (e.getMessage() == null) {
            result.put("error", TranslateUtil.getInstance().getValue(
                    "An Exception occurred: %s",
                    e.toString()));
        }
        else if (e instanceof TranslatableException) {
            result.put("error", ((TranslatableException)e).getTranslatedMessage());
        }
        else {
            result.put("error", e.getMessage());
        }
        
        log.error(e.getMessage(), e);
        throw new TextareaWrappedException(result.toString(), e);
    }
    
    /**
     * With isUpgrade false, the name must be unused, and a new template is created with its own
     * security resource. With isUpgrade true, a template with that name must already exist and is
     * modified in place. The order matters: generic processes are imported before component
     * processes, and all component processes exist before any is updated from its JSON.
     */
    public ComponentTemplate importTemplateFromJSON(JSONObject submittedJson, boolean isUpgrade, ProcessUpgradeType processUpgradeType)
        throws Exception, JSONException {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");
        // check names and duplicate as needed
        ComponentTemplate componentTemplate = 
            ComponentTemplateFactory.getInstance().getComponentTemplateForName(name);
        // These name checks run before anything is created, so a rejected name leaves no new
        // template behind.
        if (componentTemplate != null && !isUpgrade) {
            throw new TranslatableException("Component Template with name %s already exists!", name);
        }
        else if(componentTemplate == null && isUpgrade){
            throw new TranslatableException("Component Template with name %s does not exist!", name);
        }
       
        String sourceConfigPluginName = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPluginName");
        if(!isUpgrade){
            SecurityResource resource = FactoryLookup.getComponentTemplateFactory().createResourceForSecured(ComponentTemplate.class, name);
            componentTemplate = ComponentTemplateFactory.getInstance().createComponentTemplate(name, resource);
        }
        
        SourceConfigPlugin sourceConfigPlugin = 
            SourceConfigPluginFactory.getInstance().getLatestPluginForName(sourceConfigPluginName);
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();
        JSONArray sourceConfigPropertiesJson = 
            JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "sourceConfigProperties");
        // Expects an array of {name, value} objects. If a name repeats, the later value replaces
        // the earlier one in the HashMap.
        if (sourceConfigPropertiesJson != null) {
            for (int i = 0; i < sourceConfigPropertiesJson.length(); i++) {
                JSONObject propObj = sourceConfigPropertiesJson.getJSONObject(i);
                sourceConfigProperties.put(JSONUtilities.getStringFromJsonObject(propObj, "name"),
                    JSONUtilities.getStringFromJsonObject(propObj, "value"));
            }
        }
        
        componentTemplate.setDescription(description);
        if (componentTypeName == null) {
            componentTypeName = ComponentType.STANDARD.toString();
        }
        // The type name must match an enum constant exactly, otherwise valueOf throws
        // IllegalArgumentException. A missing name falls back to STANDARD.
        componentTemplate.setComponentType(ComponentType.valueOf(componentTypeName));
        componentTemplate.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);

        // environment properties
        PropSheetDef group = componentTemplate.getEnvPropSheetDef();
        JSONArray envPropDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "envPropDefs");
        // Environment and component definitions are passed on even when the array is absent, but
        // resource definitions below are imported only when present.
        importPropertyDefs(group, envPropDefJson, isUpgrade);
        
        //component resource properties
        PropSheetDef resSheetDef = componentTemplate.getResourcePropSheetDef();
        JSONArray resPropDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resPropDefs");
        if (resPropDefJson != null) {
            importPropertyDefs(resSheetDef, resPropDefJson, isUpgrade);
        }
        
        // prop defs
        PropSheetDef sheetDef = componentTemplate.getPropSheetDef();
        JSONArray propDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        importPropertyDefs(sheetDef, propDefJson, isUpgrade);
        
        // prop sheet
        PropSheet propSheet = componentTemplate.getPropSheet();
        JSONArray propJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        importProperties(propSheet, propJson, isUpgrade);

        // create generic processes (if necessary) descending from the component processes
        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i=0; i<genericProcArray.length(); i++) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                // Each generic process is imported according to processUpgradeType. The whole
                // submitted JSON is passed along with the single process object.
                ProcessResource.getInstance().importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }

        // processes
        JSONArray procsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "processes");
        
        // First pass: look up or create every named process, so all of the template's processes
        // exist before any is configured.
        Map<ComponentProcess, JSONObject> procMap = new HashMap<ComponentProcess, JSONObject>();
        for (int i = 0; procsJson != null && i < procsJson.length(); i++) {
            JSONObject procJsonObj = procsJson.getJSONObject(i);
            ComponentProcess thisProc = getOrCreateProcess(procJsonObj, componentTemplate, isUpgrade);
            procMap.put(thisProc, procJsonObj);
        }
        // now that all the processes are created, intialize them as necessary
        for (Entry<ComponentProcess, JSONObject> ent : procMap.entrySet()) {
            updateProcessFromJson(ent.getValue(), ent.getKey(), isUpgrade);
        }

        // team mappings
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if (teams != null) {
            saveTeamMappings(componentTemplate, teams);
        }
        
        return componentTemplate;
    }

    /**
     * Delegates to PropSheetResource, passing isUpgrade through.
     */
    private void importProperties(PropSheet propSheet, JSONArray propJson, boolean isUpgrade) throws Exception {
        PropSheetResource.getInstance().importProperties(propSheet, propJson, isUpgrade);
    }

    /**
     * Creates a new template from an export file. ImportExportHelper.assertAllValuesCanBeDecrypted
     * runs before importTemplateFromJSON, so a file with values that cannot be decrypted fails
     * before any template is created.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importComponentTemplate(@FormDataParam("file") String input,
                                     @FormDataParam("file") FormDataContentDisposition fileDetail,
                                     @QueryParam("processUpgradeType") ProcessUpgradeType processUpgradeType)
        throws Exception {
        JSONObject result = new JSONObject();
        try {
            JSONObject submittedJson = new JSONObject(input);
            ImportExportHelper.assertAllValuesCanBeDecrypted(submittedJson);
            
            ComponentTemplate comptemp = importTemplateFromJSON(submittedJson, false, processUpgradeType);
            result = toJSON(comptemp, JSONOutputType.BASIC);
            result.put("status", "ok");
        }
        catch(Exception e) {
            handleImportError(result, e);
        }
        return "<textarea>" + encodeForTextarea(result.toString()) + "</textarea>";
    }

    /**
     * Matches a process by name within this template and creates an empty one only when none
     * exists. On upgrade, processes with the same name are therefore reused instead of duplicated.
     */
    private ComponentProcess getOrCreateProcess(JSONObject submittedJson,
                                                ComponentTemplate template, boolean isUpgrade) 
        throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        ComponentProcess componentProcess = ComponentProcessFactory.getInstance().getComponentProcessForName(template, name);
        
        if (componentProcess == null) {
            componentProcess = ComponentProcessFactory.getInstance().createComponentProcess(template, name);
        }
        
        return componentProcess;
    }
    
    /**
     * Delegates to ComponentProcessResource, passing isUpgrade through.
     */
    private void updateProcessFromJson(JSONObject submittedJson, 
                                       ComponentProcess componentProcess, boolean isUpgrade) 
        throws JSONException, Exception {
        ComponentProcessResource.getInstance().updateProcessFromJson(submittedJson, componentProcess, isUpgrade);
    }

    /**
     * Delegates to PropDefResource, passing isUpgrade through.
     */
    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade) 
        throws JSONException {
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }
    
    /**
     * Creates a template when existingId is absent, and otherwise edits the template with that id.
     * Description, type, source config plugin and ignoreQualifiers are then set in both cases. The
     * response carries basic and extended JSON.
     */
    @PUT
    public JSONObject saveComponentTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String componentTypeName = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "componentType");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        String ignoreQualifiersString = JSONUtilities.getStringFromJsonObject(
            submittedJson, "ignoreQualifiers");
        // A missing or empty ignoreQualifiers value means 0. Non-numeric text throws
        // NumberFormatException from Integer.valueOf.
        int ignoreQualifiers = 0;
        if (!StringUtil.isEmpty(ignoreQualifiersString)) {
            ignoreQualifiers = Integer.valueOf(ignoreQualifiersString);
        }
        
        UUID sourceConfigPluginId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "sourceConfigPlugin");
        SourceConfigPlugin sourceConfigPlugin = null;
        SourceConfigPluginFactory scPluginFactory = SourceConfigPluginFactory.getInstance();
        // The plugin is resolved by id first. When there is no id, or the id finds no plugin, it
        // falls back to sourceConfigPluginName.
        if (sourceConfigPluginId != null) {
            sourceConfigPlugin = scPluginFactory.getLatestPluginForId(sourceConfigPluginId);
        }
        if (sourceConfigPlugin == null) {
            String sourceConfigPluginName = 
                JSONUtilities.getStringFromJsonObject(submittedJson, "sourceConfigPluginName");
            if (sourceConfigPluginName != null) {
                sourceConfigPlugin = scPluginFactory.getLatestPluginForName(sourceConfigPluginName);
            }
        }
        
        Map<String, String> sourceConfigProperties = new HashMap<String, String>();
        // Submitted property keys are the plugin's sheet definition name, a slash, and the
        // property name. Values are stored under the bare property name. For sheet "SC" and
        // property "url", the key "SC/url" is saved as "url". Definitions with no submitted value
        // are left out of the map.
        if (sourceConfigPlugin != null) {
            PropSheetDef sourceConfigPropSheetDef = sourceConfigPlugin.getComponentPropSheetDef();
            JSONObject submittedProperties = 
                JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
            for (PropDef propDef : sourceConfigPropSheetDef.getPropDefList()) {
                String propName = sourceConfigPropSheetDef.getName() + "/" + propDef.getName();
                if (submittedProperties != null && submittedProperties.has(propName)) {
                    String propValue = submittedProperties.getString(propName);
                    sourceConfigProperties.put(propDef.getName(), propValue);
                }
            }
        }
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ComponentTemplate componentTemplate = null;
        if (existingId == null) {
            // Team mappings are attached to the new security resource before the template is
            // created with it.
            SecurityResource resource = FactoryLookup.getComponentTemplateFactory().createResourceForSecured(ComponentTemplate.class, name);
            createTeamMappings(resource, teamMappings);
            componentTemplate = ComponentTemplateFactory.getInstance().createComponentTemplate(name, resource);
        }
        else {
            componentTemplate = ComponentTemplateFactory.getInstance().getComponentTemplateForId(existingId);
            
            // The current and submitted name, description and plugin are each checked under the
            // "Edit Basic Settings" label before setName and the setters below run.
            componentTemplate.assertFieldChange(componentTemplate.getName(), name,
                "Edit Basic Settings");
            componentTemplate.assertFieldChange(componentTemplate.getDescription(), description,
                "Edit Basic Settings");
            componentTemplate.assertFieldChange(componentTemplate.getSourceConfigPlugin(), 
                sourceConfigPlugin, "Edit Basic Settings");
            
            componentTemplate.setName(name);
            
            // For an existing template, mappings are saved on the template itself rather than on a
            // new security resource.
            saveTeamMappings(componentTemplate, teamMappings);
        }
        componentTemplate.setDescription(description);
        // Same STANDARD fallback and exact enum-name rule as in import.
        if (componentTypeName == null) {
            componentTypeName = ComponentType.STANDARD.toString();
        }
        componentTemplate.setComponentType(ComponentType.valueOf(componentTypeName));
        componentTemplate.setSourceConfigPlugin(sourceConfigPlugin, sourceConfigProperties);
        componentTemplate.setIgnoreQualifiers(ignoreQualifiers);
        
        return toJSON(componentTemplate, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Creates a copy of the given component process inside the target template, although the
     * endpoint is a GET. It returns the new process's JSON.
     */
    @GET
    @Path("/{componentTemplateId}/pasteProcess/{copyComponentProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject pasteComponentProcess(@PathParam("componentTemplateId") UUID componentTemplateId,@PathParam("copyComponentProcessId") UUID copyComponentProcessId) 
        throws Exception {
        
        ComponentTemplate componentTemplate = 
            ComponentTemplateFactory.getInstance().getComponentTemplateForId(componentTemplateId);
        ComponentProcess copyComponentProcess =
            ComponentProcessFactory.getInstance().getComponentProcessForId(copyComponentProcessId);
        
        ComponentProcess newProcess = 
            ComponentProcessFactory.getInstance().createComponentProcess(componentTemplate, copyComponentProcess);
        return ComponentProcessResource.getInstance().toJSON(newProcess);
    }
    
    /**
     * Loads the template by id and deletes it; no version is involved.
     */
    @DELETE
    @Path("{componentTemplateId}")
    public void deleteComponentTemplate(@PathParam("componentTemplateId") UUID componentTemplateId) {
        ComponentTemplate componentTemplate = 
            ComponentTemplateFactory.getInstance().getComponentTemplateForId(componentTemplateId);
        componentTemplate.delete();
    }

    /**
     * Loads the template by id without a version, for the inherited security checks.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return ComponentTemplateFactory.getInstance().getComponentTemplateForId(id);
    }
}
