/*
 * Serves the REST endpoints under /inventory/desiredInventory for reading, creating and deleting
 * desired inventory entries, each pairing an environment with a component, a version, a status
 * name and an optional role and deployment request. Storage goes through InventoryService and its
 * DesiredInventoryUpdater; referenced objects are checked first through the param classes and the
 * factory lookups. Create paths call addUniqueEntry or addEntry depending on the Status object's
 * isUnique flag. Deletes assert execute permission on an environment when that environment can be
 * resolved. Static toJSON methods give a detailed form (objects resolved as the system user, plus
 * compliancy counts) and a cheaper list form holding only ids.
 */
package com.torrotix.ds.web.rest.inventory;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.web.annotations.ProducesNoContent;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.DesiredInventoryEntryCompliancyReport;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Typed on DesiredInventoryEntry so the AbstractResource base can serialize entries through
 * getBasicJSON and toResponse.
 */
@Path("/inventory/desiredInventory")
public class DesiredInventoryResource extends AbstractResource<DesiredInventoryEntry> {

    private static final Logger log = Logger.getLogger(DesiredInventoryResource.class);

    /**
     * Injected per request by JAX-RS; the table endpoint hands it to DeployTableFilter so the
     * filter can read the query parameters.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Resolves the request, environment, version and component and runs a compliancy report while
     * acting as the system user, so these lookups do not depend on the caller's permissions. The
     * caller is restored in the finally block even when a lookup throws. Version and component
     * stay null for an entry at the environment's top level.
     */
    public static JSONObject toJSON(DesiredInventoryEntry inventoryEntry) throws Exception {
        JSONObject result = new JSONObject();

        DeploymentRequest request = null;
        Snapshot snapshot = null;
        Version version = null;
        Component component = null;
        Environment environment = null;
        CompliancyReport report = null;

        // Captured before the switch so the finally block can put the caller back.
        SecurityUser currentUser = UserLookup.getUser();

        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // The request UUID is optional; without it the output has no deploymentRequestId key
            // and the snapshot stays null.
            if (inventoryEntry.getRequestUuid() != null) {
                request = getDeployRuntimeFactory().getDeploymentRequest(inventoryEntry.getRequestUuid());
            }

            environment = getEnvironmentFactory().getEnvironmentForId(inventoryEntry.getEnvironmentUuid());
            // If the desired inventory is not bound to an environment, the desired runtime entry is the
            // environment's top level. In this case, our version will be null, and our component will have
            // the same id as the environment's application id
            if (!inventoryEntry.getComponentUuid().equals(environment.getApplication().getId())) {
                // The component is taken from the looked-up version, not from the entry's
                // component UUID.
                version = FactoryLookup.getDeployConfigFactory().getVersionForId(inventoryEntry.getVersionUuid());
                component = version.getComponent();
            }
            if (request != null) {
                // The snapshot comes from the root of the request chain, not from this entry's own
                // request.
                snapshot = request.getRootRequest().getSnapshot();
            }

            // Assume we want compliancy stats
            report = new DesiredInventoryEntryCompliancyReport(inventoryEntry);
            // Runs here, inside the system-user block, so the counts read by toJSON(report) below
            // are already filled.
            report.run();
        }
        finally {
            // The object serialization below runs as the restored caller, not as the system user.
            UserLookup.setUser(currentUser);
        }

        result.put("id", inventoryEntry.getId());
        if (request != null) {
            result.put("deploymentRequestId", request.getId().toString());
        }
        result.put("environment", EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        // For a top-level entry both version and component are null here and are passed to the
        // serializers as they are.
        result.put("version", VersionResource.getInstance().toJSON(version));
        result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("compliancy", toJSON(report));
        result.put("snapshot", SnapshotResource.getInstance().toJSON(snapshot));
        result.put("compliancy", toJSON(report));
        result.put("date", inventoryEntry.getDateCreated());

        // Only the status name is stored on the entry, so it is resolved to a Status object
        // through the factory each time.
        String statusName = inventoryEntry.getStatus();
        Status status = getStatusFactory().getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));
        return result;
    }

    /**
     * List form: the referenced objects appear as raw ids read from the entry, with no user switch
     * and no compliancy report; only the status is looked up.
     */
    private static JSONObject toJSONListHelper(DesiredInventoryEntry inventoryEntry) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", inventoryEntry.getId());
        if (inventoryEntry.getRequestId() != null) {
            result.put("deploymentRequestId", inventoryEntry.getRequestId());
        }
        result.put("environment", inventoryEntry.getEnvironmentId());
        result.put("version", inventoryEntry.getVersionId());
        result.put("component", inventoryEntry.getComponentId());
        result.put("date", inventoryEntry.getDateCreated());

        String statusName = inventoryEntry.getStatus();
        Status status = getStatusFactory().getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));
        return result;

    }

    /**
     * Applies the list form to each entry in order; an empty list gives an empty array.
     */
    public static JSONArray toJSON(List<DesiredInventoryEntry> inventoryEntries) throws Exception {
        JSONArray result = new JSONArray();

        for (DesiredInventoryEntry entry : inventoryEntries) {
            JSONObject obj = toJSONListHelper(entry);
            result.put(obj);
        }
        return result;
    }

    /**
     * @return the environment's desired inventory, each entry in the form of toJSON(entry)
     */
    public static JSONArray toJSONArray(Environment environment) throws Exception {
        // Unlike toJSON(List), this uses the detailed form, so each element costs the lookups and
        // a compliancy report run.
        JSONArray result = new JSONArray();
        for (DesiredInventoryEntry entry : environment.getDesiredInventory()) {
            result.put(toJSON(entry));
        }
        return result;
    }

    /**
     * Reads the report's counts as they stand; toJSON(entry) calls run() before using this.
     */
    public static JSONObject toJSON(CompliancyReport report) throws Exception {
        JSONObject result = new JSONObject();
        result.put("missingCount", report.getMissingEntryCount());
        result.put("correctCount", report.getCorrectEntryCount());
        result.put("desiredCount", report.getDesiredEntryCount());

        return result;
    }

    @Override
    protected JSONObject getBasicJSON(DesiredInventoryEntry target) throws Exception {
        // The base class receives the detailed form, including the compliancy counts.
        return toJSON(target);
    }

    /**
     * The path id is tried first as an environment, giving a JSON array of detailed entries; if
     * that throws WebApplicationException, it is tried as an entry UUID, giving a single object.
     * So an environment id returns "[{...},{...}]" and an entry id returns "{...}".
     */
    @GET
    @Path("/{entryId}")
    @Produces("application/json")
    public String getDesiredInventory(@PathParam("entryId") String entryId) throws Exception {
        String result = null;

        // First try to treat the input ID as an environment ID
        try {
            // A WebApplicationException from any step in this block selects the entry path; other
            // exception types propagate without a fallback.
            EnvironmentParam param = new EnvironmentParam(entryId);
            Environment environment = param.getValue();

            JSONArray result_array = new JSONArray();
            InventoryService inventory = InventoryService.getInstance();

            // Passes the resolved environment's own id rather than the raw path text.
            List<DesiredInventoryEntry> entries = inventory.getDesiredEntriesForEnvironment(environment.getId().toString());

            for (DesiredInventoryEntry entry : entries) {
                result_array.put(toJSON(entry));
            }

            result = result_array.toString();
        }
        // If that didn't work; try to treat the id as an entry ID
        catch (WebApplicationException e) {
            log.warn("Could not retrieve desired inventory for environment. Attempting to retrive single entry by id");

            UUID entryUuid = null;
            try {
                // Input that is not a UUID re-throws the environment error, so the client sees the
                // first failure.
                entryUuid = UUID.fromString(entryId);
            }
            catch (IllegalArgumentException iae) {
                // Not an entry ID either; re-throw the original exception
                throw e;
            }
            // An unknown entry UUID also re-throws the environment error.
            DesiredInventoryEntry entry = InventoryService.getInstance().getDesiredEntry(entryUuid);
            if (entry == null) {
                // Re-throw the original exception
                throw e;
            }

            result = toJSON(entry).toString();
        }

        return result;
    }


    /**
     * Body fields: environment, version, component and status are required; role and request are
     * optional. For example, a body with only status "X" still fails when ComponentParam resolves
     * the missing component value.
     */
    @PUT
    @Produces("application/json")
    public JSONObject createDesiredInventoryEntry(String jsonString) throws Exception {
        JSONObject json = new JSONObject(jsonString);

        String envString = JSONUtilities.getStringFromJsonObject(json, "environment");
        String versionString = JSONUtilities.getStringFromJsonObject(json, "version");
        String componentString = JSONUtilities.getStringFromJsonObject(json, "component");
        String statusName = JSONUtilities.getStringFromJsonObject(json, "status");
        String roleId = JSONUtilities.getStringFromJsonObject(json, "role");
        String requestId = JSONUtilities.getStringFromJsonObject(json, "request");

        // Checked before any lookup, so a missing status is reported first.
        if (statusName == null) {
            throw new TranslatableException("No status name provided");
        }

        // The resolution order (component, version, environment) decides which error a body with
        // several bad ids reports.
        Component component = new ComponentParam(componentString).getValue();
        Version version = new VersionParam(versionString).getValue();
        Environment environment = new EnvironmentParam(envString).getValue();

        Status status = getStatusFactory().getInventoryStatus(statusName);

        // An unknown status name is rejected before any comparison or storage.
        if (status == null) {
            throw new TranslatableException("No status exists with name %s", statusName);
        }

        // ObjectUtils.equals accepts null on either side; a version from another component is
        // rejected with a translated IllegalArgumentException.
        if (!ObjectUtils.equals(version.getComponent(), component)) {
            throw new IllegalArgumentException(TranslateUtil.getInstance().getValue(
                            "The version: %s does not belong to the component: %s",
                            version.getName(),
                            component.getName()));
        }

        UUID roleUUID = null;
        if (roleId != null) {
            // A malformed role id throws IllegalArgumentException here, before anything is stored.
            roleUUID = UUID.fromString(roleId);
            getResourceFactory().getResourceRoleForId(roleUUID);
        }

        UUID requestUUID = null;
        if (requestId != null) {
            // A malformed request id also throws IllegalArgumentException, before anything is
            // stored.
            requestUUID = UUID.fromString(requestId);
            getDeployRuntimeFactory().getDeploymentRequest(requestUUID);
        }

        DesiredInventoryEntry result = null;

        // The status object's isUnique flag picks which updater method stores the entry; both
        // receive the same arguments.
        if (status.isUnique()) {
            result = InventoryService.getInstance().getDesiredInventoryUpdater().addUniqueEntry(
                environment.getId(),
                roleUUID,
                component.getId(),
                version.getId(),
                statusName,
                requestUUID);
        }
        else {
            result = InventoryService.getInstance().getDesiredInventoryUpdater().addEntry(
                environment.getId(),
                roleUUID,
                component.getId(),
                version.getId(),
                statusName,
                requestUUID);
        }

        // Returns the stored entry in the detailed form, compliancy counts included.
        return toJSON(result);
    }

    /**
     * Batch add: one deploymentRequest UUID applies to every element, and the role is always null.
     * Each element is checked and then added before the next element is read.
     */
    @PUT
    @Path("/entries")
    @ProducesNoContent
    public Response createDesiredInventoryEntries(String input) throws JSONException {
        /*
         * JSON Mapping
         * {
         *   // Required; used for every added entry
         *   "deploymentRequest":<deploymentRequestUUID>,
         *
         *   "entries":[{ // JSON Array
         *
         *     // Each environment needs to exist
         *     "environmentId":<environment.id>,
         *
         *     // Must exist
         *     "componentId":<deployed.component.id>,
         *
         *     // Must exist
         *     "versionId":<version.id>,
         *
         *     "status":<status.name>
         *   }]
         * }
         */

        final JSONObject deploymentInformation = new JSONObject(input);

        // Check that the deployment request is given
        final UUID deploymentRequest = JSONUtilities.getUUIDFromJsonObject(deploymentInformation, "deploymentRequest");
        // The request id must parse as a UUID; a missing or malformed value ends in a bad-request
        // error before any entry is read.
        if (deploymentRequest == null) {
            Validation.throwBadRequest("'deploymentRequest' is a required field in the json object");
        }

        final JSONArray inventoryEntriesJson = JSONUtilities.getJsonArrayFromJsonObject(deploymentInformation, "entries");
        if (inventoryEntriesJson == null) {
            // A body without an "entries" array is rejected before anything is added.
            Validation.throwBadRequest("Submitted JSON is missing an 'entries' JSONArray.");
        }

        // With zero entries the loop is skipped and 204 is still returned.
        final int len = inventoryEntriesJson.length();

        // Make sure that each resourceEntry contains a valid envId, componentId, componentVersionId, and status name
        final Map<String, Status> name2status = new HashMap<String, Status>();
        // Fetched once and reused for every element.
        final DesiredInventoryUpdater updater = InventoryService.getInstance().getDesiredInventoryUpdater();

        for (int i = 0; i < len; i++) {
            JSONObject inventoryEntryJson = inventoryEntriesJson.getJSONObject(i);

            // Verify the resource environment is valid
            UUID environmentId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "environmentId");
            if (environmentId == null) {
                Validation.throwBadRequest("entry " + i + " is missing a valid UUID for 'environmentId'");
            }

            // The resolved environment is discarded; the call only serves as an existence check
            // that fails for an unknown id.
            new EnvironmentParam(environmentId).getValue();

            // Verify the component is valid
            UUID componentId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "componentId");
            if (componentId == null) {
                Validation.throwBadRequest("entry " + i + " is missing a valid UUID for 'componentId'");
            }

            // Same existence check for the component; its value is not kept.
            new ComponentParam(componentId).getValue();

            // Verify the version is valid
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "versionId");
            if (versionId == null) {
                Validation.throwBadRequest("entry " + i + " is missing a valid UUID for 'versionId'");
            }

            // Same check for the version; unlike the single create, the version is not compared
            // with the component.
            new VersionParam(versionId).getValue();

            // Verify the status is valid
            String statusName = JSONUtilities.getStringFromJsonObject(inventoryEntryJson, "status");
            if (statusName == null) {
                Validation.throwBadRequest("entry " + i + " is missing a valid 'status'");
            }
            Status status = getStatusFactory().getInventoryStatus(statusName);
            // name2status keeps the first Status resolved for each name, and the add below reads
            // uniqueness from this map; an unknown name is rejected before its entry is added.
            if (!name2status.containsKey(statusName)) {
                status = getStatusFactory().getInventoryStatus(statusName);

                if (status == null) {
                    Validation.throwBadRequest("No status exists with name '" + statusName + "'");
                }

                name2status.put(statusName, status);
            }

            // add the entry
            if (name2status.get(statusName).isUnique()) {
                // Role is null for every batch entry, and the shared deploymentRequest UUID is
                // attached to each.
                updater.addUniqueEntry(environmentId, null, componentId, versionId, statusName, deploymentRequest);
            }
            else {
                updater.addEntry(environmentId, null, componentId, versionId, statusName, deploymentRequest);
            }
        }

        // 204 No Content once every element has been added.
        return Response.noContent().build();
    }

    /**
     * Parses the id, asserts execute permission on the entry's environment when the entry is
     * found, then removes it. A malformed id throws IllegalArgumentException from UUID.fromString
     * before any lookup.
     */
    @DELETE
    @Path("/{entryId}")
    public void deleteDesiredInventoryEntry(@PathParam("entryId") String entryId) {
        InventoryService inventoryService = InventoryService.getInstance();
        //make sure the user can execute on the desired entry's environment
        UUID entryUuid = UUID.fromString(entryId);

        // The environment is reached through the entry's string environment id.
        DesiredInventoryEntry desiredInventoryEntry = InventoryService.getInstance().getDesiredEntry(entryUuid);
        if (desiredInventoryEntry != null) {
            String envId = desiredInventoryEntry.getEnvironmentId();
            EnvironmentParam param = new EnvironmentParam(envId);
            Environment environment = param.getValue();
            environment.assertExecute();
        }
        else {
            // When the entry is not found, no permission check is made; only this warning is
            // logged.
            log.warn("Could not retrieve desired inventory to verify the permissions for the enviroment configured to it.");
        }

        // Removal is called whether or not the lookup above found the entry.
        inventoryService.getDesiredInventoryUpdater().removeEntry(UUID.fromString(entryId));

    }

    /**
     * The body is a bare JSON array. An element that has an "entryId" key is removed by id,
     * whatever its other fields; any other element is removed by environment, version and status.
     * Elements are processed in order, each removed before the next is read.
     */
    @DELETE
    @Path("/entries")
    @ProducesNoContent
    public Response deleteDesiredInventoryEntries(String input) throws JSONException {
        /*
         * JSON Mapping
         * [{ // JSON Array
         *
         *   "entryId":<desired.entry.id>
         *
         *   // or, without an entryId:
         *   "environmentId":<environment.id>,
         *   "componentId":<component.id>,
         *   "versionId":<version.id>,
         *   "status":<status.name>
         * }]
         */

        JSONArray inventoryEntriesJson = new JSONArray(input);

        final int len = inventoryEntriesJson.length();

        final DesiredInventoryUpdater updater = InventoryService.getInstance().getDesiredInventoryUpdater();
        for (int i = 0; i < len; i++) {
            JSONObject inventoryEntryJson = inventoryEntriesJson.getJSONObject(i);

            // The key being present selects the id path; an entryId that is not a valid UUID is a
            // bad request, not a fall-through to the field path.
            if (inventoryEntryJson.has("entryId")) {
                UUID entryId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "entryId");
                if (entryId == null) {
                    Validation.throwBadRequest("entry " + i + " 'entryId' is not a valid UUID");
                }

                //make sure the user can execute on the desired entry's environment
                DesiredInventoryEntry desiredInventoryEntry = InventoryService.getInstance().getDesiredEntry(entryId);
                // As in the single delete, the permission check is made only when the entry is
                // found.
                if (desiredInventoryEntry != null) {
                    final EnvironmentParam entryEnvParam = new EnvironmentParam(desiredInventoryEntry.getEnvironmentId());
                    final Environment entryEnvironment = entryEnvParam.getValue();
                    entryEnvironment.assertExecute();
                }
                else {
                    log.warn("Could not retrieve desired inventory to verify the permissions for the enviroment configured to it.");
                }

                // remove the entry
                updater.removeEntry(entryId);
            }
            else {
                // Verify the resource environment is valid
                UUID environmentId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "environmentId");
                if (environmentId == null) {
                    Validation.throwBadRequest("entry " + i + " is missing an 'environmentId'.");
                }

                final EnvironmentParam envParam = new EnvironmentParam(environmentId);
                final Environment environment = envParam.getValue();
                // Permission on the named environment is asserted before the remaining fields are
                // read.
                environment.assertExecute();

                // Verify the component is valid
                UUID componentId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "componentId");
                if (componentId == null) {
                    Validation.throwBadRequest("entry " + i + " is missing a valid 'componentId'.");
                }

                // Verify the version is valid
                UUID versionId = JSONUtilities.getUUIDFromJsonObject(inventoryEntryJson, "versionId");
                if (versionId == null) {
                    Validation.throwBadRequest("entry " + i + " is missing a valid 'versionId'.");
                }

                // The removal call takes the environment, a null role, the version and the status
                // name.
                String status = JSONUtilities.getStringFromJsonObject(inventoryEntryJson, "status");
                if (status == null) {
                    Validation.throwBadRequest("entry " + i + " is missing a 'status'.");
                }

                // remove the entry
                updater.removeEntry(environmentId, null, versionId, status);
            }
        }

        // 204 No Content after every element has been processed.
        return Response.noContent().build();
    }

    /**
     * Asserts execute permission on the environment, then removes each of its desired entries and
     * returns their ids, for example {"removedEntries":["<id1>","<id2>"]} for two entries, or an
     * empty array when there are none.
     */
    @DELETE
    @Path("/{environmentId}/removeAll")
    @Produces("application/json")
    public JSONObject removeAllDesiredEntriesForEnvironment(@PathParam("environmentId") String environmentId) throws JSONException {

        final EnvironmentParam envParam = new EnvironmentParam(environmentId);
        final Environment environment = envParam.getValue();
        // Checked before any entry is listed or removed.
        environment.assertExecute();

        final DesiredInventoryUpdater updater = InventoryService.getInstance().getDesiredInventoryUpdater();

        JSONObject jsonObject = new JSONObject();
        JSONArray entries = new JSONArray();
        List<DesiredInventoryEntry> environmentEntries =
                        InventoryService.getInstance().getDesiredEntriesForEnvironment(environmentId);
        // Each entry is removed before its id is recorded, so an exception partway through ends
        // the call without a response body.
        for (DesiredInventoryEntry e : environmentEntries) {
            updater.removeEntry(e.getId());
            entries.put(e.getId().toString());
        }
        jsonObject.put("removedEntries", entries);

        return jsonObject;
    }


    /**
     * Needs an environmentId query filter; each of its values is parsed as a UUID and looked up
     * before the filtered result is serialized with the requested output types.
     */
    @GET
    @Path("/table")
    @Produces("application/json")
    public Response getDesiredInventoryForTable(@Context HttpServletRequest request)
            throws Exception {

        // Built from the injected uriInfo and the servlet request.
        DeployTableFilter<DesiredInventoryEntry> filter = new DeployTableFilter<DesiredInventoryEntry>(uriInfo, request, DesiredInventoryEntry.class);

        // validate that each environment exists
        QueryFilter.Filter envIdFilter = filter.getFilter("environmentId");
        // Without an environmentId filter the request fails with a translatable message wrapping
        // an IllegalArgumentException.
        if (envIdFilter == null) {
            throw new TranslatableException(
                    "Must specify at least one environment id as a query parameter.",
                            new IllegalArgumentException("environment.id query parameter must be specified."));
        }

        List<Object> environmentIdObjects = envIdFilter.getValues();
        for (Object idObject : environmentIdObjects) {
            // Values are read through toString; a value that is not a UUID throws
            // IllegalArgumentException here.
            UUID id = UUID.fromString(idObject.toString());
            // this lookup fails if the environment doesn't exist, so no
            // inventory lookup is done for unknown environments
            getEnvironmentFactory().getEnvironmentForId(id);
        }



        // Runs the filtered query only after every environment id has been looked up.
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    // convenience method
    private static DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    // convenience method
    private ResourceFactory getResourceFactory() {
        // The only non-static helper; it is called only from createDesiredInventoryEntry, while
        // the static helpers also serve the static toJSON methods.
        return FactoryLookup.getResourceFactory();
    }

    // convenience method
    private static EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    // convenience method
    private static StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
