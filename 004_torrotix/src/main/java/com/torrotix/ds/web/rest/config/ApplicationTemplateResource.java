/*
 * Serves REST endpoints that list, read, create, update and delete application templates. They
 * also expose a template's versions, changelog, processes, tag requirements, linked applications
 * and environment templates. Most handlers resolve a template from the path, through
 * ApplicationTemplateParam or getTemplateForParamAndVersion, and hand the work to
 * ApplicationTemplateFactory or another factory. Responses go through the inherited toJSON, given
 * a set of JSONOutputType values, while the getBasicJSON, getLinkedJSON, getExtendedJSON and
 * getExportJSON overrides here supply each section. Tag requirements are written by
 * getTagRequirementJson and wholly replaced by addTagRequirements, which both the save endpoint
 * and the tagRequirements PUT share.
 */
package com.torrotix.ds.web.rest.config;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.TagRequirement;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.web.param.deploy.ApplicationTemplateParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.security.SecurityResource;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * RESTful interface for Application Templates
 */
@Path("/deploy/applicationTemplate")
public class ApplicationTemplateResource extends SecuredResource<ApplicationTemplate> {

    /**
     * Used only by save, for debug messages about whether a template is being created or updated.
     */
    private static final Logger log = Logger.getLogger(ApplicationTemplateResource.class);

    @Context
    UriInfo uriInfo;

    public static ApplicationTemplateResource getInstance() {
        return new ApplicationTemplateResource();
    }

    /**
     * Turns an id into the matching template through the factory, returned as the UDSecured type
     * that the base class works with.
     */
    protected UDSecured getSecuredById(UUID id) {
        return ApplicationTemplateFactory.getInstance()
            .getApplicationTemplateById(id);
    }


    @Override
    protected JSONObject getBasicJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject json = new JSONObject();
        // The identity fields come from the template, while the version and deletion fields below
        // come from its persistence data.
        json.put("id", applicationTemplate.getId());
        json.put("securityResourceId", applicationTemplate.getSecurityResourceId());
        json.put("name", applicationTemplate.getName());
        json.put("description", applicationTemplate.getDescription());
        json.put("created", applicationTemplate.getCreatedTime());
        // versionCount is the number of stored versions, and version is this object's relative
        // version among them.
        json.put("versionCount", applicationTemplate.getPersistenceData().getVersionCount());
        json.put("version", applicationTemplate.getPersistenceData().getRelativeVersion());
        json.put("path", applicationTemplate.getPersistenceData().getPath());
        json.put("deleted", applicationTemplate.getPersistenceData().isDeleted());
        json.put("enforceCompleteSnapshots", applicationTemplate.isEnforceCompleteSnapshots());

        // Serialized with the same helper as the tagRequirements GET endpoint, so both return an
        // array of the same shape.
        Set<TagRequirement> tagRequirements = applicationTemplate.getTagRequirements();
        json.put("tagRequirements", getTagRequirementJson(tagRequirements));

        return json;
    }

    @Override
    protected JSONObject getLinkedJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject json = new JSONObject();

        PropSheetDef propSheetDef = applicationTemplate.getPropSheetDef();
        // The property sheet definition is embedded at BASIC level only.
        json.put("PropSheetDef", new PropSheetDefResource().toJSON(propSheetDef, JSONOutputType.BASIC));

        NotificationScheme notificationScheme = applicationTemplate.getNotificationScheme();
        // A template without a notification scheme gets no notificationSchemeId key at all, rather
        // than a null value.
        if (notificationScheme != null) {
            json.put("notificationSchemeId", notificationScheme.getId());
        }

        // The commit reference stored in the persistence data is resolved into a Commit object so
        // CommitResource can render it.
        Commit commit = ComponentTemplateFactory.getInstance()
                .getCommit(applicationTemplate.getPersistenceData().getCommit());

        json.put("commit", CommitResource.getInstance().toJSON(commit));

        List<EnvironmentTemplate> envTemplates = applicationTemplate.getEnvironmentTemplateList();
        // Environment templates are listed at BASIC level; the environmentTemplates endpoint below
        // offers richer output.
        json.put("environmentTemplates",
                new EnvironmentTemplateResource().toJSON(envTemplates, JSONOutputType.BASIC));

        return json;
    }

    @Override
    protected JSONObject getExtendedJSON(ApplicationTemplate applicationTemplate) throws Exception {
        JSONObject json = new JSONObject();

        //PropDefs
        PropSheetDef templatePropSheetDef = applicationTemplate.getPropSheetDef();
        // The propDefs key appears only when the template has a property sheet definition.
        if (templatePropSheetDef != null) {
            json.put("propDefs", PropDefResource.getInstance().toJSON(templatePropSheetDef.getPropDefList()));
        }

        // A boolean from the factory saying whether any application process exists for this
        // template.
        json.put("hasProcess", ApplicationTemplateFactory.getInstance()
                .templateHasProcesses(applicationTemplate));

        json.put("extendedSecurity", getExtendedSecurityJSON(applicationTemplate));

        return json;
    }

    @Override
    protected JSONObject getExportJSON(ApplicationTemplate t) throws Exception {
        // Always throws, so no export section is ever produced for an application template.
        throw new UnsupportedOperationException("Export not supported for Application Templates.");
    }

    /**
     * Returns a list of application templates the user can view.
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplates() throws Exception {
        // Only the latest version of each template is listed, each with its basic fields plus
        // security data.
        List<ApplicationTemplate> appTemplates = ApplicationTemplateFactory.getInstance()
            .getLatestApplicationTemplates();

        return toJSON(appTemplates, JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }

    /**
     * Returns the latest version of the application template with the specified
     * id if the user has view permissions for it.
     */
    @GET
    @Path("/{templateParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationTemplate(
            @PathParam("templateParam") ApplicationTemplateParam templateParam)
            throws Exception {
        // The parameter class has already turned the path segment into a template, which is
        // rendered with every output section.
        ApplicationTemplate appTemplate = templateParam.getValue();

        return toJSON(appTemplate, JSONOutputType.ALL);
    }

    /**
     * Returns the application template with the specified id or name and version.
     */
    @GET
    @Path("/{templateParam}/{templateVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationTemplate(@PathParam("templateParam") String templateParam,
        @PathParam("templateVersion") int version)
        throws Exception {

        // The segment may be either a UUID or a name; the helper picks the lookup, and the version
        // picks the exact revision.
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);

        return toJSON(appTemplate, JSONOutputType.ALL);
    }

    /**
     * Creates a new Application Template, or updates the existing one given by
     * "existingId", with the values provided in the request body.
     * @throws Exception
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject save(String input) throws Exception {
        // The body is a single JSON object; name and description are read as plain strings.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        UUID notificationSchemeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "notificationSchemeId");
        NotificationScheme notificationScheme = null;
        if (notificationSchemeId != null) {
            NotificationFactory factory = NotificationFactory.getInstance();
            notificationScheme = factory.getNotificationSchemeForId(notificationSchemeId);
        }
        // teamMappings is used twice: it is attached to a new security resource when creating, and
        // it is saved through saveTeamMappings on both paths.
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        JSONArray requirementsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "tagRequirements");

        // Boolean.TRUE.equals turns a missing, null or false value into false, so omitting
        // enforceCompleteSnapshots turns enforcement off on an update.
        Boolean enforceCompleteSnapshots = Boolean.TRUE.equals(JSONUtilities
                .getBooleanFromJsonObject(submittedJson, "enforceCompleteSnapshots"));

        // The presence of existingId alone decides between creating a new template and updating
        // the stored one.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ApplicationTemplate appTemplate;
        if (existingId == null) {
            log.debug("No existing Id provided, creating new application template.");
            // A new template needs its security resource first: the resource is created under the
            // template's name and given its team mappings before the factory creates the template
            // with it.
            SecurityResource resource = FactoryLookup.getApplicationTemplateFactory()
                    .createResourceForSecured(ApplicationTemplate.class, name);
            createTeamMappings(resource, teamMappings);

            appTemplate = ApplicationTemplateFactory.getInstance().create(name, resource);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Existing Id: %s provided, updating application template",
                        existingId));
            }
            appTemplate = ApplicationTemplateFactory.getInstance()
                    .getApplicationTemplateById(existingId);
            // On update only the name is changed here; the existing security resource is kept as
            // it is.
            appTemplate.setName(name);
        }
        // These setters run for both new and existing templates, so the body is treated as the
        // full state of these fields.
        appTemplate.setDescription(description);
        appTemplate.setNotificationScheme(notificationScheme);
        appTemplate.setEnforceCompleteSnapshots(enforceCompleteSnapshots);
        // Replaces every tag requirement; a body without tagRequirements leaves the template with
        // none.
        addTagRequirements(requirementsJson, appTemplate);

        saveTeamMappings(appTemplate, teamMappings);

        // Only the BASIC section is returned to the caller, not linked or extended data.
        return toJSON(appTemplate, JSONOutputType.BASIC);
    }

    @DELETE
    @Path("/{templateId}")
    public void delete(@PathParam("templateId") UUID templateId) {
        // The template is found by raw UUID; this endpoint does not accept a name.
        ApplicationTemplate appTemplate = ApplicationTemplateFactory.getInstance()
            .getApplicationTemplateById(templateId);

        // The method returns void, so JAX-RS answers a successful delete with 204 No Content.
        ApplicationTemplateFactory.getInstance().delete(appTemplate);
    }

    @GET
    @Path("/{templateId}/applications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationsForApplicationTemplate(
            @PathParam("templateId") ApplicationTemplateParam templateParam)
            throws Exception {
        ApplicationTemplate appTemplate = templateParam.getValue();

        // Lists the applications that reference this template, each rendered at BASIC level.
        List<Application> applications = DeployConfigFactory.getInstance()
            .getApplicationsUsingApplicationTemplate(appTemplate);

        return new ApplicationResource().toJSON(applications, JSONOutputType.BASIC);
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/processes")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateProcesses(
            @PathParam("templateParam") ApplicationTemplateParam templateParam,
            @PathParam("templateVersion") int version)
            throws Exception {
        // The path parameter is used only for its id, and the requested version is then loaded by
        // id and version, so the processes listed belong to that exact revision.
        ApplicationTemplate appTemplate = ApplicationTemplateFactory
                .getInstance().getApplicationTemplateByIdAndVersion(
                        templateParam.getValue().getId(), version);

        List<ApplicationProcess> processes = appTemplate.getApplicationProcessList();

        return new ApplicationProcessResource().toJSON(processes, JSONOutputType.BASIC);
    }

    @GET
    @Path("/{templateParam}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateChangeLog(
            @PathParam("templateParam") ApplicationTemplateParam appTemplateParam)
            throws Exception {

        // Builds one entry per commit, each marked with a sequential version number.
        JSONArray result = new JSONArray();
        ApplicationTemplate appTemplate = appTemplateParam.getValue();
        List<Commit> commits = ApplicationTemplateFactory.getInstance().getCommits(appTemplate);

        // The counter numbers the commits in the order getCommits returns them; three commits, for
        // example, get versions 1, 2 and 3. These numbers are positions in that list, not values
        // read from the persistence data.
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
            historyEntry.put("version", counter);
            result.put(historyEntry);
        }

        return result;
    }

    @GET
    @Path("/{templateId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateVersions(
            @PathParam("templateId") UUID appTemplateId)
            throws Exception {

        // Returns every stored version for the id, each with its basic and linked sections.
        List<ApplicationTemplate> appTemplates = ApplicationTemplateFactory.getInstance()
            .getAllTemplateVersionsForId(appTemplateId);

        return toJSON(appTemplates, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    @GET
    @Path("/{templateParam}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(
            @PathParam("templateParam") ApplicationTemplateParam appTempParam)
            throws Exception {

        ApplicationTemplate appTemplate = appTempParam.getValue();
        // The output is requested in the EXPORT form, and the name of the result is then used to
        // build the download file name.
        JSONObject result = toJSON(appTemplate, JSONOutputType.EXPORT);

        String stringResult = result.toString();

        ResponseBuilder builder = Response.ok(stringResult)
            .header("Pragma","public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition","attachment; filename=\""
                + URLEncoder.encode(result.getString("name"), "UTF-8")
                + ".json\"; "
                + "filename*=UTF-8''"
                + URLEncoder.encode(result.getString("name") + ".json", "UTF-8"));

        return builder.build();
    }

    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importApplicationTemplate(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail)
            throws Exception {

        // Import is not available; every call ends in this exception.
        throw new UnsupportedOperationException("To Be implemented later");
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/tagRequirements")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationTemplateTagRequirements(
            @PathParam("templateParam") String templateParam,
            @PathParam("templateVersion") int version)
            throws Exception {

        // Uses the same id-or-name and version lookup as the versioned GET, but returns only the
        // tag requirements array.
        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);

        Set<TagRequirement> tagRequirements = appTemplate.getTagRequirements();

        return getTagRequirementJson(tagRequirements);
    }

    @GET
    @Path("/{templateParam}/{templateVersion}/environmentTemplates")
    public JSONArray getEnvironmentTemplatesForApplicationTemplate(
            @PathParam("templateParam") String templateParam,
            @PathParam("templateVersion") int version,
            @QueryParam("extended") boolean useExtendedJSON,
            @QueryParam("linked") boolean useLinkedJSON)
            throws Exception{

        ApplicationTemplate appTemplate = getTemplateForParamAndVersion(templateParam, version);
        List<EnvironmentTemplate> envTemplates = appTemplate.getEnvironmentTemplateList();
        // BASIC and SECURITY are always included. A missing boolean query parameter defaults to
        // false, so a request with only ?linked=true gets BASIC, SECURITY and LINKED.
        List<JSONOutputType> outputTypes = new ArrayList<JSONOutputType>();
        outputTypes.add(JSONOutputType.BASIC);
        outputTypes.add(JSONOutputType.SECURITY);
        if (useExtendedJSON) {
            outputTypes.add(JSONOutputType.EXTENDED);
        }
        if (useLinkedJSON) {
            outputTypes.add(JSONOutputType.LINKED);
        }

        // The zero-length array passed to toArray only fixes the element type; the list then fills
        // an array of the right size.
        return new EnvironmentTemplateResource().toJSON(envTemplates,
                outputTypes.toArray(new JSONOutputType[0]));
    }

    @PUT
    @Path("/{templateParam}/tagRequirements")
    public Response addTagRequirements(@PathParam("templateParam") ApplicationTemplateParam appTempParam, String input)
            throws JSONException {

        ApplicationTemplate appTemplate = appTempParam.getValue();
        // The body here is a bare JSON array of requirements, not an object.
        JSONArray requirementsJson = new JSONArray(input);
        // Replaces the whole set instead of adding to it, even though the method is named
        // addTagRequirements, and then answers 200 with an empty body.
        addTagRequirements(requirementsJson, appTemplate);

        return Response.ok().build();
    }


    @GET
    @Path("/{applicationTemplateId}/pasteProcess/{copyApplicationProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pasteApplicationProcess(
            @PathParam("applicationTemplateId") ApplicationTemplateParam applicationTemplateParam,
            @PathParam("copyApplicationProcessId") UUID processId)
            throws Exception {

        ApplicationTemplate appTemplate = applicationTemplateParam.getValue();
        // The process to copy is looked up by its own id, independently of the template in the
        // path.
        ApplicationProcess process =
                ApplicationProcessFactory.getInstance().getApplicationProcessForId(processId);

        // The factory creates a copy of that process under this template; the response carries no
        // body.
        ApplicationProcessFactory.getInstance().createDuplicateProcess(appTemplate, process);

        return Response.ok().build();
    }

    @PUT
    @Path("/{appTemplateParam}/environmentConditions")
    public void saveEnvironmentConditions(
            @PathParam("appTemplateParam") ApplicationTemplateParam appTemplateParam,
            String input)
            throws Exception {

        ApplicationTemplate appTemplate = appTemplateParam.getValue();
        JSONArray submittedJson = new JSONArray(input);

        // Only environment templates that belong to this application template can be updated by
        // this request.
        List<EnvironmentTemplate> envTemplates = appTemplate.getEnvironmentTemplateList();

        // Indexing by id lets each submitted entry find its environment template with a single map
        // lookup.
        Map<UUID, EnvironmentTemplate> envTemplateMap = new HashMap<UUID, EnvironmentTemplate>();
        for (EnvironmentTemplate envTemplate : envTemplates) {
            envTemplateMap.put(envTemplate.getId(), envTemplate);
        }

        for (int i = 0; i < submittedJson.length(); i++) {
            // Each entry is expected to hold an environmentId and a conditions array.
            JSONObject environmentData = submittedJson.getJSONObject(i);
            UUID envTemplateId = JSONUtilities.getUUIDFromJsonObject(environmentData, "environmentId");
            JSONArray conditions = JSONUtilities.getJsonArrayFromJsonObject(environmentData, "conditions");

            // An environmentId that is not among this template's environment templates gives null
            // here, and that null is what is passed on to saveEnvironmentConditions.
            EnvironmentTemplate envTemplate = envTemplateMap.get(envTemplateId);
            EnvironmentTemplateResource.getInstance()
                    .saveEnvironmentConditions(envTemplate, conditions);
        }
    }

    private ApplicationTemplate getTemplateForParamAndVersion(String templateParam, int version) {

        ApplicationTemplate appTemplate = null;
        // A segment that converts to a UUID is looked up by id; when the conversion yields null,
        // the raw string is treated as a name. A UUID string therefore selects by id, while a
        // value such as web-app selects by name.
        UUID id = JSONUtilities.attemptUUIDConversion(templateParam);

        if (id != null) {
            appTemplate = ApplicationTemplateFactory.getInstance()
                .getApplicationTemplateByIdAndVersion(id, version);
        }
        else {
            appTemplate = ApplicationTemplateFactory.getInstance()
                .getApplicationTemplateByNameAndVersion(templateParam, version);
        }
        // Whatever the factory returned, null included, goes straight back to the caller.
        return appTemplate;
    }


    private JSONArray getTagRequirementJson(Set<TagRequirement> tagRequirements)
            throws Exception {
        JSONArray result = new JSONArray();

        // Each requirement becomes an object holding its tag at BASIC level, the required number
        // and the type. The array follows the iteration order of the set.
        for (TagRequirement tagRequirement : tagRequirements) {
            JSONObject requirementJson = new JSONObject();

            requirementJson.put("tag", new TagResource().toJSON(tagRequirement.getTag(), JSONOutputType.BASIC));
            requirementJson.put("number", tagRequirement.getNumber());
            requirementJson.put("type", tagRequirement.getType());

            result.put(requirementJson);
        }

        return result;
    }

    private void addTagRequirements(JSONArray requirementsJson,
            ApplicationTemplate appTemplate)
            throws JSONException {
        // The existing requirements are cleared before reading any input, so the final set is
        // exactly what was submitted; a null array leaves the template with no requirements.
        appTemplate.clearTagRequirements();

        if (requirementsJson != null) {
            for (int i = 0; i < requirementsJson.length(); i++) {
                JSONObject requirement = requirementsJson.getJSONObject(i);
                // Each entry gives the tag by name, along with a count and a type name.
                String tagName = JSONUtilities.getStringFromJsonObject(requirement, "name");
                int number = JSONUtilities.getIntegerFromJsonObject(requirement, "number");
                String typeString = JSONUtilities.getStringFromJsonObject(requirement, "type");

                // The tag is looked up by name among tags that apply to Component, not among
                // application tags.
                Tag tag = TagFactory.getInstance().getTagForName(Component.class, tagName);
                // Enum.valueOf throws for a type name that matches no constant, and for a null
                // name, which stops the loop after the requirements added before it.
                TagRequirement.TagRequirementType type =
                        TagRequirement.TagRequirementType.valueOf(typeString);
                appTemplate.addTagRequirement(tag, number, type);
            }
        }
    }
}
