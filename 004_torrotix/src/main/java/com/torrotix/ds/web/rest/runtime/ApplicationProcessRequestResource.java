/*
 * Serves the REST endpoints under /deploy/applicationProcessRequest. They read application process
 * requests as JSON, list them for a table, edit their properties, repeat them and revoke their
 * approval. Three overrides build the basic, linked and extended JSON for one request. Most
 * endpoints get the request from an ApplicationProcessRequestParam path parameter, check
 * permissions with assert calls and hand the work to factories from FactoryLookup. The three
 * inventory-change endpoints use the same lookup, either by snapshot or by version list.
 * configurationChanges compares the resolved properties of a newly built component request with
 * those of the request stored in inventory.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestStatus;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.calendar.CalendarEntryResource;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentPropSheetResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/applicationProcessRequest")
public class ApplicationProcessRequestResource
    extends AbstractResource<ApplicationProcessRequest> {

    /**
     * Used only by getExtendedJSON, to log trace lookups that fail without failing the whole
     * response.
     */
    private static final Logger log = Logger.getLogger(ApplicationProcessRequestResource.class);
    
    public static ApplicationProcessRequestResource getInstance() {
        return new ApplicationProcessRequestResource();
    }
    
    /**
     * Looks the factory up on every call instead of caching it in a field.
     */
    private ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return FactoryLookup.getApplicationProcessRequestFactory();
    }

    /**
     * Injected by JAX-RS. The table endpoint declares its own uriInfo parameter, which shadows
     * this field inside that method.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Writes the request's own fields first, then either workflow timing and state or a status
     * computed from the calendar entry. With metadata the state goes under the key "state".
     * Without metadata it goes under "status", with the request's own result, so clients must
     * check both keys.
     */
    @Override
    protected JSONObject getBasicJSON(ApplicationProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("submittedTime", target.getSubmittedTime());
        result.put("traceId", target.getTraceId());
        // The userName key is left out when the request has no user.
        SecurityUser user = target.getUser();
        if (user != null) {
            result.put("userName", user.getDisplayName());
        }
        result.put("onlyChanged", target.isOnlyChanged());
        result.put("description", target.getDescription());
        if (target.getWorkflowMetadata() != null) {
            result.put("startTime", target.getWorkflowMetadata().getStartTime());
            result.put("result", target.getWorkflowMetadata().getResult());
            result.put("state", target.getWorkflowMetadata().getStatus());
            result.put("paused", target.getWorkflowMetadata().isPaused());
            result.put("endTime", target.getWorkflowMetadata().getEndTime());
            result.put("duration", target.getWorkflowMetadata().getDuration());
        } else {
            result.put("result", target.getResult());
            result.put("status", getApplicationProcessRequestStatus(target));
        }
        return result;
    }
    
    /**
     * Writes id and name pairs for the application, process and environment, and adds snapshot,
     * approval and calendar entry only when they are present. The application and environment are
     * expected to be non-null, since their getters are called with no check.
     */
    @Override
    protected JSONObject getLinkedJSON(ApplicationProcessRequest target)
            throws Exception {
        JSONObject result = new JSONObject();
        Application application = target.getApplication();
        JSONObject appJson = new JSONObject()
            .put("id", application.getId())
            .put("name", application.getName());
        result.put("application", appJson);
        // Saves the caller's user so that the finally block can put it back. The process is then
        // loaded as the system user. Without the restore, later UserLookup.getUser calls would
        // keep returning the system user, even after an exception.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            ApplicationProcess applicationProcess = target.getApplicationProcess();
            JSONObject appProcJson = new JSONObject()
                .put("id", applicationProcess.getId())
                .put("name", applicationProcess.getName())
                .put("version", applicationProcess.getPersistenceData().getRelativeVersion());
            result.put("applicationProcess", appProcJson);
        }
        finally {
            UserLookup.setUser(user);
        }
        Environment environment = target.getEnvironment();
        JSONObject envJson = new JSONObject()
            .put("id", environment.getId())
            .put("name", environment.getName());
        result.put("environment", envJson);
        Snapshot snapshot = target.getSnapshot();
        if (snapshot != null) {
            JSONObject snapJson = new JSONObject()
                .put("id", snapshot.getId())
                .put("name", snapshot.getName());
            result.put("snapshot", snapJson);
        }
        Approval approval = target.getApproval();
        if (approval != null) {
            // The approval is rendered by ApprovalResource with both BASIC and EXTENDED output.
            // The calendar entry goes under the key "entry".
            result.put("approval", ApprovalResource.getInstance().toJSON(approval,
                    JSONOutputType.BASIC, JSONOutputType.EXTENDED));
        }
        CalendarEntry calendarEntry = target.getCalendarEntry();
        if (calendarEntry != null) {
            result.put("entry", CalendarEntryResource.getInstance().toJSON(calendarEntry));
        }
        return result;
    }
    
    /**
     * Order matters here. An entry that has not fired is SCHEDULED even if it is cancelled,
     * because cancellation is checked only after firing. A null calendar entry gives CANCELLED or UNKNOWN. From
     * getBasicJSON this runs only when workflow metadata is null, so a fired, uncancelled request
     * is RUNNING there.
     */
    ApplicationProcessRequestStatus getApplicationProcessRequestStatus(
            ApplicationProcessRequest target) {
        // Worked cases. A fired and cancelled entry gives CANCELLED. No entry and a result of
        // CANCELED gives CANCELLED. A fired, uncancelled entry with null metadata gives RUNNING.
        // The same entry with metadata present gives UNKNOWN. No entry and any other result gives
        // UNKNOWN.
        CalendarEntry calendarEntry = target.getCalendarEntry();
        if (calendarEntry != null && !calendarEntry.isFired()) {
            return ApplicationProcessRequestStatus.SCHEDULED;
        }
        else if ((calendarEntry != null && calendarEntry.isCancelled())
                || target.getResult() == ExecutionResult.CANCELED) {
            return ApplicationProcessRequestStatus.CANCELLED;
        }
        else if (calendarEntry != null && calendarEntry.isFired()
                && target.getWorkflowMetadata() == null) {
            return ApplicationProcessRequestStatus.RUNNING;
        }
        
        return ApplicationProcessRequestStatus.UNKNOWN;
    }
    
    /**
     * Adds the root activity trace, the deployment request id, the error property and the
     * context's properties. If the trace cannot be read, the problem is logged and the rootTrace
     * key is left out, so the rest of the JSON is still returned.
     */
    @Override
    protected JSONObject getExtendedJSON(ApplicationProcessRequest target)
            throws Exception {
        JSONObject result = new JSONObject();
        try {
            // Both a missing trace and a trace without a root skip rootTrace. Runtime and JSON
            // exceptions raised while reading or rendering the trace are caught below.
            WorkflowTrace trace = target.getTrace();        
            if (trace != null) {
                ActivityTrace rootActivityTrace = trace.getRoot();
    
                if (rootActivityTrace != null) {
                    result.put("rootTrace", WorkflowTraceResource.getInstance().toJSON(rootActivityTrace));
                }
            }
        }
        catch (RuntimeException rte) {
            log.error("Caught a runtime exception when trying to retrieve "
                    + "workflow for an Application Process Request.",
                    rte);
        }
        catch (JSONException jex) {
            log.error("Caught a JSON exception when trying to retrieve "
                    + "workflow for an Application Process Request.",
                    jex);
        }
        
        DeploymentRequest deploymentRequest = target.getDeploymentRequest();
        if (deploymentRequest != null) {
            result.put("deploymentRequestId", deploymentRequest.getId());
        }
        // The error comes from the request's own prop sheet. contextProperties comes from the
        // context's prop sheet only, unlike the /properties endpoint, which returns every value in
        // the context.
        String error = target.getPropSheet().getPropValue("error");
        result.put("error", error);
        result.put("contextProperties",
                PropSheetResource.getInstance().getPropValues(target.getContext().getPropSheet()));
        return result;
    }

    /**
     * Accepts only UUID ids. Any other type throws IllegalArgumentException naming its class. A
     * null id fails the instanceof test and then throws NullPointerException from getClass.
     */
    @Override
    public ApplicationProcessRequest restore(Object id) {
        if (id instanceof UUID) {
            return getDeployRuntimeFactory()
                    .getApplicationProcessRequest((UUID)id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
    
    /**
     * Builds the full JSON with every output type, then asserts read permission before returning.
     * A failed check throws, so the built JSON is never sent.
     */
    @GET
    @Path("/{applicationProcessRequestId}")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequest(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam)
            throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        
        JSONObject result = toJSON(request, JSONOutputType.ALL);
        
        request.assertRead();
       
        return result;
    }
    
    /**
     * Lists requests for a table, limited to a set of environments by a subquery. With only
     * application ids, the environments are those of the given applications. With environment ids,
     * the environments are exactly those ids. With only a deployment request id, the subquery has
     * no restriction, so it matches every environment the environment factory's criteria return.
     * Example: application.id=a,b keeps requests whose environment belongs to application a or b.
     */
    @GET
    @Path("/table")
    @Produces("application/json")
    public Response getApplicationProcessRequestsForTable(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {

        DeployTableFilter<ApplicationProcessRequest> filter = new DeployTableFilter<ApplicationProcessRequest>(uriInfo,
                request, ApplicationProcessRequest.class);
        QueryFilter.Filter appIdFilter = filter.getFilter("application.id");
        QueryFilter.Filter envIdFilter = filter.getFilter("environment.id");
        QueryFilter.Filter depReqIdFilter = filter.getFilter("deploymentRequest.id");
        List<UUID> applicationIds = null;
        List<UUID> environmentIds = null;

        // The main criteria comes from the filter, so the filter's own conditions, paging and
        // ordering apply to it. The environment subquery below is added as one more condition.
        Criteria criteria = filter.createCriteria();
        // start of environment applicationprocessrequest lookup code
        DetachedCriteria envCriteria = FactoryLookup.getEnvironmentFactory()
                .generateDetachedCriteria(Environment.class);
        // Projects only the environment id, because Subqueries.propertyIn needs a single-column
        // subquery to compare environment.id against.
        envCriteria.setProjection(Projections.property("id"));

        // at least one of application.id, environment.id or deploymentRequest.id must be given
        if (appIdFilter == null
                && envIdFilter == null
                && depReqIdFilter == null) {
            throw new TranslatableException("Must specify at least one application id or environment id or deployment request id as a query parameter.",
                    new IllegalArgumentException("application.id or environment.id or deployment request id query parameter must be specified."));
        }
        else if (appIdFilter != null
                && envIdFilter == null) {
            List<Object> applicationIdObjects = appIdFilter.getValues();
            applicationIds = new ArrayList<UUID>();
            for (Object idObject : applicationIdObjects) {
                // Values arrive as objects and are parsed from their string form. A value that is
                // not a UUID makes UUID.fromString throw IllegalArgumentException, which ends the
                // request.
                UUID id = UUID.fromString(idObject.toString());
                applicationIds.add(id);
            }
            // The alias lets the restriction reach the id of each environment's application.
            envCriteria.createAlias("application", "application");
            envCriteria.add(Restrictions.in("application.id", applicationIds));
        }
        else if (envIdFilter != null) {
            List<Object> environmentIdObjects = envIdFilter.getValues();
            environmentIds = new ArrayList<UUID>();
            for (Object idObject : environmentIdObjects) {
                UUID id = UUID.fromString(idObject.toString());
                environmentIds.add(id);
            }
            envCriteria.add(Restrictions.in("id", environmentIds));
        }
        
        // default ordering, if none was given
        if (filter.getOrderField() == null) {
            // Newest scheduled date first, so recently scheduled requests head the table.
            filter.setDescending(true);
            filter.setOrderField("calendarEntry.scheduledDate");
        }

        // Requests are kept only if their environment id is among those chosen by the subquery.
        criteria.add(Subqueries.propertyIn("environment.id", envCriteria));
        // end of environment applicationprocessrequest lookup code

        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
    
    /**
     * Returns every property value of the request's context through PropertyContextResource. Read
     * permission is asserted after the values are gathered and before they are returned.
     */
    @GET
    @Path("/{applicationProcessRequestId}/properties")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequestProperties(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam)
            throws Exception {
        
        JSONObject result = new JSONObject();
        ApplicationProcessRequest request = requestParam.getValue();
        
        result.put("properties",
                PropertyContextResource.getInstance().getAllPropValues(request.getContext()));
        
        request.assertRead();
        
        return result;
    }
    
    /**
     * Requires both read and execute permission before anything is written. The body must be a
     * JSON array of objects with name, value and secure. The entries are written into the
     * request's own prop sheet in array order, so for a repeated name the last entry's setter runs
     * last.
     */
    @PUT
    @Path("/{applicationProcessRequestId}/saveProperties")
    @Produces("application/json")
    public JSONObject saveProperties(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam,
            String input)
            throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        request.assertRead();
        request.assertExecute();
        
        PropSheet propSheet = request.getPropSheet();
        
        // Reads the body text and parses it as an array. Text that is not a valid array throws
        // JSONException before any property is set.
        JSONArray submittedProperties = new JSONArray(IO.readText(IO.reader(input)));
        
        for (int i = 0; i < submittedProperties.length(); i++) {
            JSONObject currentEntry = submittedProperties.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(currentEntry, "name");
            String propValue = JSONUtilities.getStringFromJsonObject(currentEntry, "value");
            boolean isSecure = JSONUtilities.getBooleanFromJsonObject(currentEntry, "secure");
            
            // The secure flag picks the setter: setSecurePropValue for secure entries,
            // setPropValue for the rest.
            if (isSecure) {
                propSheet.setSecurePropValue(propName, propValue);
            }
            else {
                propSheet.setPropValue(propName, propValue);
            }
        }

        // Returns the request's full JSON after the update, as the single-request GET does.
        return toJSON(request, JSONOutputType.ALL);
    }

    /**
     * Lists the environment-level property sheets of each component, at the versions recorded in
     * the request's context. The caller needs read permission on the application, the environment
     * and each component. Components with no recorded version for their sheet are left out.
     */
    @GET
    @Path("/{applicationProcessRequestId}/environmentProperties")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequestEnvironmentProperties(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam)
            throws Exception {
        JSONObject result = new JSONObject();

        ApplicationProcessRequest request = requestParam.getValue();

        Application application = request.getApplication();
        application.assertRead();

        Environment environment = request.getEnvironment();
        environment.assertRead();

        PropertyContext context = request.getContext();

        JSONArray properties = new JSONArray();

        // Find out all the component versions we need, and the map of all components
        Set<ComponentVersionKey> versionComponentKeys = new HashSet<ComponentVersionKey>();
        // Maps component names to components. It is passed to the loader and used again to attach
        // each loaded sheet to its component.
        Map<String, Component> componentMap = application.getComponentMap();
        for (Component component : application.getComponentList()) {
            component.assertRead();

            String path = VCPathHelper.getInstance().getPathForEnvironmentComponentProperties(environment, component);
            // A null version means the context holds no sheet for this environment and component
            // path, so the component gets no key. Example: component "web" recorded at version 3
            // yields the key ("web", 3).
            Integer version = context.getVersionForPropSheetPath(path);
            if (version != null) {
                ComponentVersionKey k = new ComponentVersionKey(component.getName(), version);
                versionComponentKeys.add(k);
            }
        }

        // Load the prop sheets and relate to components directly using the map.
        Map<ComponentVersionKey, PropSheet> componentVersion2PropSheet =
                environment.getPropertiesForByComponentsVersionKey(environment, componentMap, versionComponentKeys);

        for (ComponentVersionKey key : componentVersion2PropSheet.keySet()) {
            String compName = key.getComponentName();
            // The component is found by the name stored in the version key.
            Component c = componentMap.get(compName);

            PropSheet envPropSheet = componentVersion2PropSheet.get(key);

            JSONObject envPropJson = EnvironmentPropSheetResource.getInstance().toJSON(envPropSheet,
                    JSONOutputType.BASIC, JSONOutputType.LINKED);
            envPropJson.put("component", ComponentResource.getInstance().toJSON(c));
            properties.put(envPropJson);
            // The properties key is written inside the loop, so when no sheets load the result is
            // an empty object with no properties key.
            result.put("properties", properties);
        }

        return result;
    }

    /**
     * Uses the request's own version mappings when there are any. Otherwise it takes the distinct
     * versions of the root deployment request's version selectors. In that second case the
     * deployment request must be non-null.
     */
    @GET
    @Path("/{applicationProcessRequestId}/versions")
    @Produces("application/json")
    public JSONObject getApplicationProcessRequestVersions(
            @PathParam("applicationProcessRequestId") ApplicationProcessRequestParam requestParam)
            throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        
        JSONObject results = new JSONObject();
        JSONArray result = new JSONArray();
        request.assertRead();

        boolean futureRequest = false;
        // Filled only in the selector branch. The mapping branch writes JSON directly.
        List<Version> resultList = new ArrayList<Version>();
        if (!request.getVersionMappingList().isEmpty()) {
            for (VersionMapping mapping : request.getVersionMappingList()) {
                Version version = mapping.getComponentVersion();
                JSONObject versionJson = VersionResource.getInstance()
                        .toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
                result.put(versionJson);
            }
        }
        else {
            resultList = getVersionsFromSelectors(request.getDeploymentRequest()
                    .getRootRequest()
                    .getVersionSelectorList());
            for (Version version : resultList) {
                // Set inside the loop, so futureRequest is true only when the selectors produced
                // at least one version.
                futureRequest = true;
                JSONObject versionJson = VersionResource.getInstance()
                        .toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
                result.put(versionJson);
            }
        }
        
        results.put("versions", result);    
        results.put("futureRequest", futureRequest);
        
        return results;
    }
    
    /**
     * Groups the inventory changes of this request by component, then sorts the groups by
     * component name. Example: changes (c1,r1), (c2,r1), (c1,r2) give c1 with children r1 and r2,
     * and c2 with child r1.
     */
    @GET
    @Path("/{applicationProcessRequestId}/changesByComponent")
    @Produces("application/json")
    public JSONArray getInventoryChangesByComponent(
            @PathParam("applicationProcessRequestId")
                ApplicationProcessRequestParam param)
            throws Exception {
        ApplicationProcessRequest request = param.getValue();
        ApplicationProcess applicationProcess = request.getApplicationProcess();
        request.assertRead();
     
        List<ResourceInventoryChange> changes;
        // With a snapshot, the changes come from the snapshot's versions. Without one, they come
        // from the request's version list. In both cases onlyChanged is honored.
        if (request.getSnapshot() != null) {
            changes = applicationProcess.getResourceInventoryChanges(request.getEnvironment(),
                    request.getSnapshot(),
                    request.isOnlyChanged());
        }
        else {
            changes = applicationProcess.getResourceInventoryChanges(request.getEnvironment(),
                    request.getVersionList(), 
                    request.isOnlyChanged());
        }
        
        // LinkedHashSet drops repeated components but keeps the order in which they were first
        // seen, before the sort by name.
        Set<Component> uniqueComponents = new LinkedHashSet<Component>();
        for (ResourceInventoryChange change : changes) {
            uniqueComponents.add(change.getComponent());
        }
        
        ArrayList<JSONObject> componentList = new ArrayList<JSONObject>();
        for (Component component : uniqueComponents) {
            component.assertRead();
            JSONObject componentJsonObject = ComponentResource.getInstance().toJSON(component);
            
            JSONArray changeJsonArray = new JSONArray();
            for (ResourceInventoryChange change : changes) {
                // Checked for every change before the component match, so every resource in the
                // change list must be readable, not only those in this group.
                change.getResource().assertRead();
                if (change.getComponent().equals(component)) {
                    JSONObject changeJsonObject = new JSONObject();
                    changeJsonObject.put("resource", ResourceResource.getInstance().toJSON(change.getResource()));
                    changeJsonObject.put("version", VersionResource.getInstance().toJSON(change.getVersion()));
                    changeJsonObject.put("componentProcess", ComponentProcessResource.getInstance().toJSON(change.getComponentProcess()));
                    changeJsonObject.put("status", StatusResource.getInstance().toJSON(change.getStatus()));
                    changeJsonObject.put("type", change.getChangeType());
                    changeJsonArray.put(changeJsonObject);
                }
            }
            componentJsonObject.put("children", changeJsonArray);
            componentList.add(componentJsonObject);
        }
        
        // Sorts by the "name" string of each component's JSON, so the final order does not depend
        // on the order of the changes.
        Collections.sort(componentList,
                new JSONUtilities.JSONObjectStringComparator("name"));
        
        JSONArray result = new JSONArray();
        
        for (JSONObject componentJsonObject : componentList) {
            result.put(componentJsonObject);
        }
        
        return result;
    }
    
    /**
     * Mirrors changesByComponent but groups by resource, gives each change its component, and
     * sorts the groups by the "path" key of each resource's JSON.
     */
    @GET
    @Path("/{applicationProcessRequestId}/changesByResource")
    @Produces("application/json")
    public JSONArray getInventoryChangesByResource(
            @PathParam("applicationProcessRequestId")
                ApplicationProcessRequestParam param)
            throws Exception {
        ApplicationProcessRequest request = param.getValue();
        ApplicationProcess applicationProcess = request.getApplicationProcess();
        request.assertRead();
        
        List<ResourceInventoryChange> changes;
        if (request.getSnapshot() != null) {
            changes = applicationProcess.getResourceInventoryChanges(request.getEnvironment(),
                    request.getSnapshot(),
                    request.isOnlyChanged());
        }
        else {
            changes = applicationProcess.getResourceInventoryChanges(request.getEnvironment(),
                    request.getVersionList(), 
                    request.isOnlyChanged());
        }
        
        Set<Resource> uniqueResources = new LinkedHashSet<Resource>();
        for (ResourceInventoryChange change : changes) {
            // Read permission is asserted on each resource while the unique set is collected,
            // before any JSON is built.
            change.getResource().assertRead();
            uniqueResources.add(change.getResource());
        }
        
        ArrayList<JSONObject> resourceList = new ArrayList<JSONObject>();
        for (Resource resource : uniqueResources) {
            JSONObject resourceJsonObject = ResourceResource.getInstance().toJSON(resource);
            
            JSONArray changeJsonArray = new JSONArray();
            for (ResourceInventoryChange change : changes) {
                if (change.getResource().equals(resource)) {
                    JSONObject changeJsonObject = new JSONObject();
                    changeJsonObject.put("component", ComponentResource.getInstance().toJSON(change.getComponent()));
                    changeJsonObject.put("version", VersionResource.getInstance().toJSON(change.getVersion()));
                    changeJsonObject.put("componentProcess", ComponentProcessResource.getInstance().toJSON(change.getComponentProcess()));
                    changeJsonObject.put("status", StatusResource.getInstance().toJSON(change.getStatus()));
                    changeJsonObject.put("type", change.getChangeType());
                    changeJsonArray.put(changeJsonObject);
                }
            }
            resourceJsonObject.put("children", changeJsonArray);
            resourceList.add(resourceJsonObject);
        }
        
        Collections.sort(resourceList,
                new JSONUtilities.JSONObjectStringComparator("path"));
        
        JSONArray result = new JSONArray();
        
        for (JSONObject resourceJsonObject : resourceList) {
            result.put(resourceJsonObject);
        }
        
        return result;
    }

    /**
     * For each ADD change, compares the resolved property values a new component request would see
     * with those of the request that produced the resource's current inventory. The result is a
     * list of resources, each with children holding id, old and new. Secure values are masked as
     * ****. Application and environment read permission are checked first, then each resource's
     * read permission.
     */
    @GET
    @Path("/{applicationProcessRequestId}/configurationChanges")
    @Produces("application/json")
    public JSONArray getProcessConfigurationChanges(
            @PathParam("applicationProcessRequestId")
                ApplicationProcessRequestParam param)
            throws Exception {
        ApplicationProcessRequest request = param.getValue();
        
        JSONArray result = new JSONArray();
        
        ApplicationProcess applicationProcess = request.getApplicationProcess();
        Application application = applicationProcess.getApplication();
        application.assertRead();
        
        Environment environment = request.getEnvironment();
        environment.assertRead();
        
        Snapshot snapshot = request.getSnapshot();
        boolean onlyChanged = request.isOnlyChanged();
        List<ResourceInventoryChange> resourceChanges;
        
        if (snapshot != null) {
            resourceChanges = applicationProcess.getResourceInventoryChanges(environment,
                    snapshot, onlyChanged);
        }
        else {
            resourceChanges = applicationProcess.getResourceInventoryChanges(environment,
                    request.getVersionList(), onlyChanged);
        }
        
        for (ResourceInventoryChange change : resourceChanges) {
            Resource resource = change.getResource();
            resource.assertRead();
            
            InventoryChange.ChangeType changeType = change.getChangeType();
            
            // only ADD changes are compared
            if (changeType == InventoryChange.ChangeType.ADD) {
                Component component = change.getComponent();
                ComponentProcess componentProcess = change.getComponentProcess();
                Version version = change.getVersion();
                JSONObject resourceJson = new ResourceResource().toJSON(resource);
                JSONArray propertiesJson = new JSONArray();
                
                ComponentProcessRequestBuilder componentBuilder = new ComponentProcessRequestBuilder(
                        UserLookup.getUser(),
                        component, componentProcess, environment, resource);
                // Ties the component request to this application request. Its context then
                // includes the application-level properties. The second argument is passed as
                // null.
                componentBuilder.setApplicationProcessRequest(request, null);
                componentBuilder.setVersion(version);
                
                // The component request is built here only to get its property context. Nothing in
                // this method runs it.
                ComponentProcessRequest componentRequest = new ComponentProcessRequest(componentBuilder, null);
                
                PropertyContext newContext = componentRequest.getContext();
                Map<String, String> allNewValues = getPropertyContextResolvedValues(newContext);
                
                List<ResourceConfigInventoryEntry> existingInventory =
                        InventoryService.getInstance().getResourceConfigEntries(resource.getId().toString());
                
                Map<String, String> allOldValues = new HashMap<String, String>();
                
                PropertyContext oldContext = null;
                
                // With no inventory entries, the old context stays null and the old map stays
                // empty, so every key reports an empty old value.
                if (!existingInventory.isEmpty()) {
                    // Only the first inventory entry is used, in the order InventoryService
                    // returns them. Its request UUID leads to the component request whose context
                    // gives the old values.
                    ResourceConfigInventoryEntry firstEntry = existingInventory.get(0);
                    
                    ComponentProcessRequest oldComponentRequest = getDeployRuntimeFactory()
                            .getComponentProcessRequest(firstEntry.getRequestUuid());
                    
                    oldContext = oldComponentRequest.getContext();
                    allOldValues.putAll(getPropertyContextResolvedValues(oldContext));
                }
                
                Set<String> keys = new HashSet<String>();
                keys.addAll(allNewValues.keySet());
                keys.addAll(allOldValues.keySet());
                
                List<String> sortedKeys = new ArrayList<String>(keys);
                // The sort ignores case. Keys that differ only in case compare equal and keep
                // their set order, since Collections.sort is stable.
                Collections.sort(sortedKeys, new Comparator<String>() {

                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                    
                });
                
                for (String key : sortedKeys) {
                    String oldValue = allOldValues.get(key);
                    
                    // Missing values become empty strings, so old and new are always strings in
                    // the output.
                    if (oldValue == null) {
                        oldValue = "";
                    }
                    
                    // Every unencrypted secure value of the context is replaced wherever it occurs
                    // as a substring. Example: secure value abc turns xabcx into x****x. Old
                    // values use the old context's secure set and new values use the new one.
                    if (!StringUtils.isEmpty(oldValue) && oldContext != null) {
                        for (String secureValue : oldContext.getSecureValues().getUnmodifiableUnencryptedSet()) {
                            oldValue = oldValue.replace(secureValue, "****");
                        }
                    }
                    
                    String newValue = allNewValues.get(key);
                    
                    if (newValue == null) {
                        newValue = "";
                    }
                    
                    if (!StringUtils.isEmpty(newValue) && newContext != null) {
                        for (String secureValue : newContext.getSecureValues().getUnmodifiableUnencryptedSet()) {
                            newValue = newValue.replace(secureValue, "****");
                        }
                    }
                    
                    JSONObject propertyJson = new JSONObject();
                    propertyJson.put("id", key);
                    propertyJson.put("old", oldValue);
                    propertyJson.put("new", newValue);
                    propertiesJson.put(propertyJson);
                }
                
                // Every key is listed, even when its old and new values match. A resource is left
                // out only when neither side has any property.
                if (propertiesJson.length() > 0) {
                    resourceJson.put("children", propertiesJson);
                    result.put(resourceJson);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Collects raw values from each property sheet mapped into the context, keyed as prefix/name,
     * then resolves them through the context. Mappings without a handle or prefix are skipped. A
     * path seen before is skipped, so the first mapping of a path decides its prefix. Example:
     * prefix env and property port give the key env/port.
     */
    private Map<String, String> getPropertyContextResolvedValues(PropertyContext context) {
        Map<String, String> allValues = new HashMap<String, String>();
        
        Set<String> checkedPaths = new HashSet<String>();
        for (PropertyContextGroupMapping mapping : context.getPropSheetMappings()) {
            if (mapping.getPropSheetHandle() != null && mapping.getPrefix() != null) {
                String mappingPath = mapping.getPropSheetHandle().getPath();
                
                if (!checkedPaths.contains(mappingPath)) {
                    checkedPaths.add(mappingPath);
                    Map<String, String> mappingPropMap = mapping.getPropSheet().getPropMap();
                    for (Map.Entry<String, String> mappingProperty : mappingPropMap.entrySet()) {
                        // If two different paths yield the same prefixed key, the later mapping's
                        // value replaces the earlier one.
                        allValues.put(mapping.getPrefix() + "/" + mappingProperty.getKey(),
                                mappingProperty.getValue());
                    }
                }
            }
        }
        
        return context.getResolvedProperties(allValues);
    }
    
    /**
     * Requires read and execute permission. It builds a new request from the original with the
     * current user as submitter and returns the factory's JSON for the repeat.
     */
    @PUT
    @Path("/{applicationProcessRequestId}/repeat")
    @Produces("application/json")
    public JSONObject repeatApplicationProcessRequest(
            @PathParam("applicationProcessRequestId")
                ApplicationProcessRequestParam requestParam)
            throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        request.assertRead();
        request.assertExecute();

        ApplicationProcessRequestBuilder builder =
                new ApplicationProcessRequestBuilder(UserLookup.getUser(), request);
        return getApplicationProcessRequestFactory().repeatApplicationProcessRequest(request, builder);
    }
    
    /**
     * The checks run in order: an approval exists, a calendar entry exists, the entry has not
     * fired, the approval has not failed, and the user may revoke (otherwise 403). Then, if the
     * approval is not already cancelled, its workflow is cancelled, and the entry is cancelled
     * only if that succeeded. The approval is marked failed with the user and comment in every
     * case that passes the checks.
     */
    @PUT
    @Path("/{applicationProcessRequestId}/revokeApproval")
    @Produces("application/json")
    public JSONObject revokeApplicationProcessRequestApproval(
            @PathParam("applicationProcessRequestId")
                ApplicationProcessRequestParam requestParam,
            String input)
            throws Exception {
        ApplicationProcessRequest request = requestParam.getValue();
        // The body must be a JSON object. Its optional comment is stored with the failed approval.
        JSONObject submittedJson = new JSONObject(input);
        String comment = JSONUtilities.getStringFromJsonObject(submittedJson, "comment");
        
        Approval approval = request.getApproval();
        if (approval == null) {
            throw new TranslatableException("Can't revoke approval for a request with no approval.");
        }
        
        CalendarEntry entry = request.getCalendarEntry();
        if (entry == null) {
            throw new TranslatableException("Can't revoke approval for non-scheduled requests.");
        }
        
        if (entry.isFired()) {
            throw new TranslatableException("Can't revoke approval for a request which was already fired.");
        }
        
        if (approval.isFailed()) {
            throw new TranslatableException("Approval already failed.");
        }
        
        SecurityUser user = UserLookup.getUser();
        if (!approval.userCanRevoke(user)) {
            throw new TranslatableException("Insufficient privileges to revoke approval on this request.").setStatus(403);
        }
        
        // For an approval that is already cancelled, both the workflow cancel and the entry cancel
        // are skipped, and only failApproval runs.
        if (!approval.isCancelled()) {
            boolean workflowCancelled = getWorkflowFactory().cancelApprovalWorkflow(approval);
            
            if (workflowCancelled) {
                entry.cancel();
            }
        }
        
        approval.failApproval(user, comment);
        
        // Returns an empty object on success. Every rejection throws a TranslatableException
        // instead.
        return new JSONObject();
    }
    
    /**
     * Merges the version lists of all selectors, dropping repeats by Version equality and keeping
     * the order of first appearance. Example: [v1, v2] and [v2, v3] give [v1, v2, v3].
     */
    private List<Version> getVersionsFromSelectors(
            List<VersionSelector> selectors) {
        List<Version> resultList = new ArrayList<Version>();
        HashSet<Version> resultSet = new HashSet<Version>();

        for (VersionSelector selector : selectors) {
            List<Version> versionList = selector.getVersionList();
            for (Version version : versionList) {
                if (resultSet.add(version)) {
                    resultList.add(version);
                }
            }
        }

        return resultList;
    }
    
    /**
     * Looks the factory up on each call rather than holding it.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    /**
     * Looks the workflow factory up on each call. Only revokeApproval uses it.
     */
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
