/*
 * Serves a REST API under /inventory that reads and changes which component versions are recorded
 * on resources, and in which status. Read endpoints fetch entries through InventoryService or
 * DeployInventoryFactory and turn each one into JSON with the two static toJSON helpers, which
 * resolve the stored UUIDs into version, component, resource and status objects. The environment
 * views walk application components, then each component's resources in that environment, then
 * their inventory entries, and group the results under a version or a resource. The PUT and DELETE
 * /entries endpoints check permissions through the deployment request, then pass each entry to a
 * ResourceInventoryUpdater. Every data source is fetched on demand through FactoryLookup and the
 * singleton getInstance calls, so the class keeps no state of its own.
 */
package com.torrotix.ds.web.rest.inventory;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.annotations.ProducesNoContent;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.rest.vc.PersistentResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

@Path("/inventory")
public class InventoryResource {

    /**
     * Builds the full JSON for one inventory entry by resolving its stored ids. The component
     * comes from the version rather than from the entry. The status object is looked up by the
     * entry's status name, and "date" is the raw getDateCreated value. Every table, resource and
     * environment view in this class builds its entries with this method, so a change here changes
     * all of them.
     */
    public static JSONObject toJSON(ResourceInventoryEntry inventoryEntry) throws Exception {
        JSONObject result = new JSONObject();
        Version version = getVersionFactory().getVersionForId(inventoryEntry.getVersionUuid());
        Component component = version.getComponent();
        Resource resource = getResourceFactory().getResourceForId(inventoryEntry.getResourceUuid());
        result.put("version", VersionResource.getInstance().toJSON(version));
        result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("resource", ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("date", inventoryEntry.getDateCreated());
        String statusName = inventoryEntry.getStatus();
        Status status = getStatusFactory().getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));
        result.put("deleted", inventoryEntry.isDeleted());
        return result;
    }
    
    /**
     * Flat JSON for a configuration inventory entry, copied straight from its getters with no
     * lookups. "componentProcessRequestId" holds the entry's request id, and "path" plus "version"
     * identify the property sheet snapshot.
     */
    public static JSONObject toJSON(ResourceConfigInventoryEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", entry.getId());
        result.put("componentProcessRequestId", entry.getRequestId());
        result.put("resourceId", entry.getResourceId());
        result.put("path", entry.getPropSheetPath());
        result.put("version", entry.getPropSheetVersion());
        return result;
    }
    
    private static ResourceInventoryEntry fromJSON(JSONObject obj) throws Exception {
        
        JSONObject resourceJson = JSONUtilities.getJsonObjectFromJsonObject(obj, "resource");
        String rId = JSONUtilities.getUUIDFromJsonObject(resourceJson, "id").toString();
        
        JSONObject componentJson = JSONUtilities.getJsonObjectFromJsonObject(obj, "component");
        String cId = JSONUtilities.getUUIDFromJsonObject(componentJson, "id").toString();
        
        JSONObject versionJson = JSONUtilities.getJsonObjectFromJsonObject(obj, "version");
        String vId = JSONUtilities.getUUIDFromJsonObject(versionJson, "id").toString();
        
        JSONObject statusJson = JSONUtilities.getJsonObjectFromJsonObject(obj, "status");
        String sId = JSONUtilities.getUUIDFromJsonObject(statusJson, "id").toString();

        return new ResourceInventoryEntry(rId, cId, vId, sId, null);
    }
    
    @GET
    @Path("resourceInventory/table")
    @Produces("application/json")
    public JSONObject getResourceInventoryForTable(@Context HttpServletRequest request)
        throws Exception {
        
        // The filter is read from the servlet request's parameters, so paging, sorting and
        // filtering arrive as query parameters and not as a body.
        TableFilter filter = new TableFilter(request);

        QueryResult<ResourceInventoryEntry> resultData = 
            getDeployInventoryFactory().getResourceEntriesForFilter(filter);

        JSONArray records = new JSONArray();

        for (ResourceInventoryEntry entry : resultData.getResults()) {
            records.put(toJSON(entry));
        }

        JSONObject result = new JSONObject();
        // totalRecords comes from the QueryResult and is not counted from the records array, so
        // the two values are allowed to differ.
        result.put("totalRecords", resultData.getTotalRecords());
        result.put("records", records);

        return result;
    }

    // queries the inventory entries in batches of at most 500 resource ids
    private List<ResourceInventoryEntry> getManyResourceInventories(List<String> ids) {
        // Example: 1,200 ids give three queries, of 500, 500 and 200 ids. An empty list runs no
        // query and returns an empty list. Deleted entries are returned too, so callers filter
        // them.
        List<ResourceInventoryEntry> results = new ArrayList<ResourceInventoryEntry>();

        // Copies the input so that the batches taken below are views over a private list.
        List<String> idList = new ArrayList<String>(ids);
        while (idList.size() > 0) {
            int split = Math.min(idList.size(), 500);
    
            // The first `split` ids form this batch. idList then becomes a view over the
            // remainder, so the loop shrinks it until it is empty.
            List<String> idSubList = idList.subList(0, split);
            idList = idList.subList(split, idList.size());

            Criteria criteria = getDeployInventoryFactory().generateCriteria(
                    ResourceInventoryEntry.class, "ResourceInventoryEntry");
            // The property is qualified with the same name passed to generateCriteria as the
            // second argument, so the two strings must stay in step.
            criteria.add(Restrictions.in("ResourceInventoryEntry.resourceId", idSubList));

            // Unchecked: criteria.list() returns a raw list, which is assumed to hold only
            // ResourceInventoryEntry rows.
            results.addAll(criteria.list());
        }
        
        return results;
    }
    
    @POST
    @Path("activeResourceInventoryByResource")
    @Produces("application/json")
    public JSONArray getActiveResourceInventoryByResourceList(@Context HttpServletRequest request,
            @Required String resourceIDs)
        throws Exception {
    
        // The body must be a JSON array of resource id strings, such as ["id1","id2"]. A body that
        // is not an array fails in the JSONArray constructor before any query runs.
        JSONArray arr = new JSONArray(resourceIDs);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            ids.add(arr.getString(i));
        }
        List<ResourceInventoryEntry> resourceInventoryList = getManyResourceInventories(ids);

        List<JSONObject> objList = new ArrayList<JSONObject>();
        for (ResourceInventoryEntry rie : resourceInventoryList) {
            // "Active" here means not deleted. Entries flagged as deleted are dropped after the
            // query instead of being excluded in the criteria.
            if (!rie.isDeleted()) {
                objList.add(toJSON(rie));
            }
        }
        
        return new JSONArray(objList);
    }
    
    @GET
    @Path("environmentInventoryByComponent/{environmentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentInventoryByComponent(
            @PathParam("environmentId") UUID environmentId)
        throws Exception {

        // Groups an environment's inventory by version. Each distinct version becomes one object
        // with a "children" array holding the entries of that version across all of the
        // environment's components and resources.
        JSONArray result = new JSONArray();

        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        Application application = environment.getApplication();
        
        InventoryService inventory = InventoryService.getInstance();
        Map<UUID, JSONObject> resultMap = new HashMap<UUID, JSONObject>();
        Map<UUID, JSONArray> childrenMap = new HashMap<UUID, JSONArray>();
        
        List<Component> components = application.getComponentList();
        for (Component component : components) {
            // Only resources mapped to this component in this environment are checked, so
            // inventory entries on other resources never appear.
            List<Resource> resources = environment.getResourcesForComponent(component);
            for (Resource resource : resources) {
                List<ResourceInventoryEntry> entries =
                    inventory.getResourceEntriesForResourceAndComponent(resource.getId().toString(),
                            component.getId().toString());
                
                for (ResourceInventoryEntry entry : entries) {
                    UUID versionId = entry.getVersionUuid();
                    JSONArray existingVersionChildren = childrenMap.get(versionId);
                    // The first entry for a version creates both its JSON header and its children
                    // array. Later entries only append, so each version is loaded once. Example:
                    // two resources both holding version V give one V object with two children.
                    if (existingVersionChildren == null) {
                        Version version = getVersionFactory().getVersionForId(versionId);
                        resultMap.put(versionId, VersionResource.getInstance().toJSON(version,
                                JSONOutputType.BASIC, JSONOutputType.LINKED));
                        existingVersionChildren = new JSONArray();
                        childrenMap.put(versionId, existingVersionChildren);
                    }
                    existingVersionChildren.put(toJSON(entry));
                }
            }
        }
        // The output order follows HashMap iteration, not discovery order, so clients must not
        // rely on the array order.
        for (UUID versionId : resultMap.keySet()) {
            JSONObject versionJsonObject = resultMap.get(versionId);
            JSONArray childJsonArray = childrenMap.get(versionId);
            versionJsonObject.put("children", childJsonArray);
            result.put(versionJsonObject);
        }
        return result;
    }

    @GET
    @Path("environmentInventoryByResource/{environmentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentInventoryByResource(
            @PathParam("environmentId") UUID environmentId) 
        throws Exception {
        
        JSONArray result = new JSONArray();

        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        Application application = environment.getApplication();
        
        InventoryService inventory = InventoryService.getInstance();
        // Same walk as the version view, but keyed by Resource. A resource with no inventory
        // entries never gets a map entry and is left out of the result.
        Map<Resource, JSONObject> resultMap = new HashMap<Resource, JSONObject>();
        Map<Resource, JSONArray> childrenMap = new HashMap<Resource, JSONArray>();
        
        List<Component> components = application.getComponentList();
        for (Component component:components) {
            List<Resource> resources = environment.getResourcesForComponent(component);
            for (Resource resource:resources) {
                List<ResourceInventoryEntry> entries = inventory.getResourceEntriesForResourceAndComponent(resource.getId().toString(), component.getId().toString());
                for (ResourceInventoryEntry entry:entries) {
                    // The key is the Resource object itself, so grouping depends on Resource's
                    // equals and hashCode.
                    JSONArray existingResourceChildren = childrenMap.get(resource);
                    if (existingResourceChildren == null) {
                        resultMap.put(resource, ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC, JSONOutputType.SECURITY));
                        existingResourceChildren = new JSONArray();
                        childrenMap.put(resource, existingResourceChildren);
                    }
                    existingResourceChildren.put(toJSON(entry));
                }
            }
        }
        for (Resource resource:resultMap.keySet()) {
            JSONObject resourceJsonObject = resultMap.get(resource);
            JSONArray childJsonArray = childrenMap.get(resource);
            resourceJsonObject.put("children", childJsonArray);
            result.put(resourceJsonObject);
        }
        return result;
    }
    
    @GET
    @Path("versionByResourceAndComponent/{resource}/{component}")
    @Produces("application/json")
    public JSONObject getLatestVersionByResourceAndComponent(
            @PathParam("resource") String resourceParamString,
            @PathParam("component") String componentParamString) 
        throws Exception {

        JSONObject result = new JSONObject();

        InventoryService inventory = InventoryService.getInstance(); 
        // The resource and component path segments are parsed by ResourceParam and ComponentParam.
        // How those strings are matched is decided there.
        Resource resource = new ResourceParam(resourceParamString).getValue();
        Component component = new ComponentParam(componentParamString).getValue();
        
        List<ResourceInventoryEntry> entries =
            inventory.getResourceEntriesForResourceAndComponent(resource.getId().toString(),
                    component.getId().toString());
        
        // With no entries the response is an empty JSON object with no "version" key, not an
        // error.
        if (!entries.isEmpty()) {
            ResourceInventoryEntry mostRecentEntry = entries.get(0);
            for (ResourceInventoryEntry entry : entries) {
                // The comparison is a strict greater-than, so on a tie the entry earlier in the
                // list is kept. Example: dates 100, 300, 300 pick the first entry dated 300.
                if (entry.getDateCreated() > mostRecentEntry.getDateCreated()) {
                    mostRecentEntry = entry;
                }
            }
            Version version = getVersionFactory().getVersionForId(mostRecentEntry.getVersionUuid());
            JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
            result.put("version", versionJson);
        }
        
        return result;
    }

    @GET
    @Path("{resource}/{component}/zosArtifactsIntersection/{version}")
    @Produces("application/json")
    public JSONArray getDepoyedArtifactsIntersection2Version(@PathParam("resource") String resourceParamString,
                                                                    @PathParam("component") String componentParamString, 
                                                                    @PathParam("version") String versionParamString) throws Exception {
        
        // Lists the artifacts of the requested version that intersect with versions already
        // deployed to this resource. Containers (PDS or directory) appear only when at least one
        // of their members is also in the intersection.
        JSONArray result = new JSONArray();
        
        Resource resource = new ResourceParam(resourceParamString).getValue();
        // Read permission on both the resource and the component is asserted before any version
        // data is loaded. The version is not given an explicit assertion here.
        resource.assertRead();
        Component component = new ComponentParam(componentParamString).getValue();
        component.assertRead();
        
        Version version = new VersionParam(versionParamString).getValue();
        
        List<Version> deployedVersions = ZOSComponentVersionsUtils.getVersionsDeployed2Resource(component, resource);
        
        // <FileMetadata, the version has filemeta>
        Map<FileMetadata, Version> interArtifactsMap = ZOSComponentVersionsUtils.getIntersectionArtifacts(version, deployedVersions);
        
        // first put the PDS path in temporary list, 
        Map<FileMetadata, Version> pathArtifactsMap = new HashMap<FileMetadata, Version>();
        Map<String, FileMetadata> path2FileMeta = new HashMap<String, FileMetadata>();
        // remove all PDS path from interArtifactsMap
        for (Map.Entry<FileMetadata, Version> mapEntry : interArtifactsMap.entrySet()) {
            FileMetadata fm = mapEntry.getKey();
            Version fmVersion = mapEntry.getValue();
            // for container PDS
            if ("PDS".equalsIgnoreCase(fm.getZosContainerType()) || "directory".equalsIgnoreCase(fm.getZosContainerType())) {
                // added to the temporary list first
                path2FileMeta.put(fm.getPath(), fm);
                pathArtifactsMap.put(fm, fmVersion);
                continue;
            } 
        }
        // Removing the containers leaves only member artifacts, so the next loop sees each member
        // exactly once.
        interArtifactsMap.keySet().removeAll(pathArtifactsMap.keySet());
        
        // now all container meta should be gone, 
        Set<FileMetadata> containedArtifactsContainerSet = new HashSet<FileMetadata>();
        // for the artifacts rest of in interArtifactsMap, check to see whether their container meta is in path2FileMeta
        for (Map.Entry<FileMetadata, Version> mapEntry : interArtifactsMap.entrySet()) {
            FileMetadata fm = mapEntry.getKey();
            Version fmVersion = mapEntry.getValue();
            // Maps a member's path to its container's path. A member whose container is not itself
            // in the intersection still goes into the output; it just marks no container.
            String containerPath = ZOSComponentVersionsUtils.getZosContainerMetaPath(fm.getPath());
            if (path2FileMeta.containsKey(containerPath)) {
                // Records which containers have at least one intersecting member. Example:
                // container C with member M in the intersection and container D with none gives M,
                // then C, and D is left out.
                containedArtifactsContainerSet.add(path2FileMeta.get(containerPath));
            }
            
            result.put(createArtifactsReturnJson4Zos(fm, fmVersion));
        }
        // now merge any existing PDS in deployed environment into response
        pathArtifactsMap.keySet().retainAll(containedArtifactsContainerSet);
        for (Map.Entry<FileMetadata, Version> mapEntry : pathArtifactsMap.entrySet()) {
            FileMetadata fm = mapEntry.getKey();
            Version fmVersion = mapEntry.getValue();
            result.put(createArtifactsReturnJson4Zos(fm, fmVersion));
            
        }
        
        return result;
    }

    /**
     * Builds one row of the z/OS artifact response: container name, member name and action come
     * from ZOSComponentVersionsUtils. The version part is a hand-built subset of fields, not the
     * VersionResource JSON.
     */
    private JSONObject createArtifactsReturnJson4Zos(FileMetadata fm, Version fmVersion) throws JSONException {
        String datasetName = ZOSComponentVersionsUtils.getContainerName(fm);
        String action = ZOSComponentVersionsUtils.getZosArtifactAction(fm);
        String memberName = ZOSComponentVersionsUtils.getContainerMemberName(fm);
        JSONObject jsonObj = new JSONObject();
        
        jsonObj.put("containerName", datasetName);
        jsonObj.put("name", memberName);
        jsonObj.put("action",action);
        jsonObj.put("file", fm.toJSON());
        
        JSONObject versionJson = new JSONObject();
        versionJson.put("id", fmVersion.getId());
        versionJson.put("name", fmVersion.getName());
        versionJson.put("description", fmVersion.getDescription());
        versionJson.put("type", fmVersion.getType());
        versionJson.put("created", fmVersion.getCreatedTime());
        
        jsonObj.put("version", versionJson);
        return jsonObj;
    }

    @GET
    @Path("versionByEnvironmentAndComponent/{environmentId}/{componentName}")
    @Produces("application/json")
    public JSONObject getLatestVersionByEnvironmentAndComponent(
            @PathParam("environmentId") String environmentId,
            @PathParam("componentName") String componentName) 
        throws Exception {

        JSONObject result = new JSONObject();

        InventoryService inventory = InventoryService.getInstance();
        // The component is looked up by name and not by id. If no component has that name, the
        // result is an empty object.
        Component component = 
            getComponentFactory().getComponentForName(componentName);
        Environment environment = 
            getEnvironmentFactory().getEnvironmentForId(UUID.fromString(environmentId));
        // A missing environment is not reported: the read check is skipped and the
        // desired-inventory query below still runs with the given id string. An id that is not a
        // valid UUID fails earlier, in UUID.fromString.
        if (environment != null)
            environment.assertRead();
        if (component != null) {
            // Only the latest desired entries for the environment are fetched. These are then
            // filtered to this component in memory.
            List<DesiredInventoryEntry> entries =
                    inventory.getLatestDesiredEntriesForEnvironment(environmentId);
            if (!entries.isEmpty()) {
                DesiredInventoryEntry mostRecent = null;
                for (DesiredInventoryEntry entry : entries) {
                    if (component.getId().equals(entry.getComponentUuid())) {
                        // mostRecent starts as null, so the first matching entry is taken as it
                        // comes and later ones replace it only with a strictly newer date. On
                        // equal dates the earlier entry in the list wins.
                        if (mostRecent == null || entry.getDateCreated() > mostRecent.getDateCreated()) {
                            mostRecent = entry;
                        }
                    }
                }
                if (mostRecent != null) {
                    Version version = getVersionFactory().getVersionForId(mostRecent.getVersionUuid());
                    JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                    result.put("version", versionJson);
                }
            }
        }
        
        return result;
    }

    /**
     * Public helper with no HTTP annotation, so other code calls it directly. It lists every
     * desired entry for the environment, not just the latest ones, as flat objects of ids, status
     * name and role.
     */
    public JSONArray getDesiredInventoryForEnvironmentForRequest(Environment environment)
            throws Exception {
        InventoryService inventory = InventoryService.getInstance();
        List<DesiredInventoryEntry> entries =
                inventory.getDesiredEntriesForEnvironment(environment.getId().toString());
        JSONArray result = new JSONArray();
        
        for (DesiredInventoryEntry entry : entries) {
            JSONObject entryJson = new JSONObject();
            entryJson.put("componentId", entry.getComponentId());
            entryJson.put("versionId", entry.getVersionId());
            entryJson.put("statusName", entry.getStatus());
            entryJson.put("role", entry.getRoleId());
            result.put(entryJson);
        }
        
        return result;
    }

    @GET
    @Path("resourceConfiguration/{resource}")
    @Produces("application/json")
    public JSONArray getResourceConfigurationInventory(
            @PathParam("resource") ResourceParam resourceParam) 
        throws Exception {
        // ResourceParam is bound straight from the path segment by JAX-RS, so an invalid resource
        // is handled while parsing, before this method body runs.
        Resource resource = resourceParam.getValue();
        JSONArray result = new JSONArray();
        
        InventoryService inventory = InventoryService.getInstance();
        List<ResourceConfigInventoryEntry> resourceConfigEntries =
            inventory.getResourceConfigEntries(resource.getId().toString());
        for (ResourceConfigInventoryEntry entry:resourceConfigEntries) {
            String path = entry.getPropSheetPath();
            Integer version = entry.getPropSheetVersion();
            // A Handle made of the sheet path and version number restores the exact snapshot
            // recorded in the inventory, not the current sheet.
            Handle handle = new Handle(path, version);
            Persistent persistent = VCUtil.getInstance().getSession().restore(handle);
            
            // The commit number is read from the restored object's persistence data. It is then
            // resolved to a full Commit for display, so each entry costs one restore and one
            // commit lookup.
            long commitNumber = persistent.getPersistenceData().getCommit();
            Commit commit = VCUtil.getInstance().getSession().getCommit(commitNumber);
            JSONObject commitJson = CommitResource.getInstance().toJSON(commit);
            
            JSONObject entryJson = toJSON(entry);
            entryJson.put("commit", commitJson);
            
            // Only PropSheet snapshots get the extra "propSheet" JSON. Other persistent types
            // carry only the entry and commit fields.
            if (persistent instanceof PropSheet) {
                PropSheet propSheet = (PropSheet) persistent;
                JSONObject propSheetJson = PropSheetResource.getInstance().toJSON(propSheet);
                entryJson.put("propSheet", propSheetJson);
            }
            
            // Each entry is placed into a tree inside result by PersistentResource, not simply
            // appended, so result has the shape that method builds.
            PersistentResource.getInstance().addPersistentToTree(result, persistent, entryJson);
        }
        
        return result;
    }
    
    @DELETE
    @Path("resourceInventoryForComponent")
    public void deleteResourceInventoryForComponent(
            @QueryParam("resource") String resourceParamString,
            @QueryParam("component") String componentParamString,
            @QueryParam("status") String status,
            @QueryParam("version") String version) 
        throws Exception {
        InventoryService inventory = InventoryService.getInstance();
        Resource resource = new ResourceParam(resourceParamString).getValue();
        Component component = new ComponentParam(componentParamString).getValue();

        // The caller needs the "Edit Basic Settings" action on the resource before anything is
        // read or removed.
        resource.assertAction("Edit Basic Settings");

        List<ResourceInventoryEntry> entries = inventory.getResourceEntriesForResourceAndComponent(
                resource.getId().toString(), component.getId().toString());
        
        // An empty or absent version or status acts as a wildcard. Example: status "Active" with
        // no version removes every Active entry for this resource and component, whatever its
        // version.
        UUID versionId = null;
        if (!StringUtils.isEmpty(version)) {
            // The version string is resolved through the component, so only a version that belongs
            // to this component can be matched.
            versionId = component.getVersion(version).getId();
        }

        ResourceInventoryUpdater updater = InventoryService.getInstance().getResourceInventoryUpdater();
        for (ResourceInventoryEntry entry : entries) {
            if ((StringUtils.isEmpty(status) || status.equals(entry.getStatus()))
                    && (versionId == null || versionId.equals(entry.getVersionUuid()))) {
                // Entries are first selected by resource and component, but removeEntry is called
                // with the resource, version and status only.
                updater.removeEntry(resource.getId(), entry.getVersionUuid(), entry.getStatus());
            }
        }
    }

    @PUT
    @Path("/entries")
    @ProducesNoContent
    public Response createResourceInventoryEntries(String input) throws JSONException {
        // The body must be an object holding a "deploymentRequest" UUID and an "entries" array.
        // Each entry needs resourceId, componentId, versionId and status.
        JSONObject deploymentInformation = new JSONObject(input);
        
        UUID deploymentRequest = JSONUtilities.getUUIDFromJsonObject(deploymentInformation, "deploymentRequest");
        
        if (deploymentRequest == null) {
            Validation.throwBadRequest("'deploymentRequest' is a required field in the json object");
        }
        
        Environment environment = null;
        
        // The deployment request supplies the environment and application for the permission
        // checks: read and execute on the environment, read on the application. If no request is
        // found, those checks and the base-resource check below are skipped.
        ComponentProcessRequest compProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(deploymentRequest);
        if (compProcessRequest != null) {
            environment = compProcessRequest.getEnvironment();
            environment.assertRead();
            environment.assertExecute();
            Application application = compProcessRequest.getApplication();
            application.assertRead();
        }
        
        JSONArray resourceEntriesJson = JSONUtilities.getJsonArrayFromJsonObject(deploymentInformation, "entries");
        
        if (resourceEntriesJson == null) {
            Validation.throwBadRequest("Submitted JSON is missing an 'entries' JSONArray.");
        }
        
        int len = resourceEntriesJson.length();
        
        // Entries are written one by one inside the loop, so when entry i fails validation,
        // entries 0 to i-1 have already been passed to the updater.
        ResourceInventoryUpdater updater = InventoryService.getInstance().getResourceInventoryUpdater();

        // Caches status lookups by name, so each distinct status name is fetched and checked once
        // per request, however many entries use it.
        Map<String,Status> name2status = new HashMap<String,Status>();
        for (int i = 0; i < len; i++) {
            JSONObject resourceEntryJson = resourceEntriesJson.getJSONObject(i);
           
            UUID resourceId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "resourceId");
            if (resourceId == null) {
                Validation.throwBadRequest("entry " + i + " is missing a valid UUID for 'resourceId'");
            }
            else { // check that the resource exists and lies under the environment's base resources
                // The resource lookup and ancestry check run as the system user. The caller's user
                // is put back in the finally block, so a rejected entry or an exception does not
                // leave the system user in place.
                SecurityUser currentUser = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());

                    Resource resource = getResourceFactory().getResourceForId(resourceId);
                    if (resource == null) {
                        Validation.throwBadRequest("entry " + i + " has a 'resourceId' that matches no resource");
                    }
                    String resourcePath = resource.getPath();
                    if (environment != null) {
                        List<Resource> baseResources = environment.getBaseResources();
                        boolean underBase = false;
                        // A resource is accepted when any base resource of the environment is an
                        // ancestor of its path. The loop goes through every base resource even
                        // after a match.
                        for (Resource baseResource : baseResources) {
                            if (baseResource.isAncestorOf(resourcePath)) {
                                underBase = true;
                            }
                        }
                        if (!underBase) {
                            Validation.throwBadRequest("Resource " + resource.getName() + " does not belong to Environment " + environment.getName());
                        }
                    }                	
                } finally {
                    UserLookup.setUser(currentUser);
                }
            }
            UUID componentId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "componentId");
            if (componentId == null) {
                Validation.throwBadRequest("entry " + i + " is missing a valid UUID for 'componentId'");
            }
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "versionId");
            if (versionId == null) {
                Validation.throwBadRequest("entry "+i+" is missing a valid UUID for 'versionId'");
            }
            String statusName = JSONUtilities.getStringFromJsonObject(resourceEntryJson, "status");
            if (statusName == null) {
                Validation.throwBadRequest("entry "+i+" is missing a valid 'status'.");
            }
            // containsKey is checked before the lookup, and the put runs only after the status is
            // found, so a failed lookup is never cached.
            if (!name2status.containsKey(statusName)) { //validate status
                Status status = getStatusFactory().getInventoryStatus(statusName);
                if (status == null) {
                    Validation.throwBadRequest("No status exists with name '"+statusName+"'.");
                }
                name2status.put(statusName, status);
            }


            // Whether the status is unique decides which updater method is used: addUniqueEntry
            // for unique statuses, addEntry otherwise. The deployment request id is recorded with
            // the entry either way.
            if (name2status.get(statusName).isUnique()) {
                updater.addUniqueEntry(resourceId, componentId, versionId, statusName, deploymentRequest);
            }
            else {
                updater.addEntry(resourceId, componentId, versionId, statusName, deploymentRequest);
            }
        }
        
        return Response.noContent().build();
    }

    
    @DELETE
    @Path("/entries")
    @ProducesNoContent
    public Response deleteResourceInventoryEntries(String input) throws JSONException {
        // The body here is a bare array, and each element carries its own deploymentRequest. The
        // permission checks therefore run again for each element, which may name different
        // requests.
        JSONArray resourceEntriesJson = new JSONArray(input);
        int len = resourceEntriesJson.length();
        ResourceInventoryUpdater updater = InventoryService.getInstance().getResourceInventoryUpdater();

        for (int i = 0; i < len; i++) {
            JSONObject resourceEntryJson = resourceEntriesJson.getJSONObject(i);
           
            UUID deploymentRequestId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "deploymentRequest");
            
            if (deploymentRequestId == null) {
                Validation.throwBadRequest("'deploymentRequest' is a required field in the json object");
            }
            Environment environment = null;
            ComponentProcessRequest compProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(deploymentRequestId);
            if (compProcessRequest != null) {
                environment = compProcessRequest.getEnvironment();
                environment.assertRead();
                environment.assertExecute();
                Application application = compProcessRequest.getApplication();
                application.assertRead();
            }
            
            UUID resourceId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "resourceId");
            if (resourceId == null) {
                Validation.throwBadRequest("entry " + i + " is missing a valid UUID for 'resourceId'");
            }
            else if (environment != null) { // check that the resource lies under the environment's base resources
                SecurityUser currentUser = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());

                    Resource resource = getResourceFactory().getResourceForId(resourceId);
                    if (resource != null) {
                        String resourcePath = resource.getPath();
                        List<Resource> baseResources = environment.getBaseResources();
                        boolean underBase = false;
                        for (Resource baseResource : baseResources) {
                            if (baseResource.isAncestorOf(resourcePath)) {
                                underBase = true;
                            }
                        }
                        if (!underBase) {
                            Validation.throwBadRequest("Resource " + resource.getName() + " does not belong to Environment " + environment.getName());
                        }
                    }
                } finally {
                    UserLookup.setUser(currentUser);
                }
            }
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "versionId");
            if (versionId == null) {
                Validation.throwBadRequest("entry "+i+" is missing a valid UUID for 'versionId'");
            }
            String status = JSONUtilities.getStringFromJsonObject(resourceEntryJson, "status");
            if (status == null) {
                Validation.throwBadRequest("entry "+i+" is missing a valid 'status'.");
            }
            // Removal is keyed only by resource, version and status. No componentId is read, and
            // the deployment request is used only for the checks above.
            updater.removeEntry(resourceId, versionId, status);
        }
        
        return Response.noContent().build();
    }
    
    /**
     * The factories are fetched from FactoryLookup on every call, not cached. The static ones are
     * the ones the static toJSON helpers need.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private static ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    private static StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private static VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
    
}
