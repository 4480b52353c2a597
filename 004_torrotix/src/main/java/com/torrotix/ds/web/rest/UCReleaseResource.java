/*
 * Serves read-only JSON through JAX-RS GET endpoints under /release. They export applications,
 * components, environments, application processes, versions, snapshots and inventory, and most of
 * them filter by a modifiedAfter timestamp, with some also paged by startIndex. Most methods fetch
 * domain objects from factories obtained through FactoryLookup, turn each one into BASIC JSON
 * through the matching config resource singleton, and then attach nested arrays such as statuses,
 * versions, applicationId or inventory. The class keeps no mutable state. The three count
 * endpoints assert the "Settings Tab" action before querying. The inventory lookups swap in the
 * system user and restore the caller in a finally block.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.UCReleaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.inventory.DesiredInventoryResource;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/release")
public class UCReleaseResource {
    /**
     * The same value is returned by the integrationVersion endpoint and by integrationVersion(),
     * so changing it here changes both. It is an instance field, not a static one, but every
     * instance holds the same value, 6.
     */
    private final int INTEGRATION_VERSION = 6;

    /**
     * Returns an object such as {"integrationVersion": 6, "currentTime": 1700000000000}.
     * currentTime is read from the server clock in epoch milliseconds on each call, so two calls
     * return different times.
     */
    @GET
    @Path("integrationVersion")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getIntegrationVersion() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("integrationVersion", INTEGRATION_VERSION);
        result.put("currentTime", System.currentTimeMillis());

        return result;
    }

    /**
     * Exposes the same constant to subclasses and same-package code without building JSON.
     */
    protected int integrationVersion() {
        return INTEGRATION_VERSION;
    }

    /**
     * Builds the full view of one application: its BASIC JSON plus processes, environments (each
     * with its latest snapshot and filtered inventory), active snapshots, and readable active
     * components with their applications and unarchived versions. The application comes already
     * resolved from the id path segment by ApplicationParam.
     */
    @GET
    @Path("application/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplication(@PathParam("id") ApplicationParam applicationParam) throws Exception {
        Application application = applicationParam.getValue();
        JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);

        JSONArray processesJson = new JSONArray();
        List<ApplicationProcess> applicationProcesses = application.getApplicationProcessList();
        for (ApplicationProcess applicationProcess : applicationProcesses) {
            // Only processes whose applicationId equals this application's id are emitted.
            // getAllApplicationsWithProcesses also accepts processes matched by application
            // template id, so the two endpoints can return different process lists for the same
            // application.
            if (applicationProcess.getApplicationId().equals(application.getId())) {
                processesJson.put(ApplicationProcessResource.getInstance().toJSON(applicationProcess, JSONOutputType.BASIC));
            }
        }
        applicationObject.put("processes", processesJson);

        JSONArray environmentsJson = new JSONArray();
        List<Environment> environments = application.getEnvironmentList();
        for (Environment env : environments) {
            JSONObject environment = new JSONObject();
            // Environment fields are written by hand, not through EnvironmentResource, so only id,
            // name and description appear here. The id is stringified, and a null id would throw a
            // NullPointerException.
            environment.put("id", env.getId().toString());
            environment.put("name", env.getName());
            environment.put("description", env.getDescription());

            // When an environment has no latest snapshot, the latestSnapshot key is left out
            // entirely rather than set to null. getLatestSnapshot() is called again for each
            // nested field below.
            if (env.getLatestSnapshot() != null) {
                JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(env.getLatestSnapshot(), JSONOutputType.BASIC);

                // Each status is reduced to a name-only object, for example
                // [{"name":"Passed"},{"name":"Approved"}], so other status fields are not
                // exported.
                JSONArray snapshotStatusesJson = new JSONArray();
                for (SnapshotStatus status : env.getLatestSnapshot().getStatusList()) {
                    JSONObject statusJson = new JSONObject();
                    statusJson.put("name", status.getStatusName());
                    snapshotStatusesJson.put(statusJson);
                }

                JSONArray versionsJson = VersionResource.getInstance().toJSON(env.getLatestSnapshot().getVersionList(), JSONOutputType.BASIC);

                snapshotObject.put("statuses", snapshotStatusesJson);
                snapshotObject.put("versions", versionsJson);
                // The applicationId is taken from the snapshot's own application, not from the
                // environment, and written as a string.
                snapshotObject.put("applicationId", env.getLatestSnapshot().getApplication().getId().toString());

                environment.put("latestSnapshot", snapshotObject);
            }
            JSONArray inventory = new JSONArray();
            // The environment id is passed as a string. The service returns the latest desired
            // entry rows for that environment, which are then filtered below.
            List<DesiredInventoryEntry> entries = InventoryService.getInstance().getLatestDesiredEntriesForEnvironment(
                    env.getId().toString());
            for (DesiredInventoryEntry entry : entries) {
                // An entry whose componentId equals the application's id is skipped. The
                // comparison here is between strings; getAllApplicationsWithProcesses compares
                // UUIDs through getComponentUuid.
                if (!entry.getComponentId().equals(env.getApplication().getId().toString())) {
                    JSONObject entryJson = DesiredInventoryResource.toJSON(entry);
                    // UUID.fromString throws IllegalArgumentException when componentId is not in
                    // UUID form, and that exception fails the whole request.
                    UUID componentId = UUID.fromString(entry.getComponentId());
                    // Saves the caller and switches to the system user so the component lookup is
                    // not narrowed by the caller's own permissions. The finally block restores the
                    // caller even if the lookup throws; without that, later code on this request
                    // would keep running as the system user.
                    SecurityUser currentUser = UserLookup.getUser();
                    UserLookup.setUser(UserLookup.getSystemUser());
                    Component component;
                    try {
                        component = getComponentFactory().getComponentForId(componentId);
                    }
                    finally {
                        UserLookup.setUser(currentUser);
                    }
                    // if the component was removed from the application, do not include it in the inventory
                    if (env.getApplication().getComponentList().contains(component)) {
                        // Membership is decided by the List.contains equality of Component against
                        // the application's current component list.
                        inventory.put(entryJson);
                    }
                }
            }
            // The inventory key is always present for each environment, even as an empty array
            // when no entries survive the filters.
            environment.put("inventory", inventory);

            environmentsJson.put(environment);
        }
        applicationObject.put("environments", environmentsJson);

        JSONArray snapshotsResult = new JSONArray();
        // Active snapshots of the application are serialized in the same shape as latestSnapshot:
        // BASIC fields plus statuses, versions and applicationId.
        List<Snapshot> snapshots = getUCReleaseFactory().getAllActiveSnapshotsForApplication(application);
        for (Snapshot snapshot : snapshots) {
            JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);

            JSONArray snapshotStatusesJson = new JSONArray();
            for (SnapshotStatus status : snapshot.getStatusList()) {
                JSONObject statusJson = new JSONObject();
                statusJson.put("name", status.getStatusName());
                snapshotStatusesJson.put(statusJson);
            }

            JSONArray versionsJson = VersionResource.getInstance().toJSON(snapshot.getVersionList(), JSONOutputType.BASIC);

            snapshotObject.put("statuses", snapshotStatusesJson);
            snapshotObject.put("versions", versionsJson);
            snapshotObject.put("applicationId", snapshot.getApplication().getId().toString());

            snapshotsResult.put(snapshotObject);
        }
        applicationObject.put("snapshots", snapshotsResult);

        // Components are emitted only when they are readable by the current user, active and not
        // deleted. Each emitted component carries every application that uses it and its
        // unarchived versions.
        JSONArray componentResult = new JSONArray();
        List<Component> components = application.getComponentList();
        for (Component comp : components) {
            // skip components that cannot be seen by the user
            if (comp.hasRead()){
                // A fresh versions array is made per component before the active check. It is
                // attached only when the component passes that check.
                JSONArray componentVersionsResult = new JSONArray();
                // Readable components are still dropped when they are inactive or deleted, so a
                // component can be readable and yet absent from the output.
                if (comp.isActive() && !comp.isDeleted()) {
                    JSONObject componentObject = ComponentResource.getInstance().toJSON(comp, JSONOutputType.BASIC);
    
                    JSONArray applicationsJson = new JSONArray();
                    // The factory returns every application that uses this component, not only the
                    // one being exported, so the current application appears in this list as well.
                    List<Application> componentApplications = getApplicationFactory().getAllApplicationsForComponent(comp);
                    for (Application compApp : componentApplications) {
                        applicationsJson.put(ApplicationResource.getInstance().toJSON(compApp, JSONOutputType.BASIC));
                    }
            
                    componentObject.put("applications", applicationsJson);
        
                    // Each version gets name-only statuses and its componentId as a string.
                    // Archived versions are excluded by the factory query.
                    List<Version> versions = getUCReleaseFactory().getAllUnarchivedVersionsForComponent(comp);
                    for (Version version : versions) {
                        JSONObject versionObject = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);

                        JSONArray versionStatusesJson = new JSONArray();
                        for (VersionStatus status : version.getStatusList()) {
                            JSONObject statusJson = new JSONObject();
                            statusJson.put("name", status.getStatusName());
                            versionStatusesJson.put(statusJson);
                        }
                        // The statuses and componentId are added after BASIC serialization, so
                        // they overwrite any keys of the same name that the version resource
                        // writes.
                        versionObject.put("statuses", versionStatusesJson);
                        versionObject.put("componentId", version.getComponent().getId().toString());
                        componentVersionsResult.put(versionObject);
                    }
                    componentObject.put("versions", componentVersionsResult);
    
                    componentResult.put(componentObject);
                }
            }
        }
        applicationObject.put("components", componentResult);
        return applicationObject;
    }

    /**
     * Returns every active application with its environments (latest snapshot and filtered
     * inventory, as in getApplication) and its processes. Unlike getApplication, it includes no
     * snapshots or components. All processes are loaded once up front and scanned per application,
     * so the matching costs applications × processes comparisons.
     */
    @GET
    @Path("applications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationsWithProcesses() throws Exception {
        JSONArray result = new JSONArray();

        List<Application> applications = getApplicationFactory().getAllActiveApplications();
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getAllApplicationProcesses();
        for (Application application : applications) {
            JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);

            JSONArray processesJson = new JSONArray();
            JSONArray environmentsJson = new JSONArray();
            List<Environment> environments = application.getEnvironmentList();
            for (Environment env : environments) {
                JSONObject environment = new JSONObject();
                environment.put("id", env.getId().toString());
                environment.put("name", env.getName());
                environment.put("description", env.getDescription());

                if (env.getLatestSnapshot() != null) {
                    JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(env.getLatestSnapshot(), JSONOutputType.BASIC);

                    JSONArray snapshotStatusesJson = new JSONArray();
                    for (SnapshotStatus status : env.getLatestSnapshot().getStatusList()) {
                        JSONObject statusJson = new JSONObject();
                        statusJson.put("name", status.getStatusName());
                        snapshotStatusesJson.put(statusJson);
                    }

                    JSONArray versionsJson = VersionResource.getInstance().toJSON(env.getLatestSnapshot().getVersionList(), JSONOutputType.BASIC);

                    snapshotObject.put("statuses", snapshotStatusesJson);
                    snapshotObject.put("versions", versionsJson);
                    snapshotObject.put("applicationId", env.getLatestSnapshot().getApplication().getId().toString());

                    environment.put("latestSnapshot", snapshotObject);
                }
                JSONArray inventory = new JSONArray();
                List<DesiredInventoryEntry> entries = InventoryService.getInstance().getLatestDesiredEntriesForEnvironment(
                        env.getId().toString());
                for (DesiredInventoryEntry entry : entries) {
                    // Here the component id is compared as a UUID against the application UUID. A
                    // null getComponentUuid() would throw a NullPointerException on this call.
                    if (!entry.getComponentUuid().equals(env.getApplication().getId())) {
                        JSONObject entryJson = DesiredInventoryResource.toJSON(entry);
                        UUID componentId = entry.getComponentUuid();
                        SecurityUser currentUser = UserLookup.getUser();
                        // The same save, system-user and restore sequence as in getApplication.
                        // The restore must stay in the finally block so a failed lookup does not
                        // leave the thread as the system user.
                        UserLookup.setUser(UserLookup.getSystemUser());
                        Component component;
                        try {
                            component = getComponentFactory().getComponentForId(componentId);
                        }
                        finally {
                            UserLookup.setUser(currentUser);
                        }
                        if (env.getApplication().getComponentList().contains(component)) {
                            inventory.put(entryJson);
                        }
                    }
                }
                environment.put("inventory", inventory);

                environmentsJson.put(environment);
            }

            // A process belongs to the application either by a direct applicationId match or by a
            // shared application template id. Both template ids must be non-null, so applications
            // without a template never match each other. For example, an application with template
            // T and no own processes receives every process whose template id is T.
            for (ApplicationProcess ap : applicationProcesses) {
                boolean addProcessToJson = false;
                if (application.getId().equals(ap.getApplicationId())) {
                    addProcessToJson = true;
                }
                // if app belongs to app template then use app template's processes
                else if (ap.getApplicationTemplateId() != null && application.getApplicationTemplateId() != null &&
                        ap.getApplicationTemplateId().equals(application.getApplicationTemplateId())) {
                    addProcessToJson = true;
                }
                if (addProcessToJson) {
                    processesJson.put(ApplicationProcessResource.getInstance().toJSON(ap, JSONOutputType.BASIC));
                }
            }

            // The environments and processes keys are set only after both loops finish. Each
            // application object therefore always has both keys, possibly as empty arrays.
            applicationObject.put("environments", environmentsJson);
            applicationObject.put("processes", processesJson);

            result.put(applicationObject);
        }

        return result;
    }

    /**
     * Returns every active component paired with the active applications whose component list
     * contains it. The pairing is computed in memory with List.contains, so the work grows as
     * components × applications × components per application.
     */
    @GET
    @Path("components")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponents() throws Exception {
        JSONArray result = new JSONArray();

        List<Component> components = getComponentFactory().getAllActiveComponents();
        // Applications are loaded once outside the component loop and reused for every component,
        // rather than queried per component.
        List<Application> applications = getApplicationFactory().getAllActiveApplications();

        for (Component comp : components) {
            JSONObject componentObject = ComponentResource.getInstance().toJSON(comp, JSONOutputType.BASIC);

            JSONArray applicationsJson = new JSONArray();

            for (Application application : applications) {
                List<Component> appComponents = application.getComponentList();
                if (appComponents.contains(comp)) {
                    applicationsJson.put(ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC));
                }
            }

            componentObject.put("applications", applicationsJson);

            result.put(componentObject);
        }

        return result;
    }

    /**
     * Counts applications for a sync client. modifiedAfter defaults to 0 and retrieveDeleted
     * defaults to true. The action check runs before any query, so the count is never computed for
     * a caller who fails it.
     */
    @GET
    @Path("applicationCount")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationCount(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {
        // requires permission for the settings tab
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject obj = new JSONObject();
        // This uses FactoryLookup directly instead of the getUCReleaseFactory helper, which
        // returns the same factory.
        long resultCount = FactoryLookup.getUCReleaseFactory().getApplicationCount(modifiedAfter, retrieveDeleted);
        obj.put("appCount", resultCount);
        return obj;
    }

    /**
     * Returns applications modified after the timestamp, each with a components array built from
     * getComponentList(true), the overload given a true argument.
     */
    @GET
    @Path("syncApplications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationsModifiedAfter(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();

        List<Application> applications = getUCReleaseFactory().getAllApplicationsModifiedAfter(modifiedAfter);
        for (Application application : applications) {
            JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);
            applicationObject.put("components", ComponentResource.getInstance().toJSON(application.getComponentList(true), JSONOutputType.BASIC));

            result.put(applicationObject);
        }

        return result;
    }

    /**
     * Returns one page of applications, starting at startIndex, with BASIC fields only and no
     * components. The factory decides the page size. It takes the same modifiedAfter and
     * retrieveDeleted filters as applicationCount.
     */
    @GET
    @Path("syncAllApplications")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEveryApplicationWithoutComponentsModifiedAfter(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("0") @QueryParam("startIndex") int startIndex, 
            @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {
        JSONArray result = new JSONArray();

        List<Application> applications = FactoryLookup.getUCReleaseFactory().getAllApplications(modifiedAfter, startIndex, retrieveDeleted);
        for (Application application : applications) {
            JSONObject applicationObject = ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC);
            result.put(applicationObject);
        }

        return result;
    }

    /**
     * Returns environments modified after the timestamp, each with applicationId added as a
     * string. An environment whose getApplication() returns null would throw a
     * NullPointerException here.
     */
    @GET
    @Path("environments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllEnvironmentsModifiedAfter(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();

        List<Environment> environments = getUCReleaseFactory().getAllEnvironmentsModifiedAfter(modifiedAfter);
        for (Environment environment : environments) {
            JSONObject environmentObject = EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC);
            environmentObject.put("applicationId", environment.getApplication().getId().toString());

            result.put(environmentObject);
        }

        return result;
    }

    /**
     * Same permission check and default values as applicationCount. It counts environments through
     * the factory's getEnvironmentCount.
     */
    @GET
    @Path("environmentCount")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentCount(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject obj = new JSONObject();
        
        long resultCount = FactoryLookup.getUCReleaseFactory().getEnvironmentCount(modifiedAfter, retrieveDeleted);
        obj.put("envCount", resultCount);
        return obj;
    }

    /**
     * A paged environment export with the same JSON shape as the environments endpoint. The page
     * starts at startIndex and is filtered by modifiedAfter and retrieveDeleted, matching
     * environmentCount.
     */
    @GET
    @Path("syncAllEnvironments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEveryEnvironmentModifiedAfter(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("0") @QueryParam("startIndex") int startIndex,
            @DefaultValue("true") @QueryParam("retrieveDeleted") boolean retrieveDeleted) throws Exception {
        JSONArray result = new JSONArray();

        List<Environment> environments = FactoryLookup.getUCReleaseFactory().getAllEnvironments(modifiedAfter, startIndex, retrieveDeleted);
        for (Environment environment : environments) {
            JSONObject environmentObject = EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC);
            environmentObject.put("applicationId", environment.getApplication().getId().toString());

            result.put(environmentObject);
        }

        return result;
    }

    /**
     * Flattens processes into one JSON object per process and application pair. Direct application
     * processes yield a single object. Template processes yield one object for each application
     * built from the template. A process with neither id yields nothing, and when both ids are
     * set, the applicationId wins.
     */
    @GET
    @Path("applicationProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationProcessesModifiedAfter(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("true") @QueryParam("includeUpdatedAppTemplateProcesses") boolean includeUpdatedAppTemplateProcesses) throws Exception {
        JSONArray result = new JSONArray();

        UCReleaseFactory ucrFactory = getUCReleaseFactory();
        List<ApplicationProcess> appProcs = ucrFactory.getAllAppProcessesModifiedAfter(modifiedAfter);
        for (ApplicationProcess proc : appProcs) {
            // The process is serialized once to a string and then parsed into a new JSONObject per
            // row. Each row then gets its own applicationId; putting applicationId on a single
            // shared object would leave every row showing the last application written.
            String apJsonStr = ApplicationProcessResource.getInstance().toJSON(proc, JSONOutputType.BASIC).toString();
            UUID appId = proc.getApplicationId();
            UUID appTemplateId = proc.getApplicationTemplateId();
            // add json entry for proc for every app that uses it
            if (appId != null) {
                JSONObject processObject = new JSONObject(apJsonStr);
                processObject.put("applicationId", appId.toString());
                result.put(processObject);
            }
            else if (appTemplateId != null) {
                // A template process used by 3 applications produces 3 objects that differ only in
                // applicationId.
                List<Application> addedApps = ucrFactory.getAllApplicationsForTemplateId(appTemplateId);
                for (Application app : addedApps) {
                    JSONObject processObject = new JSONObject(apJsonStr);
                    processObject.put("applicationId", app.getId().toString());
                    result.put(processObject);
                }
            }
        }

        // A second pass adds every template process for applications that were themselves modified
        // after the timestamp, even if the process was not. Duplicates are not removed, so a
        // process changed together with its application can appear twice for that application.
        if (includeUpdatedAppTemplateProcesses) {
            List<Application> applications = getUCReleaseFactory().getAllApplicationsModifiedAfter(modifiedAfter);
            for (Application app : applications) {
                // add processes for apps that belong to updated app templates
                if (app.getApplicationTemplate() != null) {
                    for (ApplicationProcess process : app.getApplicationTemplate().getApplicationProcessList()) {
                        String apJsonStr = ApplicationProcessResource.getInstance().toJSON(process, JSONOutputType.BASIC).toString();
                        UUID appId = app.getId();
                        JSONObject processObject = new JSONObject(apJsonStr);
                        processObject.put("applicationId", appId.toString());
                        result.put(processObject);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns components modified after the timestamp with BASIC fields only, and no applications
     * or versions are attached.
     */
    @GET
    @Path("syncComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentsModifiedAfter(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();

        List<Component> components = getUCReleaseFactory().getAllComponentsModifiedAfter(modifiedAfter);
        for (Component component : components) {
            JSONObject componentObject = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);
            result.put(componentObject);
        }

        return result;
    }

    /**
     * Returns unarchived versions modified after the timestamp, keeping only those whose component
     * the current user can read. Each version gets name-only statuses, componentId and
     * lastModified added.
     */
    @GET
    @Path("versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllVersions(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();
        List<Version> versions = getUCReleaseFactory().getAllUnarchivedVersions(modifiedAfter);
        for (Version version : versions) {
            if (version.getComponent().hasRead()) {
                JSONObject versionObject = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
    
                JSONArray versionStatusesJson = new JSONArray();
                for (VersionStatus status : version.getStatusList()) {
                    JSONObject statusJson = new JSONObject();
                    statusJson.put("name", status.getStatusName());
                    versionStatusesJson.put(statusJson);
                }
                versionObject.put("statuses", versionStatusesJson);
                versionObject.put("componentId", version.getComponent().getId().toString());
                versionObject.put("lastModified", version.getLastModified());
    
                result.put(versionObject);
            }
        }

        return result;
    }

    /**
     * Counts snapshots modified after the timestamp. Unlike the application and environment
     * counts, it takes no retrieveDeleted parameter.
     */
    @GET
    @Path("snapshots/count")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshotCount(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        // requires permission for the settings tab
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject obj = new JSONObject();
        
        long resultCount = FactoryLookup.getUCReleaseFactory().getSnapshotCount(modifiedAfter);
        obj.put("snapshotCount", resultCount);
        return obj;
    }
    
    /**
     * Returns one page of snapshots starting at startIndex, in the same shape as the snapshots
     * endpoint, including lastModified. The page size comes from the factory's getSnapshotBatch.
     */
    @GET
    @Path("snapshots/info")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotBatch(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter,
            @DefaultValue("0") @QueryParam("startIndex") int startIndex) throws Exception {
        JSONArray result = new JSONArray();
        List<Snapshot> snapshots = FactoryLookup.getUCReleaseFactory().getSnapshotBatch(modifiedAfter, startIndex);
        for (Snapshot snapshot : snapshots) {
            JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);

            JSONArray snapshotStatusesJson = new JSONArray();
            for (SnapshotStatus status : snapshot.getStatusList()) {
                JSONObject statusJson = new JSONObject();
                statusJson.put("name", status.getStatusName());
                snapshotStatusesJson.put(statusJson);
            }

            JSONArray versionsJson = VersionResource.getInstance().toJSON(snapshot.getVersionList(), JSONOutputType.BASIC);

            snapshotObject.put("statuses", snapshotStatusesJson);
            snapshotObject.put("versions", versionsJson);
            snapshotObject.put("applicationId", snapshot.getApplication().getId().toString());
            // lastModified is added here and in getAllSnapshots, but not to the snapshots that
            // getApplication embeds.
            snapshotObject.put("lastModified", snapshot.getLastModified());

            result.put(snapshotObject);
        }

        return result;
     }

    /**
     * Returns all active snapshots modified after the timestamp, in one unpaged array, with
     * statuses, versions, applicationId and lastModified.
     */
    @GET
    @Path("snapshots")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllSnapshots(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        JSONArray result = new JSONArray();

        List<Snapshot> snapshots = getUCReleaseFactory().getAllActiveSnapshots(modifiedAfter);
        for (Snapshot snapshot : snapshots) {
            JSONObject snapshotObject = SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);

            JSONArray snapshotStatusesJson = new JSONArray();
            for (SnapshotStatus status : snapshot.getStatusList()) {
                JSONObject statusJson = new JSONObject();
                statusJson.put("name", status.getStatusName());
                snapshotStatusesJson.put(statusJson);
            }

            JSONArray versionsJson = VersionResource.getInstance().toJSON(snapshot.getVersionList(), JSONOutputType.BASIC);

            snapshotObject.put("statuses", snapshotStatusesJson);
            snapshotObject.put("versions", versionsJson);
            snapshotObject.put("applicationId", snapshot.getApplication().getId().toString());
            snapshotObject.put("lastModified", snapshot.getLastModified());

            result.put(snapshotObject);
        }

        return result;
    }

    /**
     * Returns the latest inventory row per environment and component, taken from the factory's
     * modifiedAfter query. Unlike the other endpoints, it wraps the array in a Response built with
     * Response.ok, giving a 200 status.
     */
    @GET
    @Path("inventory")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllInventory(
            @DefaultValue("0") @QueryParam("modifiedAfter") long modifiedAfter) throws Exception {
        List<UCReleaseFactory.UCRInventorySerializable> entries = getUCReleaseFactory().getLatestUCRInventoryPerEnvironmentPerComponent(modifiedAfter);
        JSONArray result = new JSONArray();
        for (UCReleaseFactory.UCRInventorySerializable item : entries) {
            JSONObject obj = new JSONObject();
            // Each value is copied from a public field of the serializable row. These four keys
            // are the only ones written for each row.
            obj.put("environmentId", item.environmentId);
            obj.put("componentId", item.componentId);
            obj.put("versionId", item.versionId);
            obj.put("snapshotId", item.snapshotId);
            result.put(obj);
        }

        return Response.ok(result).build();
    }

    /**
     * Fetches the factory from FactoryLookup on every call, and nothing is cached in this class.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * Static, unlike the other factory helpers. It is still called from instance methods and
     * returns the same factory as FactoryLookup.getUCReleaseFactory().
     */
    private static UCReleaseFactory getUCReleaseFactory() {
        return FactoryLookup.getUCReleaseFactory();
    }
}
