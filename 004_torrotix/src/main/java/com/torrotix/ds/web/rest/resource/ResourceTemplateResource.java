/*
 * Serves REST endpoints under /resource/resourceTemplate to list, read, create, edit and delete
 * resource templates, and handles the import side of template export and import. JSON output comes
 * from the getBasic, getLinked, getExtended and getExport overrides. Export writes the keys name,
 * parentTemplate, resources and description, and importResourceTemplate reads the same keys back:
 * it resolves parents first and applies one of five upgrade modes through a per-import map of
 * templates keyed by name. New templates can also be built from a cloud connection, either from a
 * pattern model fetched over HTTP in two passes, or from the JSON that a Ruby import script
 * returns when run in an embedded JRuby container. Several lookups switch the current user to the
 * system user and restore the caller in finally blocks.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jruby.CompatVersion;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.PathType;
import org.jruby.embed.ScriptingContainer;

@Path("/resource/resourceTemplate")
public class ResourceTemplateResource extends SecuredResource<ResourceTemplate> {

    /**
     * Key for each node's identifier in the role properties of node resources built from a cloud
     * pattern; the vsys path fills it from the node's "id" and the scripted path from "part_id".
     */
    public static final String PART_ID = "partId";

    private static final Logger log = Logger.getLogger(ResourceTemplateResource.class);

    /**
     * This type and the next are skipped by both vsys passes, so such nodes get no resource and
     * contribute no property definitions.
     */
    private static final String FIREWALL_CONNECT_OUT_NODE_TYPE = "FConnectOut";

    private static final String FIREWALL_CONNECT_IN_NODE_TYPE = "FConnectIn";

    /**
     * Lazily created JRuby container, built once by getScriptingContainer and reused;
     * setupDeployLogging runs its snippet through this field, so the field must be set before that
     * method runs.
     */
    protected ScriptingContainer container;

    /**
     * Cached log directory, resolved on the first setupDeployLogging call from cloud.logDir, or
     * "." when that property is absent, and reused afterwards.
     */
    private File deployLogDir;

    /**
     * Cached log level from cloud.logLevel, defaulting to "FATAL"; besides configuring Ruby
     * logging it is passed to both Ruby API calls in saveWeaverCloudTemplate.
     */
    private String cloudLogLevel;

    /**
     * Chooses how importResourceTemplate treats a name that may already exist: FAIL_IF_EXISTS
     * throws on a stored match, FAIL_IF_DOESNT_EXIST requires a stored match and returns it
     * untouched, UPGRADE_IF_EXISTS rewrites a match and deletes resources absent from the import,
     * USE_EXISTING_IF_EXISTS keeps a match unchanged, and CREATE_NEW_IF_EXISTS creates a copy
     * under a suffixed name.
     */
    public enum ResourceTemplateUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS
    }

    /**
     * Returns a new object on each call, so the container and cached log settings held in fields
     * are not shared between instances obtained here.
     */
    public static ResourceTemplateResource getInstance(){
        return new ResourceTemplateResource();
    }

    /**
     * Timestamp pattern for per-import log file names: year, month, day, an underscore, then
     * hours, minutes and seconds on a 24-hour clock. SimpleDateFormat holds mutable state, so
     * formatDate locks on this instance.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Synchronized so that concurrent first calls on one instance build a single container. The
     * container is created with the Ruby 1.9 mode, and the two requires load gem support and the
     * weaver library before any other script runs.
     */
    protected synchronized ScriptingContainer getScriptingContainer() throws IOException {
        if (container == null) {
            container = new ScriptingContainer(LocalContextScope.THREADSAFE,
                LocalVariableBehavior.TRANSIENT, true);
            container.setCompatVersion(CompatVersion.RUBY1_9);
            container.runScriptlet("require 'rubygems'");
            container.runScriptlet("require 'weaver'");
            // The field is assigned before this call because setupDeployLogging runs its snippet
            // through the field, not through a local variable.
            setupDeployLogging("cloud-deploy-init.log");
        }
        return container;
    }

    /**
     * Builds and runs a Ruby snippet that points weaver logging at a file in the deploy log
     * directory. Example: with cloud.logDir unset and sessionLog "a.log", the logger file is the
     * canonical path of "." followed by the separator and "a.log".
     */
    protected void setupDeployLogging(String sessionLog) throws IOException {
        StringBuilder code = new StringBuilder("require 'logger'\n");
        code.append("require 'weaver/core/logging'\n");
        // The level line is added only while the level is still uncached. So only the first call
        // on an instance sets the Ruby log level and writes the info message; later calls only
        // re-point the logger file.
        if (cloudLogLevel == null) {
            cloudLogLevel = getUDeployServer().getProps().getProperty("cloud.logLevel");
            if (cloudLogLevel == null) {
                cloudLogLevel = "FATAL";
            }
            log.info("Using Cloud Log Level=\"" + cloudLogLevel + "\". " +
                "Set this property using cloud.logLevel=\"[DEBUG|INFO|WARN|FATAL]\" in " +
                "installed.properties.");
            // The value is upper-cased and spliced into Ruby source as a Logger constant name,
            // e.g. "debug" becomes Logger::DEBUG.
            code.append("Weaver::Core::Logging.set_level(Logger::" +
                                cloudLogLevel.toUpperCase() + ")\n");
        }

        if (deployLogDir == null) {
            String cloudLogDir = getUDeployServer().getProps().getProperty("cloud.logDir");
            deployLogDir = new File(".");
            if (cloudLogDir != null) {
                deployLogDir = new File(cloudLogDir);
            }
        }

        code.append("Weaver::Core::Logging.set_logger(Logger.new('" +
                deployLogDir.getCanonicalPath() + File.separator + sessionLog + "'))\n");
        container.runScriptlet(code.toString());
    }

    protected UDeployServer getUDeployServer() {
        return UDeployServer.getInstance();
    }

    /**
     * Minimal summary of a template: id, security resource id, name, description and the deleted
     * flag.
     */
    @Override
    protected JSONObject getBasicJSON(ResourceTemplate resourceTemplate) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", resourceTemplate.getId());
        result.put("securityResourceId", resourceTemplate.getSecurityResourceId());
        result.put("name", resourceTemplate.getName());
        result.put("description", resourceTemplate.getDescription());
        result.put("deleted", resourceTemplate.isDeleted());
        return result;
    }

    /**
     * Related objects: the property sheet definition and sheet, extended security, the owning
     * application and the parent template. Each is serialized by its own resource class, and the
     * parent goes through a new instance of this class.
     */
    @Override
    protected JSONObject getLinkedJSON(ResourceTemplate resourceTemplate) throws Exception {
        JSONObject result = new JSONObject();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(
                   resourceTemplate.getPropSheetDef(), new JSONOutputType[0] ));
        result.put("propSheet", PropSheetResource.getInstance().toJSON(
                   resourceTemplate.getPropSheet(), new JSONOutputType[0] ));

        result.put("extendedSecurity", getExtendedSecurityJSON(resourceTemplate));
        result.put("application", new ApplicationResource().toJSON(
                   resourceTemplate.getApplication()));
        result.put("parent", new ResourceTemplateResource().toJSON(
                   resourceTemplate.getParentResourceTemplate()));
        return result;
    }

    /**
     * Adds the template's property definitions as rendered by PropSheetDefResource.
     */
    @Override
    protected JSONObject getExtendedJSON(ResourceTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("propDefs", new PropSheetDefResource().getPropDefs(target.getPropSheetDef()));
        return result;
    }

    /**
     * The keys written here, "name", "parentTemplate", "resources" and "description", are the ones
     * the import methods look up. The name is trimmed, and a null name becomes "".
     */
    @Override
    protected JSONObject getExportJSON(ResourceTemplate resourceTemplate) throws Exception {
        JSONObject resourceTemplateJSON = new JSONObject();
        resourceTemplateJSON.put("name", StringUtils.trimToEmpty(resourceTemplate.getName()));
        exportParent(resourceTemplate, resourceTemplateJSON);
        exportResources(resourceTemplate, resourceTemplateJSON);
        resourceTemplateJSON.put("description", resourceTemplate.getDescription());
        return resourceTemplateJSON;
    }

    /**
     * The whole resource tree below the template's root goes under "resources" as one nested
     * object, which importResources reads back from the same key.
     */
    private void exportResources(ResourceTemplate resourceTemplate, JSONObject resourceTemplateJSON)
            throws Exception, JSONException {
        Resource root = resourceTemplate.getResource();
        resourceTemplateJSON.put("resources",
            ResourceResource.getInstance().getRecursiveExportJson(root, resourceTemplate));
    }

    /**
     * A parent is serialized in full with the EXPORT output type and nested under
     * "parentTemplate"; a template without a parent omits the key, which importParentTemplate
     * treats as no parent.
     */
    private void exportParent(ResourceTemplate resourceTemplate, JSONObject resourceTemplateJSON)
            throws Exception, JSONException {
        ResourceTemplate parentTemplate = resourceTemplate.getParentResourceTemplate();
        if (parentTemplate != null) {
            JSONObject parentTemplateJSON = toJSON(parentTemplate, JSONOutputType.EXPORT);
            resourceTemplateJSON.put("parentTemplate", parentTemplateJSON);
        }
    }

    protected ApplicationResource getApplicationResource() {
        return ApplicationResource.getInstance();
    }

    /**
     * Protected accessor so that a subclass can swap the collaborator; most methods here go
     * through it, while getResourceTemplateResourceTree builds its own instance.
     */
    protected ResourceResource getResourceResource() {
        return ResourceResource.getInstance();
    }

    /**
     * Filtering and output types are read from the request by DeployTableFilter.
     */
    @GET
    @Produces("application/json")
    public Response getResourceTemplates(@Context HttpServletRequest request,
                                         @Context UriInfo uriInfo)
        throws Exception {
        DeployTableFilter<ResourceTemplate> filter =
                        new DeployTableFilter<ResourceTemplate>(uriInfo, request,
                                        ResourceTemplate.class);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Returns the template's root resource with the ALL output type.
     */
    @GET
    @Path("{resourceTemplateId}/root")
    @Produces("application/json")
    public JSONObject getResourceTemplateRootResource(@PathParam("resourceTemplateId")
                                                      ResourceTemplateParam resourceTemplateParam)
        throws Exception {
        Resource resource = resourceTemplateParam.getValue().getResource();
        return getResourceResource().toJSON(resource, JSONOutputType.ALL);
    }

    @GET
    @Path("{resourceTemplateId}")
    @Produces("application/json")
    public JSONObject getResourceTemplate(@PathParam("resourceTemplateId")
                                                                ResourceTemplateParam resourceTemplateParam)
            throws Exception {
        return toJSON(resourceTemplateParam.getValue(), JSONOutputType.ALL);
    }

    /**
     * Candidates for a parent template: when forApplication is given, the templates owned by that
     * application come first, followed by the templates with no application. The two queries
     * cannot overlap, since one requires an application id and the other a null application. Both
     * filters read the same request parameters, and the output types come from the second.
     */
    @GET
    @Path("couldBeParent")
    @Produces("application/json")
    public JSONArray getPotentialParents(@Context HttpServletRequest request,
                                                                @Context UriInfo uriInfo)
            throws Exception {
        String forApplication = request.getParameter("forApplication");
        List<ResourceTemplate> results = new ArrayList<ResourceTemplate>();
        if (forApplication != null) {
            DeployTableFilter<ResourceTemplate> blueprintFilter =
                    new DeployTableFilter<ResourceTemplate>(uriInfo, request,
                            ResourceTemplate.class);
            blueprintFilter.addFilter("application.id", QueryFilter.FilterType.EQUALS, forApplication);
            results.addAll(blueprintFilter.getResult().getResults());
        }
        DeployTableFilter<ResourceTemplate> resourceTemplateFilter =
                new DeployTableFilter<ResourceTemplate>(uriInfo, request,
                        ResourceTemplate.class);
        resourceTemplateFilter.addFilter("application", QueryFilter.FilterType.NULL, "");
        results.addAll(resourceTemplateFilter.getResult().getResults());
        return toJSON(results, resourceTemplateFilter.getRequestedOutputTypes());
    }

    /**
     * Gives the same result as getResourceTemplate, reached under the couldBeParent path.
     */
    @GET
    @Path("couldBeParent/{resourceTemplateId}")
    @Produces("application/json")
    public JSONObject getPotentialParent(@PathParam("resourceTemplateId")
                                                                ResourceTemplateParam resourceTemplateParam)
            throws Exception {
        return getResourceTemplate(resourceTemplateParam);

    }

    /**
     * The request body is passed on as jsonString together with the sort and filter parameters;
     * ResourceResource builds the tree scoped to this template.
     */
    @POST
    @Path("/{resourceTemplateId}/resources")
    @Produces("application/json")
    public JSONObject getResourceTemplateResourceTree(
            @PathParam("resourceTemplateId")ResourceTemplateParam resourceTemplateParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context UriInfo uriInfo,
            @Context HttpServletRequest request,
            String jsonString) throws Exception {
        ResourceTemplate resourceTemplate = resourceTemplateParam.getValue();

        return new ResourceResource().getResourceTree(orderField, sortType, filterFields,
                uriInfo,request,jsonString,resourceTemplate);
    }

    /**
     * Returns the direct children of one resource within the template as tree rows, sorted only
     * when orderField is non-empty.
     */
    @GET
    @Path("/{resourceTemplateId}/resources/{resourceId}/children")
    @Produces("application/json")
    public JSONArray getResourceTemplateResourceTreeForResource(
            @PathParam("resourceTemplateId")ResourceTemplateParam resourceTemplateParam,
            @PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType) throws Exception {

        ResourceTemplate resourceTemplate = resourceTemplateParam.getValue();
        // The caller is saved so that the finally block restores it whether the lookup succeeds or
        // throws.
        SecurityUser user = UserLookup.getUser();
        Resource parentResource;
        try {
            // When the caller can read the template, the resource is resolved as the system user
            // and must then belong to the template, as its root or one of its resources; otherwise
            // a TranslatableException names the template. Without read access the resource is
            // resolved as the caller, and no membership check is made.
            if (resourceTemplate.hasRead()) {
                // Readable template: look up the parent resource as the system user
                UserLookup.setUser(UserLookup.getSystemUser());
                parentResource = resourceParam.getValue();
                if (!isResourceInTemplate(parentResource, resourceTemplate)) {
                    throw new TranslatableException(
                            "Resource is not part of resource template %s.", resourceTemplate.getName());
                }
            }
            else {
                parentResource = resourceParam.getValue();
            }
        } finally {
            UserLookup.setUser(user);
        }

        // Children are taken in the template's scope, and formResourceTree gets null for its three
        // optional arguments.
        List<Resource> children = parentResource.getChildren(resourceTemplate);
        JSONArray result = getResourceResource().formResourceTree(children,
            true,null, null, null, resourceTemplate);

        if (!StringUtils.isEmpty(orderField)) {
            result = getResourceResource().sortResourceTree(result, orderField, sortType);
        }

        return result;
    }

    /**
     * Membership test: null is never a member, the root matches by equals, and any other resource
     * must appear in the factory's list for the template, which is fetched on each call.
     */
    private boolean isResourceInTemplate(Resource resource, ResourceTemplate resourceTemplate) {
        if (resource == null) {
            return false;
        }
        if (resource.equals(resourceTemplate.getResource())) {
            return true;
        }
        return getResourceFactory().getResourcesForResourceTemplate(resourceTemplate).contains(resource);
    }

    /**
     * Returns one entry per node path, e.g. {"nodePath": "/web/db", "propDefs": [...]}, in the
     * iteration order of the map returned by getResourcePropSheetDefs.
     */
    @GET
    @Path("/{resourceTemplateId}/requiredValues")
    @Produces("application/json")
    public JSONArray getRequiredValues(
            @PathParam("resourceTemplateId")ResourceTemplateParam resourceTemplateParam)
            throws Exception {
        ResourceTemplate template = resourceTemplateParam.getValue();
        JSONArray result = new JSONArray();
        Map<String, PropSheetDef> resourcePropSheetDefs = template.getResourcePropSheetDefs();
        ArrayList<String> orderedPaths = new ArrayList<String>(resourcePropSheetDefs.keySet());
        for (String path : orderedPaths) {
        	PropSheetDef propSheetDef = resourcePropSheetDefs.get(path);
            JSONObject propertiesJson = new JSONObject();
            propertiesJson.put("nodePath", path);
            JSONArray propDefs = new JSONArray();
            convertPropSheetDefToJSONArray(propSheetDef, propDefs);
            propertiesJson.put("propDefs", propDefs);
            result.put(propertiesJson);
        }
        return result;
    }

    /**
     * Imports one exported template. The parent chain is imported first, by recursion with the
     * same mode and map, so a parent exists before the child is created with it. Because the map
     * is keyed by name, a template referenced several times in one import resolves to the object
     * created earlier. A security resource named after the template is created before the mode is
     * applied.
     */
    public ResourceTemplate importResourceTemplate(JSONObject resTemplateObject,
            ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(resTemplateObject, "name");

        ResourceTemplate parentTemplate = importParentTemplate(
                resTemplateObject, resourceTemplateUpgradeType, createdResourceTemplates);

        SecurityResource securityResource = getResourceFactory().createResourceForSecured(
                ResourceTemplate.class, name);


        return getOrCreateResourceTemplate(
                resTemplateObject, name, parentTemplate, securityResource,
                resourceTemplateUpgradeType, createdResourceTemplates);
    }

    /**
     * Applies the description and the resource tree from the JSON; the description changes only
     * when its key is present.
     */
    private void setResourceTemplateValues(
            JSONObject resTemplateObject, ResourceTemplate resourceTemplate) throws Exception {
        importDescription(resTemplateObject, resourceTemplate);
        importResources(resTemplateObject, resourceTemplate);
    }

    private void importDescription(
            JSONObject resTemplateObject, ResourceTemplate resourceTemplate) {
        String description = JSONUtilities.getStringFromJsonObject(resTemplateObject, "description");
        if (description != null) {
            resourceTemplate.setDescription(description);
        }
    }

    /**
     * Dispatches on the mode. CREATE_NEW_IF_EXISTS and FAIL_IF_EXISTS apply the JSON here, the two
     * modes handled by createResourceTemplateIfItDoesNotExist apply it inside that method, and
     * FAIL_IF_DOESNT_EXIST returns the stored template without applying anything.
     */
    ResourceTemplate getOrCreateResourceTemplate(JSONObject resTemplateObject,
            String name, ResourceTemplate parent, SecurityResource securityResource,
            ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates) throws Exception {

        ResourceTemplate resourceTemplate = null;
        switch (resourceTemplateUpgradeType) {
            case CREATE_NEW_IF_EXISTS:
                resourceTemplate = createResourceTemplateIfOneAlreadyExists(
                        name, parent, securityResource, createdResourceTemplates);
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
                return resourceTemplate;
            case FAIL_IF_DOESNT_EXIST:
                resourceTemplate = failIfResourceTemplateDoesNotExist(name);
                return resourceTemplate;
            case FAIL_IF_EXISTS:
                resourceTemplate = failIfResourceTemplateExists(
                        name, parent, securityResource, createdResourceTemplates);
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
                return resourceTemplate;
            case UPGRADE_IF_EXISTS:
                resourceTemplate = createResourceTemplateIfItDoesNotExist(
                    name, parent, securityResource, resTemplateObject, createdResourceTemplates, true);
                return resourceTemplate;
            case USE_EXISTING_IF_EXISTS:
                resourceTemplate = createResourceTemplateIfItDoesNotExist(
                    name, parent, securityResource, resTemplateObject, createdResourceTemplates, false);
                return resourceTemplate;
            default:
                throw new IllegalStateException("Unknown enum values: " + resourceTemplateUpgradeType);
        }
    }

    /**
     * Creates a template the first time a name is seen. Example: importing "web" when "web"
     * already exists creates the copy as "web" plus the first 7 characters of a random UUID, but
     * records it under "web", so later references to "web" in the same import get the copy. The
     * stored lookup uses a null application.
     */
    private ResourceTemplate createResourceTemplateIfOneAlreadyExists(
            String name, ResourceTemplate parent, SecurityResource securityResource,
            Map<String, ResourceTemplate> createdResourceTemplates) {
        String origName = name;
        ResourceTemplate resourceTemplate;
        if (createdResourceTemplates.containsKey(name)) {
            resourceTemplate = createdResourceTemplates.get(name);
        } else {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForName(name, null);
            if (resourceTemplate != null) {
                name = name + UUID.randomUUID().toString().subSequence(0, 7);
            }
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    name, securityResource, parent);
            createdResourceTemplates.put(origName, resourceTemplate);
        }
        return resourceTemplate;
    }

    /**
     * The stored template is returned as is; none of the JSON's description or resources are
     * applied to it.
     */
    private ResourceTemplate failIfResourceTemplateDoesNotExist(String name) {
        ResourceTemplate resourceTemplate
                = getResourceTemplateFactory().getResourceTemplateForName(name, null);
        if (resourceTemplate == null) {
            throw new TranslatableException("Resource Template %s does not exist.", name);
        }
        return resourceTemplate;
    }

    /**
     * A name already created in this import returns the earlier object instead of failing, so a
     * parent shared by several templates in one import does not trip the check.
     */
    private ResourceTemplate failIfResourceTemplateExists(
            String name, ResourceTemplate parent,
            SecurityResource securityResource, Map<String, ResourceTemplate> createdResourceTemplates) {
        ResourceTemplate resourceTemplate;
        if (createdResourceTemplates.containsKey(name)) {
            resourceTemplate = createdResourceTemplates.get(name);
        } else {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForName(name, null);
            if (resourceTemplate != null) {
                throw new TranslatableException("Resource Template %s already exists.", name);
            }
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    name, securityResource, parent);
            createdResourceTemplates.put(name, resourceTemplate);
        }
        return resourceTemplate;
    }

    /**
     * A new template gets the JSON applied and is recorded in the map. An existing template is
     * left unchanged when upgradeExisting is false. When it is true, the description is set,
     * resources are imported with leftovers deleted, and setResourceTemplateValues then imports
     * the description and resources a second time. Existing templates are not added to the map, so
     * each later reference looks them up again.
     */
    private ResourceTemplate createResourceTemplateIfItDoesNotExist(
            String name, ResourceTemplate parent, SecurityResource securityResource,
            JSONObject resTemplateObject, Map<String, ResourceTemplate> createdResourceTemplates, boolean upgradeExisting) throws Exception {

        ResourceTemplate resourceTemplate;
        if (createdResourceTemplates.containsKey(name)) {
            resourceTemplate = createdResourceTemplates.get(name);
        } else {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForName(name, null);
            if (resourceTemplate == null) {
                resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    name, securityResource, parent);
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
                createdResourceTemplates.put(name, resourceTemplate);
            } else if (upgradeExisting) {
                importDescription(resTemplateObject, resourceTemplate);
                upgradeResources(resTemplateObject, resourceTemplate);
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
            }
        }
        return resourceTemplate;
    }

    /**
     * Imported resources are matched by name under their parent, so re-imported ones are updated
     * in place. Afterwards, every resource the factory lists for the template that the import did
     * not produce is deleted. Example: stored a, b and c with JSON a and c leaves b to be deleted.
     */
    private void upgradeResources(JSONObject resTemplateObject, ResourceTemplate resourceTemplate) throws Exception {
        // recursively import all resources, collecting the ones that were imported
        Set<Resource> importedResources = importResources(resTemplateObject, resourceTemplate);

        Set<Resource> children = new HashSet<Resource>(
                FactoryLookup.getResourceFactory().getResourcesForResourceTemplate(resourceTemplate));
        children.removeAll(importedResources);

        // remove left over resources from db
        for (Resource resource : children) {
            FactoryLookup.getResourceFactory().deleteResource(resource);
        }
    }

    /**
     * Looks up a resource by name under the given parent within this template. A match is updated
     * from the JSON; otherwise a new resource is imported under that parent. Either way, the
     * returned object is the one recorded as imported.
     */
    private Resource createOrUpdateResource(
            ResourceTemplate resourceTemplate, JSONObject resourceJSON, String name, Resource parent)
            throws Exception, JSONException {
        Resource resource = null;
        resource = getResourceFactory().getResourceForName(name, parent, resourceTemplate);
        if (resource == null) {
            resource = getResourceResource().importResourceForTemplate(resourceJSON,
                    resourceTemplate, parent);
        }
        else {
            resource = getResourceResource().updateResource(resourceJSON, resource);
        }
        return resource;
    }

    /**
     * Returns the resources created, updated or reused; the set is empty when the JSON has no
     * "resources" object.
     */
    private Set<Resource> importResources(
            JSONObject resTemplateObject, ResourceTemplate resourceTemplate) throws Exception {
        Set<Resource> importedResources = new HashSet<Resource>();
        JSONObject resourcesJSON = JSONUtilities.getJsonObjectFromJsonObject(
                resTemplateObject, "resources");
        if (resourcesJSON != null) {
            recursivelyImportResources(
                resourcesJSON, resourceTemplate, null, importedResources);
        }
        return importedResources;
    }

    /**
     * Depth-first walk: each node is resolved before its children, so every child has its parent
     * resource to attach to.
     */
    private void recursivelyImportResources(JSONObject resourceJson,
            ResourceTemplate resourceTemplate, Resource parent, Set<Resource> importedResources) throws Exception {
        Resource currentResource = null;
        String name = JSONUtilities.getStringFromJsonObject(resourceJson, "name");
        String path = JSONUtilities.getStringFromJsonObject(resourceJson, "path");

        // Two possible options for root.  Either "/" + resourceTemplate.getName() or the name supplied
        if (("/" + resourceTemplate.getName()).equals(path) || ("/" + name).equals(path)) {
            // The root case: for template "web", a path of "/web", or JSON name "api" with path
            // "/api", maps onto the template's existing root, which is renamed to the JSON name
            // instead of creating a new resource.
            currentResource = resourceTemplate.getResource();
            currentResource.setName(name);
        }
        else {
            currentResource = createOrUpdateResource(resourceTemplate, resourceJson, name, parent);
        }
        importedResources.add(currentResource);

        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(resourceJson, "children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            recursivelyImportResources(child, resourceTemplate, currentResource, importedResources);
        }
    }

    /**
     * Returns null when there is no "parentTemplate"; otherwise the parent goes through the full
     * import, including its own parent.
     */
    private ResourceTemplate importParentTemplate(JSONObject resTemplateObject, ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates) throws Exception {
        JSONObject parentJSON = JSONUtilities.getJsonObjectFromJsonObject(
                resTemplateObject, "parentTemplate");
        ResourceTemplate parent = null;
        if (parentJSON != null) {
            parent = importResourceTemplate(parentJSON, resourceTemplateUpgradeType, createdResourceTemplates);
        }
        return parent;
    }

    /**
     * Secure definitions without a default get an explicit empty "value". Definitions whose names
     * end with a suffix from isPropNamePartOfCloudScript are dropped, e.g. "web/ucd_port" is left
     * out while "web/port" is kept.
     */
    private void convertPropSheetDefToJSONArray(PropSheetDef propSheetDef, JSONArray propDefs)
            throws Exception, JSONException {
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            JSONObject propDefJson = new PropDefResource().toJSON(propDef, new JSONOutputType[0]);
            if (propDef.getType() == PropDef.PropDefType.SECURE) {
                if (StringUtils.isEmpty(propDef.getDefaultValue())) {
                    propDefJson.put("value", "");
                }
            }
            String propName = propDef.getName();
            if (isPropNamePartOfCloudScript(propName) == false) {

                propDefs.put(propDefJson);
            }
        }
    }

    /**
     * The suffix match is case-sensitive. Two of these attributes, agent name and host name, are
     * filled in by setPropDefsForNodeFromJSON.
     */
    private boolean isPropNamePartOfCloudScript(String propName) {
        return propName.endsWith("ucd_agent_name")
                || propName.endsWith("ucd_hostname")
                || propName.endsWith("ucd_port");
    }


    /**
     * Maps each link source to its targets, counting only links whose type is "HostedOnLink".
     * Example: two such links A to B and A to C, plus one link of another type, give {A: [B, C]}.
     * A null array gives an empty map.
     */
    private Map<String, List<String>> findNodeLinks(JSONArray linkArray) throws JSONException {

        Map<String, List<String>> result = new HashMap<String, List<String>>();
        if (linkArray != null) {
            for (int i =0; i < linkArray.length(); i++) {
                JSONObject linkObj = linkArray.getJSONObject(i);

                if ("HostedOnLink".equals(JSONUtilities.getStringFromJsonObject(linkObj, "type"))) {
                    String source = JSONUtilities.getStringFromJsonObject(linkObj, "source");
                    String target = JSONUtilities.getStringFromJsonObject(linkObj, "target");

                    List<String> targetList = result.get(source);
                    if (targetList == null) {
                        targetList = new ArrayList<String>();
                    }
                    targetList.add(target);
                    result.put(source, targetList);
                }
            }
        }

        return result;
    }

    /**
     * Builds a template from a pattern fetched through the connection's helper. The template
     * passed in is returned unchanged when the body is null. A non-blank templateName takes
     * precedence over the pattern's own name. The whole model JSON is kept on the template's sheet
     * together with the connection id and pattern id.
     */
    private ResourceTemplate saveVsysNextTemplate(
            ResourceTemplate resourceTemplate, String templateName,
            SecurityResource secResource, CloudConnection connection,
            String cloudResourceId)
                    throws GeneralSecurityException, JSONException {
        // get pattern
        VsysHelper helper = createVsysHelper(connection);

        String result = helper.getBody(
                helper.get("/resources/virtualSystemPatterns/" + cloudResourceId));
        if (result != null) {
            JSONObject pattern = new JSONObject(result);
            String patternName = JSONUtilities.getStringFromJsonObject(pattern, "name");
            if (templateName != null && templateName.trim().length() != 0) {
                resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    templateName, secResource, null, null);
            }
            else {
                resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    patternName, secResource, null, null);
            }

            JSONObject model = pattern.getJSONObject("model");

            PropSheet resourceTemplatePropSheet = resourceTemplate.getPropSheet();
            resourceTemplatePropSheet.setPropValue("cloudId", connection.getId().toString());
            resourceTemplatePropSheet.setPropValue("patternId", cloudResourceId);
            resourceTemplatePropSheet.setPropValue("model", model.toString());

            JSONArray linkArray = JSONUtilities.getJsonArrayFromJsonObject(model, "links");
            Map<String, List<String>> nodeLinks = findNodeLinks(linkArray);

            JSONArray nodeJsonArray = model.getJSONArray("nodes");

            // Filled by the first pass and read by the second, so the two calls below must stay in
            // this order.
            Map<String, Resource> nodeResourceMap = new HashMap<String, Resource>();
            // The first pass creates resources for nodes that are not link sources; the second
            // writes each link source's attributes onto the resources of the nodes it links to.
            createVsysNextNodesFromJSON(resourceTemplate, connection, cloudResourceId,
                    resourceTemplatePropSheet, nodeLinks, nodeJsonArray, nodeResourceMap);
            recursivelySetPropDefsForAllNodes(resourceTemplatePropSheet, nodeLinks,
                    nodeJsonArray, nodeResourceMap);
        }
        return resourceTemplate;
    }

    /**
     * For each non-firewall node that is a link source, its unlocked attributes become property
     * definitions on each target's resource, prefixed with the source node's id.
     */
    private void recursivelySetPropDefsForAllNodes(PropSheet resourceTemplatePropSheet,
            Map<String, List<String>> nodeLinks, JSONArray nodeJsonArray,
            Map<String, Resource> nodeResourceMap) throws JSONException {
        for (int i = 0; i < nodeJsonArray.length(); i++) {
            JSONObject nodeJsonObject = (JSONObject) nodeJsonArray.get(i);
            String nodeType = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "type");
            if (FIREWALL_CONNECT_OUT_NODE_TYPE.equals(nodeType)
                    || FIREWALL_CONNECT_IN_NODE_TYPE.equals(nodeType)) {
                continue;
            }
            String nodeName = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "id");

            if (nodeLinks.containsKey(nodeName)) {
                JSONObject attributesJson =
                        JSONUtilities.getJsonObjectFromJsonObject(nodeJsonObject, "attributes");
                JSONArray lockedPropsJsonArray =
                        JSONUtilities.getJsonArrayFromJsonObject(nodeJsonObject, "locked");
                Set<String> lockedPropsSet = lockedPropsSetFromJsonArray(lockedPropsJsonArray);
                setPropDefsForNodeAndLinkedNodes(resourceTemplatePropSheet, nodeLinks,
                        nodeResourceMap, nodeName, attributesJson, lockedPropsSet);
            }
        }
    }

    /**
     * Each target's resource is taken from the first pass's map, and the same attributes and
     * locked set are applied once per target.
     */
    private void setPropDefsForNodeAndLinkedNodes(PropSheet resourceTemplatePropSheet,
            Map<String, List<String>> nodeLinks, Map<String, Resource> nodeResourceMap,
            String nodeName, JSONObject attributesJson, Set<String> lockedPropsSet)
                    throws JSONException {
        for (String target : nodeLinks.get(nodeName)) {
            Resource nodeResource = nodeResourceMap.get(target);
            setPropDefsForNodeFromJSON(resourceTemplatePropSheet, nodeName,
                    attributesJson, nodeResource, lockedPropsSet);
        }
    }

    /**
     * Locked attributes are skipped. A null or empty ucd_agent_name becomes a placeholder, e.g.
     * node "db" gives "${application}_${environment}_db", and any ucd_hostname value is replaced
     * with the host name from EnvironmentResource; both checks are case-insensitive substring
     * matches. The target's "custom" definition is created if missing.
     */
    private void setPropDefsForNodeFromJSON(PropSheet resourceTemplatePropSheet, String nodeName,
            JSONObject attributesJson, Resource nodeResource, Set<String> lockedPropsSet)
                    throws JSONException {
        Iterator<String> it = attributesJson.keys();
        while (it.hasNext()) {
            String attributeName = it.next();

            if (lockedPropsSet.contains(attributeName)) {
                continue;
            }

            Object attributeValue = attributesJson.get(attributeName);

            PropSheetGroup propSheetGroup = nodeResource.getPropSheetGroup();
            PropSheetDef propSheetDef = propSheetGroup.getPropSheetDef("custom");
            if (propSheetDef == null) {
                propSheetDef = getPropSheetDefFactory().createVersionedPropSheetDef(
                        null, propSheetGroup , "custom");
            }

            if (StringUtils.containsIgnoreCase(attributeName,"ucd_agent_name") &&
                    (attributeValue == null || "".equals(attributeValue))) {
                attributeValue = "${application}_${environment}_" + nodeName;
            }
            else if (StringUtils.containsIgnoreCase(attributeName, "ucd_hostname")) {
                attributeValue = new EnvironmentResource().getUCDHostName();
            }

            addPropDefForAttributeForVsysNextNode(
                    nodeName, attributeName, attributeValue, propSheetDef, resourceTemplatePropSheet);
        }
    }

    /**
     * First pass: firewall nodes and link sources are skipped, and every other node gets its own
     * resource.
     */
    private void createVsysNextNodesFromJSON(ResourceTemplate resourceTemplate,
            CloudConnection connection, String cloudResourceId, PropSheet resourceTemplatePropSheet,
            Map<String, List<String>> nodeLinks, JSONArray nodeJsonArray,
            Map<String, Resource> nodeResourceMap) throws JSONException {
        for (int i = 0; i < nodeJsonArray.length(); i++) {
            JSONObject nodeJsonObject = (JSONObject) nodeJsonArray.get(i);
            String nodeType = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "type");
            if (FIREWALL_CONNECT_OUT_NODE_TYPE.equals(nodeType)
                    || FIREWALL_CONNECT_IN_NODE_TYPE.equals(nodeType)) {
                continue;
            }
            String nodeName = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "id");

            if (!nodeLinks.containsKey(nodeName)) {
                createAndConfigureVsysNextNode(resourceTemplate, connection, cloudResourceId,
                        resourceTemplatePropSheet, nodeResourceMap, nodeJsonObject, nodeName);
            }
        }
    }

    /**
     * Creates a resource under the template root, named by the node id, that inherits its team,
     * takes the node type as its description and gets default children. When the role with this
     * fixed name exists, it is assigned with cloudId, patternId and partId properties, and the
     * template sheet gets patternType NEXT; without the role, patternType is not set here.
     * Unlocked attributes then become definitions on the node's "custom" definition.
     */
    private void createAndConfigureVsysNextNode(ResourceTemplate resourceTemplate,
            CloudConnection connection, String cloudResourceId,
            PropSheet resourceTemplatePropSheet, Map<String, Resource> nodeResourceMap,
            JSONObject nodeJsonObject, String nodeName) throws JSONException {
        JSONObject attributesJson = JSONUtilities
                .getJsonObjectFromJsonObject(nodeJsonObject, "attributes");

        SecurityResource resourceSecResource = getResourceFactory()
                        .createResourceForSecured(Resource.class, nodeName);
        Resource nodeResource = getResourceFactory()
                .createResource(
                nodeName, resourceTemplate.getResource(), resourceTemplate, resourceSecResource);

        // Registered before configuration so that the second pass can find the node by id.
        nodeResourceMap.put(nodeName, nodeResource);

        nodeResource.setInheritTeam(true);

        String nodeType = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "type");
        nodeResource.setDescription(nodeType);

        nodeResource.createDefaultChildren();

        PropSheetGroup propSheetGroup = nodeResource.getPropSheetGroup();
        PropSheetDef propSheetDef = propSheetGroup.getPropSheetDef("custom");
        if (propSheetDef == null) {
            propSheetDef = getPropSheetDefFactory().createVersionedPropSheetDef(
                    null, propSheetGroup , "custom");
        }

        ResourceRole role = getResourceFactory().getResourceRoleForName("IPAS Logical Node");
        if (role != null) {
            Map<String, String> resourceRoleProperties = new HashMap<String, String>();
            resourceRoleProperties.put("cloudId", connection.getId().toString());
            resourceRoleProperties.put("patternId", cloudResourceId);
            resourceRoleProperties.put(PART_ID,
                     JSONUtilities.getStringFromJsonObject(nodeJsonObject, "id"));
            resourceTemplatePropSheet.setPropValue("patternType",
                     VirtualResourceFactory.PatternType.NEXT.name());

            nodeResource.setResourceRole(role, resourceRoleProperties);
        }

        JSONArray lockedPropsJsonArray =
                JSONUtilities.getJsonArrayFromJsonObject(nodeJsonObject, "locked");
        Set<String> lockedPropsSet = lockedPropsSetFromJsonArray(lockedPropsJsonArray);

        Iterator<String> it = attributesJson.keys();
        while (it.hasNext()) {
            String attributeName = it.next();

            if (lockedPropsSet.contains(attributeName)) {
                continue;
            }

            Object attributeValue = attributesJson.get(attributeName);

            addPropDefForAttributeForVsysNextNode(
                    nodeName, attributeName, attributeValue, propSheetDef, resourceTemplatePropSheet);
        }
    }

    /**
     * A null array gives an empty set, and empty names are skipped.
     */
    private Set<String> lockedPropsSetFromJsonArray(JSONArray lockedPropsJsonArray) throws JSONException {
        Set<String> lockedPropsSet = new HashSet<String>();
        if (lockedPropsJsonArray != null) {
            int ct = lockedPropsJsonArray.length();
            for (int i=0; i < ct; i++) {
                String lockedPropName = lockedPropsJsonArray.getString(i);
                if (!StringUtils.isEmpty(lockedPropName)) {
                    lockedPropsSet.add(lockedPropName);
                }
            }
        }
        return lockedPropsSet;
    }

    /**
     * Runs the Ruby import for the pattern and turns its JSON into a template. Example log name
     * for pattern "a/b 1": "IMPORT-", the connection id, "-a_b_1-", the timestamp, then ".log";
     * characters outside letters, digits, '_' and '-' become '_'. The stored password is decrypted
     * for the call, and the cached log level goes to both Ruby calls.
     */
    private ResourceTemplate saveWeaverCloudTemplate(ResourceTemplate resourceTemplate,
            String templateName, SecurityResource secResource, CloudConnection connection,
            String cloudResourceId) throws Exception {
        UUID connectionId = connection.getId();
        // Must come before setupDeployLogging, which runs its snippet through the container field.
        ScriptingContainer container = getScriptingContainer();
        setupDeployLogging("IMPORT-" +
                connectionId + "-" + String.valueOf(cloudResourceId).replaceAll("[^A-Za-z0-9_-]", "_") +
                "-" + formatDate(new Date()) + ".log");
        Object receiver = container.runScriptlet(PathType.CLASSPATH, "weaver_api.rb");
        Object infra = container.newObjectAdapter().callMethod(receiver,
                "weaver_api_import_resources",
                new Object[] {connection.getUrl(),
                        connection.getUsername(),
                        CryptStringUtil.decrypt(connection.getPassword()),
                        cloudResourceId, false, null, cloudLogLevel});
        Object result = container.newObjectAdapter().callMethod(receiver, "weaver_api_to_json",
                new Object[] {infra, cloudLogLevel});
        // When the script returns null, the passed-in template is returned unchanged.
        if (result != null) {
            JSONObject topologyJSONObj = new JSONObject(result.toString());
            if (log.isTraceEnabled()) {
                log.trace("Printing JSON returned for Cloud Resource");
                log.trace(topologyJSONObj.toString());
            }
            String topologyName = JSONUtilities.getStringFromJsonObject(topologyJSONObj, "name");

            if (templateName != null && templateName.trim().length() != 0) {
                resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    templateName, secResource, null, null);
            }
            else {
                resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    topologyName, secResource, null, null);
            }

            PropSheet resourceTemplatePropSheet = resourceTemplate.getPropSheet();

            JSONObject cloudInfoJSONObj = JSONUtilities.getJsonObjectFromJsonObject(
                    topologyJSONObj, "cloud_provider");
            // The connection id, pattern id, URL from "cloud_provider" and patternType CLASSIC are
            // written only when that object is present.
            if (cloudInfoJSONObj != null) {
                resourceTemplatePropSheet.setPropValue("cloudId", connectionId.toString());
                resourceTemplatePropSheet.setPropValue("patternId", cloudResourceId);
                resourceTemplatePropSheet.setPropValue("cloudUrl",
                        JSONUtilities.getStringFromJsonObject(cloudInfoJSONObj, "url"));
                resourceTemplatePropSheet.setPropValue("patternType",
                        VirtualResourceFactory.PatternType.CLASSIC.name());
            }

            JSONArray nodeJsonArray = topologyJSONObj.getJSONArray("nodes");

            createResourcesAndSetPropDefsForWeaverJSONArray(resourceTemplate,
                    cloudResourceId, connectionId, nodeJsonArray);
        }
       return resourceTemplate;
    }

    /**
     * For each node: a resource under the template root named by "name", and a new "custom"
     * definition created without checking for an existing one, unlike the vsys path. An optional
     * role gets partId from "part_id". Node attributes become unprefixed definitions, then script
     * attributes are added with the script name as prefix.
     */
    private void createResourcesAndSetPropDefsForWeaverJSONArray(
            ResourceTemplate resourceTemplate, String cloudResourceId, UUID connectionId,
            JSONArray nodeJsonArray) throws JSONException {
        for (int i = 0; i < nodeJsonArray.length(); i++) {
            JSONObject nodeJsonObject = (JSONObject) nodeJsonArray.get(i);
            String nodeName = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "name");
            JSONArray attributesJsonArray = JSONUtilities
                    .getJsonArrayFromJsonObject(nodeJsonObject, "attributes");
            SecurityResource resourceSecResource = getResourceFactory()
                    .createResourceForSecured(Resource.class, nodeName);
            Resource nodeResource = getResourceFactory()
                    .createResource(
                            nodeName, resourceTemplate.getResource(), resourceTemplate,
                            resourceSecResource);
            nodeResource.setInheritTeam(true);

            PropSheetGroup propSheetGroup = nodeResource.getPropSheetGroup();

            PropSheetDef propSheetDef = getPropSheetDefFactory().createVersionedPropSheetDef(
                    null, propSheetGroup , "custom");

            PropSheet resourcePropSheet = nodeResource.getPropSheet();

            ResourceRole role = getResourceFactory().getResourceRoleForName("SmartCloud Logical Node");
            if (role != null) {
                Map<String, String> resourceRoleProperties = new HashMap<String, String>();
                resourceRoleProperties.put("cloudId", connectionId.toString());
                resourceRoleProperties.put("patternId", cloudResourceId);
                resourceRoleProperties.put(PART_ID,
                        JSONUtilities.getStringFromJsonObject(nodeJsonObject, "part_id"));
                nodeResource.setResourceRole(role, resourceRoleProperties);
            }

            for (int attrIndx = 0; attrIndx < attributesJsonArray.length(); attrIndx++) {
                JSONObject attributeJsonObject = (JSONObject) attributesJsonArray.get(attrIndx);
                addPropDefForAttributeForWeaverTemplate(
                        propSheetDef, resourcePropSheet, null, attributeJsonObject);
            }

            JSONArray scriptJsonArray = JSONUtilities
                    .getJsonArrayFromJsonObject(nodeJsonObject, "scripts");

            // Example: attribute "port" of script "setup" becomes "setup/port"; scripts without
            // "attributes" are skipped.
            extractWeaverJSONValuesAndSetPropDefs(propSheetDef, resourcePropSheet, scriptJsonArray);
        }
    }

    /**
     * Protected so that a subclass can supply a different factory.
     */
    protected PropSheetDefFactory getPropSheetDefFactory() {
        return PropSheetDefFactoryRegistry.getFactory();
    }

    private void extractWeaverJSONValuesAndSetPropDefs(PropSheetDef propSheetDef, PropSheet resourcePropSheet,
            JSONArray scriptJsonArray) throws JSONException {
        for (int scriptIndx = 0; scriptIndx < scriptJsonArray.length(); scriptIndx++) {
            JSONObject scriptJsonObject = (JSONObject) scriptJsonArray.get(scriptIndx);
            String scriptName = JSONUtilities.getStringFromJsonObject(scriptJsonObject, "name");

            JSONArray scriptAttributesJsonArray = JSONUtilities
                    .getJsonArrayFromJsonObject(scriptJsonObject, "attributes");
            if (scriptAttributesJsonArray != null) {
                addAllPropDefForAttributeForWeaverTemplateFromArray(
                        propSheetDef, resourcePropSheet, scriptName, scriptAttributesJsonArray);
            }
        }
    }

    private void addAllPropDefForAttributeForWeaverTemplateFromArray(PropSheetDef propSheetDef,
            PropSheet resourcePropSheet, String scriptName, JSONArray scriptAttributesJsonArray)
            throws JSONException {
        for (int attrIndx = 0; attrIndx < scriptAttributesJsonArray.length(); attrIndx++) {
            JSONObject attributeJsonObject = (JSONObject) scriptAttributesJsonArray.get(attrIndx);
            addPropDefForAttributeForWeaverTemplate(
                    propSheetDef, resourcePropSheet, scriptName, attributeJsonObject);
        }
    }

    /**
     * Handles both create and edit. With "existingId", the stored template is renamed and its team
     * mappings replaced. Otherwise a security resource is created with the team mappings, and the
     * template is built from a cloud connection when "connection" is given, or else from the
     * parent, application and source fields. Root team mappings are then saved in both cases, the
     * description is set last, and the basic JSON is returned.
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveResourceTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONArray templateTeamMappings = JSONUtilities.getJsonArrayFromJsonObject(
            submittedJson, "teamMappings");
        JSONArray rootTeamMappings = JSONUtilities.getJsonArrayFromJsonObject(
            submittedJson, "rootTeamMappings");
        ResourceTemplate resourceTemplate = null;

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        if (existingId != null) {
            resourceTemplate = editExistingResourceTemplate(
                name, description, templateTeamMappings, existingId);
        }
        else {
            SecurityResource secResource = getResourceFactory().createResourceForSecured(
                ResourceTemplate.class, name);

            createTeamMappings(secResource, templateTeamMappings);
            UUID connectionId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "connection");
            if (connectionId != null) {
                resourceTemplate = createCloudBasedTemplate(submittedJson, name, resourceTemplate, secResource, connectionId);
            }
            else {
                resourceTemplate = createTemplateFromSecurityResource(submittedJson, name, secResource);
            }
        }

        // The flag tells the factory whether this request edited an existing template.
        getResourceTemplateFactory().saveTeamMappingsToRootResource(
            resourceTemplate, (existingId != null), templateTeamMappings, rootTeamMappings);

        resourceTemplate.setDescription(description);
        return toJSON(resourceTemplate, JSONOutputType.BASIC);
    }

    /**
     * Lookups run as the system user, and the caller is restored in the finally block. The name
     * must be unique within the chosen application, or among templates with no application, or a
     * TranslatableException is thrown. With "sourceResourceId", the source's role and role
     * properties go onto the template root and the source's children are copied under it; the
     * source itself is not copied.
     */
    private ResourceTemplate createTemplateFromSecurityResource(
            JSONObject submittedJson, String name, SecurityResource secResource) {

        UUID parentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "parentId");
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        ResourceTemplate parent = null;
        Application application = null;
        ResourceTemplate existingTemplate = null;

        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            if (applicationId != null) {
                application = getApplicationFactory().getApplicationForId(applicationId);
            }
            if (parentId != null) {
                parent = getResourceTemplateFactory().getResourceTemplateForId(parentId);
            }

            // ensure the template doesn't already exist now
            existingTemplate = getResourceTemplateFactory().getResourceTemplateForName(name, application);
        }
        finally {
            UserLookup.setUser(user);
        }

        if (existingTemplate != null) {
            throw new TranslatableException("Resource template already exists with name: %s", name);
        }
        ResourceTemplate resourceTemplate =
                getResourceTemplateFactory().createResourceTemplate(name, secResource, parent, application);
        UUID sourceResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "sourceResourceId");
        if (sourceResourceId != null) {
            Resource sourceResource = getResourceFactory().getResourceForId(sourceResourceId);
            Resource templateRoot = resourceTemplate.getResource();
            if (sourceResource.getRole() != null) {
                templateRoot.setResourceRole(sourceResource.getRole(),
                        sourceResource.getPropertiesForRole().getPropMap());
            }
            getResourceFactory().copyResources(sourceResource.getChildren(), templateRoot, resourceTemplate);
        }
        return resourceTemplate;
    }

    /**
     * Refused in FIPS mode before any cloud lookup. An "isVsys" value of true picks the
     * pattern-model path; false or missing picks the Ruby import.
     */
    private ResourceTemplate createCloudBasedTemplate(JSONObject submittedJson,
            String name, ResourceTemplate resourceTemplate, SecurityResource secResource,
            UUID connectionId) throws GeneralSecurityException, JSONException, Exception {
        if (FIPSHelper.isFipsRequested()) {
            throw new UnsupportedOperationException("The cloud integration is not currently supported while "
                    + "running the server in FIPS-compliant mode.");
        }

        CloudConnection connection =
                        getVirtualResourceFactory().getCloudConnectionForId(connectionId);

        String cloudResourceId = JSONUtilities.getStringFromJsonObject(submittedJson,
                "cloudResourceId");

        Boolean isVsysNext = JSONUtilities.getBooleanFromJsonObject(submittedJson, "isVsys");
        if (isVsysNext != null && isVsysNext) {
            resourceTemplate = saveVsysNextTemplate(resourceTemplate, name,
                secResource, connection, cloudResourceId);
        }
        else {
            resourceTemplate = saveWeaverCloudTemplate(resourceTemplate, name,
                secResource, connection, cloudResourceId);
        }
        return resourceTemplate;
    }

    /**
     * assertFieldChange is called with the old and new name and description, under "Edit Basic
     * Settings", before any field changes; the description itself is set afterwards by the caller.
     */
    private ResourceTemplate editExistingResourceTemplate(
        String name, String description, JSONArray teamMappings, UUID existingId) throws Exception {
        ResourceTemplate resourceTemplate =
            getResourceTemplateFactory().getResourceTemplateForId(existingId);
        resourceTemplate.assertFieldChange(resourceTemplate.getName(), name, "Edit Basic Settings");
        resourceTemplate.assertFieldChange(resourceTemplate.getDescription(), description,
            "Edit Basic Settings");
        resourceTemplate.setName(name);
        saveTeamMappings(resourceTemplate, teamMappings);
        return resourceTemplate;
    }

    /**
     * The property name is "node/attribute". It is SECURE when the name contains "password" or the
     * value starts with "<xor>", and TEXT otherwise. The value's Java type is stored on the
     * template sheet under name + "_type" as Integer, Boolean, or String for anything else, so a
     * Double also gives String. Null and "nil" leave no default, and each definition is marked not
     * required.
     */
    protected void addPropDefForAttributeForVsysNextNode(String nodeName, String attributeName,
            Object attributeValue, PropSheetDef propSheetDef, PropSheet resourceTemplatePropSheet) {
        String propName = concat(nodeName, attributeName);
        boolean isPassword = propName.contains("password");
        boolean hasXorValue = attributeValue != null && attributeValue.toString().startsWith("<xor>");
        PropDef propDef;
        if (isPassword || hasXorValue) {
            propDef = propSheetDef.createPropDef(PropDef.PropDefType.SECURE, propName);
        }
        else {
            propDef = propSheetDef.createPropDef(PropDef.PropDefType.TEXT, propName);
        }

        if (attributeValue instanceof Integer) {
            resourceTemplatePropSheet.setPropValue(propName + "_type", "Integer");
        } else if (attributeValue instanceof Boolean) {
            resourceTemplatePropSheet.setPropValue(propName + "_type", "Boolean");
        } else {
            resourceTemplatePropSheet.setPropValue(propName + "_type", "String");
        }

        propDef.setRequired(false);
        propDef.setLabel(propName);
        if (attributeValue != null && !"nil".equals(attributeValue.toString())) {
            propDef.setDefaultValue(attributeValue.toString());
        }
    }

    /**
     * With no name, "pclass_key" is used, e.g. pclass "os" and key "user" give "os_user". "value"
     * takes precedence over "default"; "nil" is never used as a default, but a missing default is
     * passed on as null. The definition is required only for the exact string "true", and the
     * label is set only when non-empty.
     */
    protected void addPropDefForAttributeForWeaverTemplate(PropSheetDef propSheetDef, PropSheet resourcePropSheet,
            String container, JSONObject attributeJsonObject) {
        String attrName = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "name");
        String attrLabel = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "label");
        String attrDescription = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "description");
        String attrDefaultValue = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "default");
        String attrRequired = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "required");
        String attrValue = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "value");

        if (StringUtils.isEmpty(attrName)) {
            String propClass = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "pclass");
            attrName = propClass + "_" + JSONUtilities.getStringFromJsonObject(attributeJsonObject, "key");
        }

        PropDef propDef =
            propSheetDef.createPropDef(discernType(attributeJsonObject), concat(container, attrName));
        if (attrValue != null && !"nil".equals(attrValue)) {
            propDef.setDefaultValue(attrValue);
        }
        else if (!"nil".equals(attrDefaultValue)) {
            propDef.setDefaultValue(attrDefaultValue);
        }
        if ("true".equals(attrRequired)) {
            propDef.setRequired(true);
        }
        else {
            propDef.setRequired(false);
        }
        if (!"nil".equals(attrDescription)) {
            propDef.setDescription(attrDescription);
        }
        if (!StringUtil.isEmpty(attrLabel)) {
            propDef.setLabel(attrLabel);
        }
    }

    /**
     * Only the JSON "name" is checked, so fallback pclass_key names are typed TEXT.
     */
    protected PropDef.PropDefType discernType(JSONObject attributeJsonObject) {
        String attrName = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "name");
        if (attrName != null && attrName.contains("password")) {
            return PropDef.PropDefType.SECURE;
        }
        return PropDef.PropDefType.TEXT;
    }

    /**
     * Example: ("db", "port") gives "db/port", and a null node gives "port" unchanged.
     */
    private String concat(String nodeName, String attrName) {
        if (nodeName == null) {
            return attrName;
        }
        return new StringBuilder(nodeName).append('/').append(attrName).toString();
    }

    /**
     * Deletion is left entirely to the factory.
     */
    @DELETE
    @Path("{resourceTemplateId}")
    public void deleteResourceTemplate(@PathParam("resourceTemplateId")
                                                ResourceTemplateParam resourceTemplateParam)
            throws Exception {
        ResourceTemplate resourceTemplate = resourceTemplateParam.getValue();
        getResourceTemplateFactory().deleteResourceTemplate(resourceTemplate);
    }

    /**
     * Resolves this secured type by id through the template factory.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getResourceTemplateFactory().getResourceTemplateForId(id);
    }

    /**
     * Protected so that a subclass can supply a different helper.
     */
    protected VsysHelper createVsysHelper(CloudConnection connection) throws GeneralSecurityException {
        return new VsysHelper(connection);
    }
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }

    protected VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    /**
     * Locks on the shared formatter because SimpleDateFormat keeps mutable state, and one instance
     * of this class may be used by several threads.
     */
    private String formatDate(Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }
}
