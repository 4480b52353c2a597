/*
 * Serves environment templates over JAX-RS under the deploy environmentTemplate path. Clients can
 * read the latest or a given version of a template, list its versions and changelog, download it
 * as a JSON attachment, create or update it from a JSON body, delete it, and replace its version
 * conditions. The protected overrides build the basic, linked, extended and export JSON pieces for
 * the SecuredResource base class. The endpoints ask the inherited toJSON for output types such as
 * BASIC, LINKED, ALL or EXPORT. Saving reads every field from the request, then either creates a
 * template with a new security resource or loads the existing one, and applies the same setters in
 * both cases.
 */
package com.torrotix.ds.web.rest.config;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateVersionCondition;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.param.deploy.EnvironmentTemplateParam;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.security.SecurityResource;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Typed on EnvironmentTemplate so the inherited secured-resource machinery works on environment
 * templates; getSecuredById is the hook the base class is given for resolving one by id.
 */
@Path("/deploy/environmentTemplate")
/**
 * REST interface for an environment template.
 * 
 */
public class EnvironmentTemplateResource extends SecuredResource<EnvironmentTemplate> {

	/**
	 * Used only by save, to record whether a request takes the create path or the update path.
	 */
	private static final Logger log = Logger.getLogger(EnvironmentTemplateResource.class);
	
    @Context
    UriInfo uriInfo;

    /**
     * get an instance of EnvironmentTemplateResource
     * 
     * @return an instance of EnvironmentTemplateResource
     */
    public static EnvironmentTemplateResource getInstance() {
        // Builds a new instance on every call rather than handing out a shared one, so callers get
        // no state carried over between uses.
        return new EnvironmentTemplateResource();
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Looks the template up through a freshly constructed factory, whereas the rest of the
        // class goes through EnvironmentTemplateFactory.getInstance().
        return new EnvironmentTemplateFactory().getEnvironmentTemplateById(id);
    }

    @Override
    protected JSONObject getBasicJSON(EnvironmentTemplate envTemplate) throws Exception {
        // Scalar template fields come first, then version metadata from the persistence data, then
        // the version conditions.
        JSONObject json = new JSONObject();
        
        json.put("id", envTemplate.getId());
        
        json.put("securityResourceId", envTemplate.getSecurityResourceId());
        json.put("applicationTemplateId", envTemplate.getApplicationTemplateId());
        json.put("name", envTemplate.getName());
        json.put("description", envTemplate.getDescription());
        json.put("created", envTemplate.getCreatedTime());
        json.put("color", envTemplate.getColor());
        json.put("requireApprovals", envTemplate.isRequireApprovals());
        json.put("lockSnapshots", envTemplate.isLockSnapshots());
        json.put("snapshotLockType", envTemplate.getSnapshotLockType());
        json.put("cleanupDaysToKeep", envTemplate.getCleanupDaysToKeep());
        json.put("cleanupCountToKeep", envTemplate.getCleanupCountToKeep());
        json.put("resourceTemplateId", envTemplate.getResourceTemplateId());
        json.put("exemptProcesses", envTemplate.getExemptProcessIds());
        json.put("environmentTypeId", envTemplate.getEnvironmentTypeId());

        // Version metadata comes from the persistence layer: the total version count, this
        // object's relative version, its path and its deleted flag.
        json.put("versionCount", envTemplate.getPersistenceData().getVersionCount());
        json.put("version", envTemplate.getPersistenceData().getRelativeVersion());
        json.put("path", envTemplate.getPersistenceData().getPath());
        json.put("deleted", envTemplate.getPersistenceData().isDeleted());

        // Conditions are written as an array of arrays, with one inner array per VersionCondition
        // holding a full status object for each status name. For example, names [["A"],["B","C"]]
        // become two inner arrays of one and two status objects. saveEnvironmentConditions takes
        // the same nesting but with plain names.
        JSONArray conditionArray = new JSONArray();
        for (VersionCondition condition : envTemplate.getVersionConditionList()) {
            JSONArray conditionStatusArray = new JSONArray();
            for (String statusName : condition.getStatusNames()) {
                Status status = StatusFactory.getInstance().getVersionStatus(statusName);
                // An empty output-type array is passed, so the status is serialized without
                // requesting any of the named output types.
                conditionStatusArray.put(StatusResource.getInstance().toJSON(status, new JSONOutputType[0]));
            }
            conditionArray.put(conditionStatusArray);
        }
        json.put("conditions", conditionArray);
        
        return json;
    }

    @Override
    protected JSONObject getLinkedJSON(EnvironmentTemplate environmentTemplate) throws Exception{
        JSONObject json = new JSONObject();
        
        // Holds related objects rendered at BASIC level. The resource template and application
        // template keys are left out when those references are null.
        PropSheetDef propSheetDef = environmentTemplate.getPropSheetDef();
        json.put("PropSheetDef", new PropSheetDefResource().toJSON(propSheetDef, JSONOutputType.BASIC));
        
        ResourceTemplate resourceTemplate = environmentTemplate.getResourceTemplate();
        if (resourceTemplate != null) {
	        json.put("resourceTemplate", new ResourceTemplateResource().toJSON(resourceTemplate, 
	                                         JSONOutputType.BASIC));
        }

        // The commit is resolved from the commit id stored in the persistence data, through
        // ComponentTemplateFactory.
        Commit commit = ComponentTemplateFactory.getInstance().getCommit(
            environmentTemplate.getPersistenceData().getCommit());
        json.put("commit", CommitResource.getInstance().toJSON(commit));
        
        ApplicationTemplate appTemplate = environmentTemplate.getApplicationTemplate();
        if (appTemplate != null) {
            json.put("applicationTemplate", new ApplicationTemplateResource().toJSON(appTemplate, 
                                                JSONOutputType.BASIC));
        }
        
        return json;
    }

    @Override
    protected JSONObject getExtendedJSON(EnvironmentTemplate environmentTemplate) throws Exception{
        JSONObject json = new JSONObject();
        
        // propDefs appears only when the template has a property sheet definition;
        // extendedSecurity is always added from the inherited getExtendedSecurityJSON.
        PropSheetDef templatePropSheetDef = environmentTemplate.getPropSheetDef();
        if (templatePropSheetDef != null) {
            json.put("propDefs", PropDefResource.getInstance().toJSON(
                                                                      templatePropSheetDef.getPropDefList()));
        }
        
        json.put("extendedSecurity", getExtendedSecurityJSON(environmentTemplate));
        
        return json;
    }
    
    @Override
    protected JSONObject getExportJSON(EnvironmentTemplate environmentTemplate) throws Exception {
        throw new UnsupportedOperationException("Export not supported for Environment Templates.");
    }

    /**
     * Get an environment template given the id of it.
     * 
     * @param templateParam
     *            the environment template id parameter
     * @return a JSONObject with environment template information
     * @throws Exception
     *             if an error occurs
     */
    @GET
    @Path("/{templateParam}")
    @Produces(MediaType.APPLICATION_JSON) 
    public JSONObject getEnvironmentTemplate(@PathParam("templateParam") EnvironmentTemplateParam templateParam) 
    throws Exception {
        // The path segment is converted to a template by EnvironmentTemplateParam before this
        // runs; ALL requests every JSON section.
        EnvironmentTemplate envTemplate = templateParam.getValue();
        
        return this.toJSON(envTemplate, JSONOutputType.ALL);
    }
    
    /**
     * Get an environment template given the id of it.
     * 
     * @param templateParam
     *            the environment template id parameter
     * @param version
     *            the environment template version
     * @return a JSONObject with environment template information
     * @throws Exception
     *             if an error occurs
     */
    @GET
    @Path("/{templateParam}/{templateVersion}")
    @Produces(MediaType.APPLICATION_JSON) 
    public JSONObject getEnvironmentTemplate(@PathParam("templateParam") EnvironmentTemplateParam templateParam, 
                                             @PathParam("templateVersion") int version) 
    throws Exception {
        // The resolved template is used only for its id; the factory then loads the exact
        // requested version for that id.
        EnvironmentTemplate envTemplate = templateParam.getValue();
        envTemplate = EnvironmentTemplateFactory.getInstance().
                      getEnvironmentTemplateByIdAndVersion(envTemplate.getId(), version);
        
        return this.toJSON(envTemplate, JSONOutputType.ALL);
    }
    
    /**
     * Create a new environment template, or update an existing one
     * 
     * @param input
     *            a JSONObject with environment template values
     * @return a JSONObject with the saved environment template
     * @throws Exception
     *             if an error occurs
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON) 
    public JSONObject save(String input) throws Exception {
        // The body is a raw JSON string, so malformed input fails here with a JSON parsing
        // exception before anything is looked up.
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // Input keys differ from output keys: this reads environmentType and resourceTemplate,
        // while getBasicJSON writes environmentTypeId and resourceTemplateId.
        UUID environmentTypeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "environmentType"); 
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
        // A missing color defaults to white.
        if (color == null) {
            color = "#ffffff";
        }
        Boolean requireApprovals = JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireApprovals");
        // Boolean.TRUE.equals turns both an absent value and false into false; lockSnapshots is
        // normalized the same way below.
        requireApprovals = Boolean.TRUE.equals(requireApprovals);
        
        // Expected as a comma-separated list of application process ids; it is matched against the
        // application template's processes further down.
        String exemptProcessIds = JSONUtilities.getStringFromJsonObject(submittedJson, "exemptProcesses");
        
        Boolean lockSnapshots = JSONUtilities.getBooleanFromJsonObject(submittedJson, "lockSnapshots");
        lockSnapshots = Boolean.TRUE.equals(lockSnapshots);
        
        String snapshotLockTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "snapshotLockType");
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        // Missing cleanup limits default to 0, and cleanupCountToKeep gets the same treatment.
        if (cleanupDaysToKeep == null) {
            cleanupDaysToKeep = 0;
        }
        
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            cleanupCountToKeep = 0;
        }
        
        // A resource template is required on both create and update. Without one the request fails
        // before any template is created or loaded.
        UUID resourceTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "resourceTemplate");
        if (resourceTemplateId == null) {
            throw new UnsupportedOperationException
                ("Cannot create an environment template that does not have a resource template.");
        }
        
        ResourceTemplate resTemplate = ResourceFactory.getInstance().getResourceTemplateForId(resourceTemplateId);
        
        // The application template is optional and stays null when no id is given.
        UUID appTemplateId = JSONUtilities.getUUIDFromJsonObject(
            submittedJson, "applicationTemplateId");
        ApplicationTemplate appTemplate = null;
        if (appTemplateId != null) {
            appTemplate = ApplicationTemplateFactory
                .getInstance().getApplicationTemplateById(appTemplateId);
        }
        
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        // The presence of existingId selects the branch: without it a new template is created,
        // with it the stored template is loaded and modified.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        EnvironmentTemplate template = null;
        if(existingId == null) {
        	log.debug("No existing Id provided, creating new environment template.");
        	// Creation runs in order: a security resource named after the template, then the
        	// submitted team mappings applied to that resource, then the template itself built
        	// from the name, resource, application template and resource template.
        	SecurityResource resource = 
                    FactoryLookup.getEnvironmentTemplateFactory().createResourceForSecured(EnvironmentTemplate.class, name);
            createTeamMappings(resource, teamMappings);
            EnvironmentTemplateFactory envTemplateFactory = EnvironmentTemplateFactory.getInstance();
            template = envTemplateFactory.create(name, resource, appTemplate, resTemplate);
        } else {
        	if(log.isDebugEnabled()) {
        		log.debug(String.format("Existing Id: %s provided, updating environment template", existingId));
        	}
        	// On update the existing template's application template is not replaced. The fallback
        	// only gives the exempt-process matching below a process list to search when the
        	// request names no application template.
        	template = EnvironmentTemplateFactory.getInstance().getEnvironmentTemplateById(existingId);
        	if (appTemplate == null) {
        	    appTemplate = template.getApplicationTemplate();
        	}
        	template.setName(name);
        }
        // These setters run on every save and take the request values as they stand. A field
        // omitted from an update therefore resets: description to null, color to white, flags to
        // false and cleanup limits to 0.
        template.setDescription(description);
        template.setColor(color);
        template.setRequireApprovals(requireApprovals);
        template.setLockSnapshots(lockSnapshots);
        template.setCleanupDaysToKeep(cleanupDaysToKeep);
        template.setCleanupCountToKeep(cleanupCountToKeep);
        
        template.setResourceTemplate(resTemplate);
        template.setEnvironmentTypeId(environmentTypeId);
        
        // A null or empty lock type clears it. Any other value must be the exact name of a
        // Snapshot.SnapshotLockType constant, or valueOf throws IllegalArgumentException.
        if (StringUtils.isEmpty(snapshotLockTypeString)) {
            template.setSnapshotLockType(null);
        } else {
            template.setSnapshotLockType(Snapshot.SnapshotLockType.valueOf(snapshotLockTypeString));
        }
        
        // Exempt processes are rebuilt from scratch each save. A process is added when its id
        // string equals one of the comma-separated entries. For example, "p1,p9" against processes
        // p1 and p2 adds only p1. Entries are not trimmed, so " p1" would not match, and ids with
        // no matching process are ignored.
        template.clearExemptProcesses();
        if (exemptProcessIds != null) {
            for (ApplicationProcess process : appTemplate.getApplicationProcessList()) {
                for (String processId : exemptProcessIds.split(",")) {
                    if (process.getId().toString().equals(processId)) {
                        template.addExemptProcess(process);
                    }
                }
            }
        }
        
        // Team mappings are saved against the template on both paths; on creation they were also
        // applied to the new security resource above.
        saveTeamMappings(template, teamMappings);
        
        // Only the BASIC section is returned to the caller.
        return this.toJSON(template, JSONOutputType.BASIC);
    }
    
    /**
     * delete an environment template
     * @param templateId the id of the environment template to delete
     */
    @DELETE
    @Path("/{templateId}")
    public void delete(@PathParam("templateId") UUID templateId) {
        
        // The template is loaded by id and passed to the factory for deletion; the void return
        // gives an empty response on success.
        EnvironmentTemplate envTemplate = EnvironmentTemplateFactory.getInstance()
            .getEnvironmentTemplateById(templateId);
                
        EnvironmentTemplateFactory.getInstance().delete(envTemplate);
    }
    
    

    
    /**
     * Get an environment template history given the id of it.
     * 
     * @param templateParam
     *            the environment template id parameter
     * @return a JSONArray with Changelog information
     * @throws Exception
     *             if an error occurs
     */
    @GET
    @Path("/{templateParam}/changelog")
    @Produces(MediaType.APPLICATION_JSON) 
    public JSONArray getEnvironmentTemplateChangeLog(@PathParam("templateParam") EnvironmentTemplateParam templateParam) 
    throws Exception {
        
        // Each commit from the factory becomes one entry whose version is its 1-based position in
        // the returned list. For example, three commits are numbered 1, 2 and 3.
        JSONArray result = new JSONArray();
        EnvironmentTemplate envTemplate = templateParam.getValue();
        
        List<Commit> commits = EnvironmentTemplateFactory.getInstance().getCommits(envTemplate);
        
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            JSONObject historyEntry = CommitResource.getInstance().toJSON(commit);
            historyEntry.put("version", counter);
            result.put(historyEntry);
        }
        return result;
    }

    /**
     * Get an environment template versions given the id of it.
     * 
     * @param templateParam
     *            the environment template id parameter
     * @return a JSONArray with all the environment template versions
     * @throws Exception
     *             if an error occurs
     */
    @GET
    @Path("/{templateParam}/versions")
    @Produces(MediaType.APPLICATION_JSON)    
    public JSONArray getEnvironmentTemplateVersions(@PathParam("templateParam") EnvironmentTemplateParam templateParam) 
    throws Exception {
        EnvironmentTemplate envTemplate = templateParam.getValue();
        // Versions are gathered by the template's path, so every stored version sharing that path
        // is included, each rendered with BASIC and LINKED sections.
        List<EnvironmentTemplate> envTemplates = EnvironmentTemplateFactory.getInstance().getAllTemplateVersionsForPath(envTemplate.getPath());
        
        return this.toJSON(envTemplates, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Export an environment template given the id of it.
     * 
     * @param envTempParam
     *            the environment template id parameter
     * @return a Response with the environment template as a JSON attachment
     * @throws Exception
     *             if an error occurs
     */
    @GET
    @Path("/{templateParam}/export")
    @Produces(MediaType.APPLICATION_JSON)    
    public Response export(@PathParam("templateParam") EnvironmentTemplateParam envTempParam) 
    throws Exception {
        EnvironmentTemplate envTemplate = envTempParam.getValue();

        // The name used for the download file is read from the generated JSON's name key.
        JSONObject result = this.toJSON(envTemplate, JSONOutputType.EXPORT);
        String stringResult = result.toString();

        ResponseBuilder builder = Response
                .ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition","attachment; filename=\"" + URLEncoder.encode( result.getString("name"), "UTF-8" )+ ".json\"; "
                    + "filename*=UTF-8''" + URLEncoder.encode( result.getString("name") + ".json", "UTF-8" ) );
        return builder.build();
    }
    
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA) 
    @Produces(MediaType.TEXT_HTML)
    public String importEnvironmentTemplate(@FormDataParam("file") String input, @FormDataParam("file") FormDataContentDisposition fileDetail) throws Exception {
        throw new UnsupportedOperationException("To Be implemented later");
    }
    
    /**
     * The body is read as text and parsed as a JSON array whose elements are arrays of version
     * status names. It is then handed to the overload below.
     */
    @PUT
    @Path("{environmentTemplateParam}/conditions")
    public void saveEnvironmentConditions(@PathParam("environmentTemplateParam") EnvironmentTemplateParam envTemplateParam,
                                          String      		                    input) throws Exception {
        EnvironmentTemplate envTemplate = envTemplateParam.getValue();
        JSONArray submittedJson = new JSONArray(IO.readText(IO.reader(input)));
        saveEnvironmentConditions(envTemplate, submittedJson);
    }
    
    /**
     * Replaces all version conditions on the given template: existing ones are cleared, then one
     * EnvironmentTemplateVersionCondition is added per inner array. For example, [["A"],["B","C"]]
     * yields two conditions, with one and two statuses. An empty outer array leaves the template
     * with no conditions.
     */
    public void saveEnvironmentConditions(EnvironmentTemplate envTemplate, JSONArray conditions) 
                                       throws Exception {
        envTemplate.clearVersionConditions();
        for (int j = 0; j < conditions.length(); j++) {
            List<Status> statusList = new ArrayList<Status>();
            JSONArray statuses = conditions.getJSONArray(j);
            for (int k = 0; k < statuses.length(); k++) {
                String statusName = statuses.getString(k);
                // Each name is resolved through StatusFactory as a version status; the resolved
                // Status object is what the condition holds.
                statusList.add(StatusFactory.getInstance().getVersionStatus(statusName));
            }

            EnvironmentTemplateVersionCondition newCondition = new EnvironmentTemplateVersionCondition(envTemplate, statusList);
            envTemplate.addVersionCondition(newCondition);
        }
    }   
}
