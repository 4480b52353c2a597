/*
 * Serves the /snapshot command-line endpoints that create, inspect, change, lock and delete
 * snapshots of an application's component versions. A snapshot can be built from what an
 * environment's desired inventory holds, or from a JSON body that names components and version
 * selectors. Most other endpoints share one pattern. They copy their query values into a
 * JSONObject and let a JSONResolver turn them into a Snapshot, plus a version or status where
 * needed. They then act on the snapshot directly or delegate to SnapshotResource, wrapping it in a
 * SnapshotParam. The private getters fetch the factories from FactoryLookup.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/snapshot")
@Summary("Resources for creating snapshots.")
public class SnapshotCLIResource {

    public static final JSONObject SNAPSHOT_JSON_TEMPLATE;
    
    private static final Logger log = Logger.getLogger(SnapshotCLIResource.class);

    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw, so it is wrapped; a failure here makes class initialization fail.
        try {
            SNAPSHOT_JSON_TEMPLATE = new JSONObject()
                .put("name", "Snapshot name")
                .put("application", "Application name or ID")
                .put("description", "Description")
                .put("versions", "JSON array of mappings from components to versions, such as [{\"JPetStore-APP\": \"latest\"}, {\"JPetStore-DB\": \"1.0\"}]");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Injected by the JAX-RS runtime on instances it creates. getStatusList declares its own
     * uriInfo parameter, which hides this field inside that method.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on each call; an instance made this way gets no injected uriInfo.
     */
    public static SnapshotCLIResource getInstance() {
        return new SnapshotCLIResource();
    }

    @PUT
    @Path("/createSnapshotOfEnvironment")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Take a snapshot of an environment")
    public JSONObject createSnapshotOfEnvironment(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name of the new snapshot") @QueryParam("name") String snapshotName,
            @Description("Snapshot description") @QueryParam("description") String description,
            @Description("Exclude components with no resource in this environment (default false)") @QueryParam("excludeUnmapped") Boolean excludeUnmapped) 
            throws JSONException {
        JSONObject result = new JSONObject();
        // The application is optional here, so it may be null; it is then the environment's.
        Application application = applicationParam == null ? null : applicationParam.getValue();
        // Resolution order: the application's own environment lookup runs first, and only when it
        // finds nothing does the global name-or-ID lookup below run. For example, given
        // application A and environment name QA, A's own QA environment wins over any other
        // environment named QA.
        Environment environment = null;
        if (application != null) {
            // if an application was found first look for an environment belonging to
            // that application
            environment = application.getEnvironment(environmentName);
        }
        
        if (environment == null) {
            // look for the environment using given name or id
            EnvironmentParam envParam = new EnvironmentParam(environmentName);
            environment = envParam.getValue();
        }
        // When no application was given, it is taken from the resolved environment, so an
        // environment ID alone is enough to identify both.
        if (application == null) {
            application = environment.getApplication();
        }
        
        // The snapshot is created before any entries are added, because the entries attach to this
        // object and the inventory record below needs its ID.
        Snapshot snapshot = getSnapshotFactory().createSnapshot(application, snapshotName);
        
        addValidEntriesToSnapshot(excludeUnmapped, application, environment, snapshot);
        
        InventoryService inventoryService = InventoryService.getInstance();
        DesiredInventoryUpdater desiredInventoryUpdater = inventoryService.getDesiredInventoryUpdater();
        // Records an entry in the environment's desired inventory, through addUniqueEntry, that
        // ties this environment and application to the new snapshot under the _DEPLOYED_SNAPSHOT
        // marker.
        desiredInventoryUpdater.addUniqueEntry(environment.getId(), null, 
                application.getId(), snapshot.getId(), "_DEPLOYED_SNAPSHOT", null);
        result.put("id", snapshot.getId());
        result.put("name", snapshotName);
        // StringUtils.isEmpty treats null and the empty string alike. A blank description is
        // therefore neither set on the snapshot nor returned, and the response then carries only
        // id and name.
        if (!StringUtils.isEmpty(description)) {
            snapshot.setDescription(description);
            result.put("description", description);
        }
        
        return result;
    }

    /**
     * Walks every component of the application and copies its environment entries into the
     * snapshot. excludeUnmapped is a Boolean, so null counts as false. For example, if component A
     * is mapped to two resources in the environment and B to none, true adds entries for A only,
     * while false or null adds both.
     */
    private void addValidEntriesToSnapshot(Boolean excludeUnmapped, Application application, Environment environment,
            Snapshot snapshot) {
        List<Component> componentList = application.getComponentList();
        // The mapped resources are fetched once for the whole component list before the loop, and
        // read per component only when unmapped components are excluded.
        Map<Component, List<Resource>> mappedResources = environment.getMappedResourcesForComponents(componentList);
        
        for(Component component : componentList) {
            if (excludeUnmapped != null && excludeUnmapped) {
                if (!mappedResources.get(component).isEmpty()) {
                    addEntriesToSnapshot(component, environment, snapshot);
                }
            }
            else {
                addEntriesToSnapshot(component, environment, snapshot);
            }
        }
    }

    /**
     * Adds the entries in the Environment to the Snapshot for the Component.
     */
    private void addEntriesToSnapshot(Component component, Environment environment,
            Snapshot snapshot) {
        List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);
        // get them in reverse Environment order so that the latest entry per resource is added last among 
        //all the versions for the component
        Collections.reverse(entries);
        for(DesiredInventoryEntry entry : entries) {
            // Each entry holds only a version UUID, which is resolved to a Version here. A
            // component with entries on several resources can contribute several versions, added
            // in the reversed order set above.
            Version version = getVersionFactory().getVersionForId(entry.getVersionUuid());
            snapshot.addVersion(version);
        }
    }

    @PUT
    @Path("/createSnapshot")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a snapshot")
    @Description("This command creates a snapshot by specifying the components (optional) for the snapshot, " +
        "rather than taking a snapshot of an environment.")
    @Template("SNAPSHOT_JSON_TEMPLATE")
    public JSONObject createSnapshot(String input) throws Exception {
        // The body is the raw request text, parsed into JSON here; malformed text throws
        // JSONException out of the method.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String applicationNameOrId = JSONUtilities.getStringFromJsonObject(submittedJson, "application");
        // The application value is tried first as a name, and only when no application has that
        // name is it parsed as a UUID. UUID.fromString throws IllegalArgumentException for text
        // that is not a UUID. That exception is logged and rethrown, so a value that matches no
        // name and is not an ID ends the request.
        Application application = getApplicationFactory().getApplicationForName(applicationNameOrId);
        if (application == null) {
            try {
                application = getApplicationFactory().getApplicationForId(UUID.fromString(applicationNameOrId));
            }
            catch (IllegalArgumentException e) {
                log.error("Could not find the specified application by name or ID", e);
                throw e;
            }
        }
        // existingId is optional and absent from the template. Without it, a new snapshot is
        // created under the given name. With it, the stored snapshot is loaded and renamed, and
        // the versions below are added to it.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        Snapshot snapshot = null;
        if (existingId == null) {
            snapshot = getSnapshotFactory().createSnapshot(application, name);
        }
        else {
            snapshot = getSnapshotFactory().getSnapshotForId(existingId);
            snapshot.setName(name);
        }
        // Each array element is expected to be an object with one key, the component name, mapped
        // to a version name. For example, {"web": "1.0"} looks up component web and selects
        // version 1.0.
        JSONArray versionMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versions");
        if (versionMappings != null) {
            for (int i = 0; i < versionMappings.length(); i++) {
                JSONObject versionMapping = versionMappings.getJSONObject(i);
                // Only the first key of each object is read; any further keys in that object are
                // ignored.
                String componentName = (String) versionMapping.keys().next();
                // The component is found by name alone, not within the chosen application. A
                // missing one stops the request with a translatable error, after versions from
                // earlier elements have already been added.
                Component component = getComponentFactory().getComponentForName(componentName);
                if (component == null) {
                    throw new TranslatableException("Component not found with name: %1", componentName);
                }
                String versionName = (String) versionMapping.get(componentName);
                // The selector turns the version name into a list of Version objects, and every
                // version in that list is added, so one mapping can add more than one version.
                VersionSelector versionSelector = new VersionSelector(null, component, versionName, null);
                List<Version> resolvedVersions = versionSelector.getVersionList();
                for (Version version : resolvedVersions) {
                    snapshot.addVersion(version);
                }
            }
        }
        // Unlike createSnapshotOfEnvironment, this sets the description whatever its value, and
        // the response uses the BASIC output of SnapshotResource.
        snapshot.setDescription(description);
        return SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);
    }
    
    @GET
    @Path("/getSnapshot")
    @Summary("Get information about a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString
    ) throws Exception {
        // The query values go under the keys snapshot and application so JSONResolver can resolve
        // a snapshot given by ID or by name within an application. This endpoint asks for the ALL
        // output type, while the create and status endpoints ask for BASIC.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        return SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.ALL);
    }
    
    @GET
    @Path("/getStatusList")
    @Summary("Get a list of statuses on a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getStatusList(
            @Required @Description("Name or ID of the snapshot.") @QueryParam("snapshot") String snapshotString,
            @Description("Name or ID of the application; this value is required if you specify the snapshot name instead of ID.") @QueryParam("application") String applicationString,
            @Context HttpServletRequest request, 
            @Context UriInfo uriInfo) throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        // The request and the uriInfo parameter, not the field, are forwarded to SnapshotResource
        // along with the resolved snapshot.
        return SnapshotResource.getInstance().getStatusList(new SnapshotParam(snapshot), request, uriInfo);
    }
    
    @GET
    @Path("/getSnapshotVersions")
    @Summary("Get the list of versions in a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotVersions(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString,
            @Context UriInfo uriInfo
    ) throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        // Resolves the snapshot as getSnapshot does, then lets SnapshotResource build the version
        // array.
        return SnapshotResource.getInstance().getSnapshotVersions(new SnapshotParam(snapshot));
    }
    
    @GET
    @Path("/getSnapshotConfiguration")
    @Summary("Get the list of configuration objects in a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfiguration(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString
    ) throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        return SnapshotResource.getInstance().getSnapshotConfiguration(new SnapshotParam(snapshot));
    }
    
    @PUT
    @Path("/addStatusToSnapshot")
    @Summary("Add a status to a snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addStatusToSnapshot(
            @Required @Description("Name or ID of the snapshot.") @QueryParam("snapshot") String snapshotString,
            @Description("Name or ID of the application; this value is required if you specify the snapshot name instead of the ID.") @QueryParam("application") String applicationString,
            @Required @Description("Name or ID of the status. This value cannot be longer than 36 characters.") @QueryParam("statusName") String statusName
    ) throws Exception {
        // The status name goes under the key status, which getStatusForSnapshot reads from the
        // same resolver. The snapshot is resolved first, the status is added to it, and then the
        // BASIC JSON is returned.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        jsonArgs.put("status", statusName);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        Status status = resolver.getStatusForSnapshot();
        snapshot.addStatus(status);
        return SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);
    }
    
    @PUT
    @Path("/addVersionToSnapshot")
    @Summary("Add a component version to a snapshot")
    public void addVersionToSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString,
            @Required @Description("Name or ID of the component version") @QueryParam("version") String versionString,
            @Description("Name of the component; this value is required if you specify the component name instead of ID") @QueryParam("component") String componentString,
            @Context HttpServletRequest request
    ) throws Exception {
        // The version and component go into the same argument object, so the resolver can find a
        // version given by name within a component or by ID. The method returns void, which JAX-RS
        // sends as an empty response.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        Version version = resolver.getVersion();
        snapshot.addVersion(version);
    }
    
    @PUT
    @Path("/removeVersionFromSnapshot")
    @Summary("Remove a component version from a snapshot")
    public void removeVersionFromSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString,
            @Required @Description("Name or ID of the component version") @QueryParam("version") String versionString,
            @Description("Name of the component; this value is required if you specify the component name instead of ID") @QueryParam("component") String componentString,
            @Context HttpServletRequest request
    ) throws Exception {
        // Resolves exactly as addVersionToSnapshot does, then removes the version instead of
        // adding it.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        Version version = resolver.getVersion();
        snapshot.removeVersion(version);
    }
    
    @PUT
    @Path("/lockSnapshotVersions")
    @Summary("Lock a snapshot's version list")
    @Description("This command locks the list of component versions included in a snapshot. " +
            "This cannot be reversed and prevents any future changes to the list of versions included in the snapshot.")
    public void lockSnapshotVersions(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString
    ) throws Exception {
        // Resolves the snapshot as the other lookup endpoints do; SnapshotResource performs the
        // locking itself, here and in lockSnapshotConfiguration.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        SnapshotResource.getInstance().lockSnapshotVersions(new SnapshotParam(snapshot));
    }
    
    @PUT
    @Path("/lockSnapshotConfiguration")
    @Summary("Lock a snapshot's configuration")
    @Description("This command locks the configuration included in a snapshot. This prevents the snapshot from being affected by " +
            "any future changes to the relevant configuration and also prevents users from manually changing which configuration the " +
            "snapshot is using. This cannot be reversed.")
    public void lockSnapshotConfiguration(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString
    ) throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        SnapshotResource.getInstance().lockSnapshotConfiguration(new SnapshotParam(snapshot));
    }
    
    @DELETE
    @Path("/deleteSnapshot")
    @Summary("Delete a snapshot")
    public void deleteSnapshot(
            @Required @Description("Name or ID of the snapshot") @QueryParam("snapshot") String snapshotString,
            @Description("Name of the application; this value is required if you specify the snapshot name instead of ID") @QueryParam("application") String applicationString
    ) throws Exception {
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("snapshot", snapshotString);
        jsonArgs.put("application", applicationString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Snapshot snapshot = resolver.getSnapshot();
        SnapshotResource.getInstance().deleteSnapshot(new SnapshotParam(snapshot));
    }
        
    /**
     * Each getter fetches its factory from FactoryLookup on every call; no factory is held in a
     * field of this class.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
}
