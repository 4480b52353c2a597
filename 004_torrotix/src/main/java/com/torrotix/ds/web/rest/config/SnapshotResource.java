/*
 * Serves the REST endpoints under /deploy/snapshot, which read and change a snapshot: its chosen
 * component versions and their order, its pinned configuration versions, its statuses, and
 * comparisons against another snapshot or an environment. Each handler resolves its path
 * parameters through the *Param wrappers and works directly on the domain objects. Output goes
 * through the AbstractResource hooks getBasicJSON, getLinkedJSON and getExportJSON. The comparison
 * endpoints share isVersionDifferent and the getPersistentData* helpers, which merge both sides
 * into one tree keyed by persistence path. Zip import runs from importApplicationWithArtifacts to
 * mapFiles, which unpacks into a per-upload temp directory, then to importSnapshotsWithVersions,
 * which reads the root JSON and reuses each imported version across snapshots, and finally deletes
 * the temp directory.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotConfigurationBuilder;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.SnapshotEnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.approval.TaskResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.rest.vc.PersistentResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/snapshot")
public class SnapshotResource extends AbstractResource<Snapshot> {
    /**
     * One logger shared by every instance; only handleImportError writes to it.
     */
    private static Logger log = Logger.getLogger(SnapshotResource.class);

    /**
     * Injected only into instances the JAX-RS container creates; getSnapshotTasks reads this
     * field, so on an instance built through getInstance it stays null.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a fresh instance on each call rather than a singleton, so callers that only need the
     * JSON helpers carry no per-request state.
     */
    public static SnapshotResource getInstance() {
        return new SnapshotResource();
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * Holds the flat fields of the snapshot; the owning application appears only as its id, and
     * the user display name is left out entirely when the snapshot has no user.
     */
    protected JSONObject getBasicJSON(Snapshot snapshot) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", snapshot.getId());
        result.put("name", snapshot.getName());
        result.put("description", snapshot.getDescription());
        result.put("created", snapshot.getCreatedTime());
        result.put("active", snapshot.isActive());
        result.put("versionsLocked", snapshot.isVersionsLocked());
        result.put("configLocked", snapshot.isConfigLocked());
        result.put("applicationId", snapshot.getApplication().getId());
        SecurityUser user = snapshot.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }
        return result;
    }

    /**
     * Nests the full application JSON, so the LINKED output of a snapshot grows with the size of
     * the application.
     */
    protected JSONObject getLinkedJSON(Snapshot snapshot) throws Exception {
        JSONObject result = new JSONObject();
        Application application = snapshot.getApplication();
        result.put("application", ApplicationResource.getInstance().toJSON(application,
                                                                           JSONOutputType.ALL));
        return result;
    }

    /**
     * Export output carries no id or lock flags, only what an import needs to rebuild the
     * snapshot: name, description, property sheet and the versions with their basic, extended and
     * linked data.
     */
    protected JSONObject getExportJSON(Snapshot snapshot) throws Exception {
        // build the JSONObject for export containing only relevant properties
        JSONObject result = new JSONObject();
        result.put("name", snapshot.getName());
        result.put("description", snapshot.getDescription());
        PropSheet propSheet = snapshot.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet,
                                                                       JSONOutputType.EXPORT));

        List<Version> versionsForSnapshot = snapshot.getVersionList();
        result.put("versions", VersionResource.getInstance().toJSON(versionsForSnapshot,
                                                                    JSONOutputType.BASIC,
                                                                    JSONOutputType.EXTENDED,
                                                                    JSONOutputType.LINKED));

        return result;
    }

    /**
     * Only UUID ids can be resolved; any other id type is rejected with an
     * IllegalArgumentException naming the offending class.
     */
    @Override
    public Snapshot restore(Object id) {
        // convert to Snapshot and return
        if (id instanceof UUID) {
            return DeployConfigFactory.getInstance().getSnapshotForId((UUID)id);
        }

        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }

    // main page

    @GET
    @Path("/{snapshot}")
    @Produces("application/json")
    public JSONObject getSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        // SnapshotParam has already turned the path segment into a Snapshot; ALL makes the
        // AbstractResource combine the basic and linked JSON from the hooks above.
        Snapshot snapshot = snapshotParam.getValue();
        return toJSON(snapshot, JSONOutputType.ALL);
    }

    // snapshot comparison

    @GET
    @Path("/{snapshotId}/exclude")
    @Produces("application/json")
    public Response getSnapshotsForComparing(@Context HttpServletRequest request,
                                             @Context UriInfo uriInfo,
                                             @PathParam("snapshotId") SnapshotParam snapshotParam)
            throws Exception {
        // The filter carries the paging, sorting and column filters from the query string; the
        // three restrictions below are added on top, so the user can narrow the list but not widen
        // it.
        DeployTableFilter<Snapshot> filter = new DeployTableFilter<Snapshot>(uriInfo, request, Snapshot.class);
        Criteria criteria = filter.createCriteria();
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        // Candidates are the other active snapshots of the same application; the snapshot itself
        // is excluded by id.
        criteria.add(Restrictions.ne("id", snapshot.getId()));
        criteria.add(Restrictions.eq("application", application));
        criteria.add(Restrictions.eq("active", true));
        // A new resource serializes the rows in the output types the request asked for, and the
        // paging information travels in the Response.
        return new SnapshotResource().toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    // snapshot configuration/properties

    @GET
    @Path("/{snapshot}/configurationByPath/{path:.+}")
    public JSONArray getSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam, @PathParam("path") String path)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // The builder works out the configuration JSON for the one path given; the path template
        // ".+" lets the path contain slashes.
        return new SnapshotConfigurationBuilder(snapshot).getSnapshotConfigurationForPath(path);
    }

    /**
     * Older tree endpoint: it returns every lockable persistent of the snapshot at once, each
     * carrying its commit and a locked flag, in place of the per-path query above.
     */
    @Deprecated
    @GET
    @Path("/{snapshot}/configuration")
    public JSONArray getSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        JSONArray result = new JSONArray();
        Map<String, Persistent> lockablePersistents = snapshot.getAllLockablePersistents();
        for (Persistent persistent : lockablePersistents.values()) {
            JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
            // addPersistentToTree places each entry into result by its persistence path, so the
            // order in which the map returns the persistents does not affect the nesting.
            PersistentResource.getInstance().addPersistentToTree(result, persistent, persistentJson);
        }
        return result;
    }


    /**
     * Replaces the whole version list with every version whose name matches a pattern, for every
     * component of the application; a '*' in the name acts as a wildcard.
     */
    @PUT
    @Path("/{snapshotId}/versions/{name}")
    @Produces("application/json")
    public void setSnapshotVersionsWithNameLike(@PathParam("snapshotId") SnapshotParam snapshotParam,
                                                @PathParam("name") String name) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        List<Component> components = snapshot.getApplication().getComponentList();
        // This replaces the literal two-character sequence backslash-star, not a regular
        // expression, so an escaped star sent by the client becomes a plain '*' before the next
        // step.
        name = name.replace("\\*", "*");
        // Turns the wildcard into the SQL LIKE wildcard; for example "1.*" becomes "1.%" and
        // matches 1.0 and 1.10 on each component.
        name = name.replace('*', '%');
        // The list is cleared first, so a pattern that matches nothing leaves the snapshot with no
        // versions at all.
        for (Version v : snapshot.getVersionList()) {
            snapshot.removeVersion(v);
        }
        for (Component component : components) {
            // The lookup runs per component, so a version name that exists on several components
            // adds one version for each of them.
            List<Version> versions = DeployConfigFactory.getInstance().getVersionsForComponentLikeName(component, name);
            for (Version v : versions) {
                snapshot.addVersion(v);
            }
        }
    }

    /**
     * Pins the configuration persistent at the given path to one version number in this snapshot.
     */
    @PUT
    @Path("/{snapshot}/configuration/{path}/{version}")
    public void setSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam,
                                         @PathParam("path") String path,
                                         @PathParam("version") Integer version) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.setConfigurationVersion(path, version);
    }

    @PUT
    @Path("/{snapshot}/configuration/lockAllToCurrent")
    public void setSnapshotConfigurationToCurrent(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Pins every lockable persistent to its current version but leaves the configLocked flag
        // as it was, unlike the lock endpoint below.
        snapshot.lockLatestPersistentsToCurrentVersions();
    }

    @PUT
    @Path("/{snapshot}/configuration/lock")
    public void lockSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Unlike the two pinning endpoints above, this one demands the Manage Snapshots permission
        // on the owning application before it changes anything.
        snapshot.getApplication().assertAction("Manage Snapshots");

        // Calling it again is harmless: once locked, neither the pins nor the flag change, so
        // versions committed after the first lock are not picked up.
        if (!snapshot.isConfigLocked()) {
            snapshot.lockLatestPersistentsToCurrentVersions();
            snapshot.setConfigLocked(true);
        }
    }

    @DELETE
    @Path("/{snapshot}/configuration")
    public void clearSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Removes every configuration pin, which leaves each path reported as unlocked by
        // getPersistentDataForSnapshotTree.
        snapshot.clearConfiguration();
    }

    @PUT
    @Path("/{snapshot}/configuration/fromSnapshot/{sourceSnapshot}")
    public void setSnapshotConfigurationFromSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam,
                                                     @PathParam("sourceSnapshot") SnapshotParam sourceSnapshotParam)
                                                             throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot sourceSnapshot = sourceSnapshotParam.getValue();
        // The domain method copies the source snapshot's configuration pins; this handler checks
        // neither that the two snapshots differ nor that they share an application.
        snapshot.setConfigurationFromSnapshot(sourceSnapshot);
    }

    /**
     * Both snapshots' lockable persistents are merged into one tree; each path node gets a
     * "snapshot1" and/or "snapshot2" child with that side's data, lock flag and commit.
     */
    @GET
    @Path("/{snapshotId}/compareConfiguration/{otherId}/{onlyChanged}")
    @Produces("application/json")
    public JSONArray getSnapshotConfigurationComparison(@PathParam("snapshotId") SnapshotParam snapshotParam,
                                                        @PathParam("otherId") SnapshotParam otherSnapshotParam,
                                                        @PathParam("onlyChanged") Boolean onlyChanged) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        JSONArray result = new JSONArray();
        // Shared by both loops so that a path present in both snapshots gets a single tree node,
        // which the second loop fills in instead of adding a duplicate.
        Map<String, JSONObject> pathsToJson = new HashMap<String, JSONObject>();
        Map<String, Persistent> lockablePersistents = snapshot.getAllLockablePersistents();
        Map<String, Persistent> otherLockablePersistents = other.getAllLockablePersistents();
        for (Persistent persistent : lockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            // With onlyChanged, a path found on only one side counts as changed, because
            // isVersionDifferent returns true when exactly one argument is null.
            if (!onlyChanged || isVersionDifferent(persistent, otherLockablePersistents.get(path))) {
                JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
                JSONObject treeEntry = pathsToJson.get(path);
                if (treeEntry == null) {
                    treeEntry = new JSONObject();
                    treeEntry.put("path", path);
                    treeEntry.put("id", path);
                    pathsToJson.put(path, treeEntry);
                    // The node goes into the tree once, when first created; later puts on
                    // treeEntry change that same object, so the tree sees them without a second
                    // insert.
                    PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
                }
                treeEntry.put("snapshot1", persistentJson);
            }
        }
        // The second pass repeats the test from the other side, which adds the paths that exist
        // only in the other snapshot; shared paths reuse the node from the first pass.
        for (Persistent persistent: otherLockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (!onlyChanged || isVersionDifferent(persistent, lockablePersistents.get(path))) {
                JSONObject persistentJson = getPersistentDataForSnapshotTree(other, persistent);
                JSONObject treeEntry = pathsToJson.get(path);
                if (treeEntry == null) {
                    treeEntry = new JSONObject();
                    treeEntry.put("path", path);
                    treeEntry.put("id", path);
                    pathsToJson.put(path, treeEntry);
                    PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
                }
                treeEntry.put("snapshot2", persistentJson);
            }
        }
        return result;
    }

    /**
     * Same merge as above, but the second side is the environment's current persistents, and the
     * snapshot side is limited to what applies to that environment; the children are named
     * "snapshot" and "environment".
     */
    @GET
    @Path("/{snapshotId}/compareConfigurationWithEnvironment/{environmentId}/{onlyChanged}")
    @Produces("application/json")
    public JSONArray getSnapshotConfigurationComparison(@PathParam("snapshotId") SnapshotParam snapshotParam,
                                                        @PathParam("environmentId") EnvironmentParam environmentParam,
                                                        @PathParam("onlyChanged") Boolean onlyChanged) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Environment environment = environmentParam.getValue();
        JSONArray result = new JSONArray();
        Map<String, JSONObject> pathsToJson = new HashMap<String, JSONObject>();
        // The snapshot side is narrowed to the given environment, which keeps persistents of other
        // environments out of the comparison.
        Map<String, Persistent> lockablePersistents = snapshot.getLockablePersistentsForEnvironment(environment);
        Map<String, Persistent> otherLockablePersistents = environment.getCurrentEnvironmentPersistents();
        for (Persistent persistent : lockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (!onlyChanged || isVersionDifferent(persistent, otherLockablePersistents.get(path))) {
                JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
                JSONObject treeEntry = pathsToJson.get(path);
                if (treeEntry == null) {
                    treeEntry = new JSONObject();
                    treeEntry.put("path", path);
                    treeEntry.put("id", path);
                    pathsToJson.put(path, treeEntry);
                    PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
                }
                treeEntry.put("snapshot", persistentJson);
            }
        }
        // Environment entries use getPersistentDataForTree without a lock flag, since locking
        // applies only to snapshots.
        for (Persistent persistent: otherLockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (!onlyChanged || isVersionDifferent(persistent, lockablePersistents.get(path))) {
                JSONObject persistentJson = getPersistentDataForTree(persistent);
                JSONObject treeEntry = pathsToJson.get(path);
                if (treeEntry == null) {
                    treeEntry = new JSONObject();
                    treeEntry.put("path", path);
                    treeEntry.put("id", path);
                    pathsToJson.put(path, treeEntry);
                    PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
                }
                treeEntry.put("environment", persistentJson);
            }
        }
        return result;
    }

    /**
     * Compares relative version numbers; for example versions 3 and 3 give false, 3 and 4 give
     * true, and 3 against null gives true.
     */
    private boolean isVersionDifferent(Persistent persistent, Persistent other) {
        boolean result = true;
        // Two nulls count as the same; neither loop that calls this ever passes a null first
        // argument, so this case is reached only by other callers.
        if (persistent == null && other == null) {
            result = false;
        }
        else if ( (persistent != null) && (other != null) ) {
            int persistentVersion = persistent.getPersistenceData().getRelativeVersion();
            int otherVersion = other.getPersistenceData().getRelativeVersion();
            result = (persistentVersion != otherVersion);
        }
        // if one is null but not the other, versions are different
        return result;
    }

    /**
     * Builds the JSON shared by both comparison sides: the persistent itself plus the commit it
     * was stored in.
     */
    private JSONObject getPersistentDataForTree(Persistent persistent) throws Exception {
        JSONObject persistentJson;
        // Only PropSheets get ALL output, so the comparison can show property values; other
        // persistents get the default output.
        if (persistent instanceof PropSheet) {
            // Include property values for PropSheets
            persistentJson = PersistentResource.getInstance().toJSON(persistent, JSONOutputType.ALL);
        }
        else {
            persistentJson = PersistentResource.getInstance().toJSON(persistent);
        }
        // The commit number comes from the persistent's own persistence data, so each entry shows
        // the commit of the version being shown, not the latest one.
        long commitNumber = persistent.getPersistenceData().getCommit();
        Commit commit = VCUtil.getInstance().getSession().getCommit(commitNumber);
        JSONObject commitJson = CommitResource.getInstance().toJSON(commit);
        persistentJson.put("commit", commitJson);

        return persistentJson;
    }

    /**
     * Adds to the tree JSON whether this snapshot pins the persistent's path.
     */
    private JSONObject getPersistentDataForSnapshotTree(Snapshot snapshot, Persistent persistent) throws Exception {
        JSONObject result = getPersistentDataForTree(persistent);

        // determine if it is currently locked
        Integer vers = snapshot.getConfigurationVersionForPath(persistent.getPersistenceData().getPath());
        // -1 is the value the snapshot uses for a path without a pinned version; any other number,
        // including 0, counts as locked. The constant is on the left so that the Integer is
        // unboxed for the comparison.
        if (-1 == vers) {
            result.put("locked", false);
        }
        else {
            result.put("locked", true);
        }

        return result;
    }


    @GET
    @Path("/{snapshot}/tasks")
    @Produces("application/json")
    public Response getSnapshotTasks(@PathParam("snapshot") SnapshotParam snapshotParam, @Context HttpServletRequest request)
            throws Exception {
        // Lists the tasks of approvals that were raised for this snapshot, using the injected
        // uriInfo field for paging and filters.
        Snapshot snapshot = snapshotParam.getValue();
        DeployTableFilter<Task> filter = new DeployTableFilter<Task>(uriInfo, request, Task.class);
        Criteria criteria = filter.createCriteria();

        // Retrieves the tasks of approvals that have been
        // associated with this snapshot
        DetachedCriteria propValueCriteria = DetachedCriteria.forClass(PropValue.class);
        // First subquery: the property sheets holding a value "activity.snapshot.id" equal to this
        // snapshot's id as a string, so the match depends on the id's text form.
        propValueCriteria.add(Restrictions.and(Restrictions.eq("name", "activity.snapshot.id"),
                Restrictions.eq("value", snapshot.getId().toString())));
        propValueCriteria.createAlias("propSheet", "propSheet");
        propValueCriteria.setProjection(Projections.property("propSheet"));
        // Second subquery: the task ids of approvals whose property sheet is in that set; the
        // final criteria then keep only tasks with those ids.
        DetachedCriteria approvalCriteria = DetachedCriteria.forClass(Approval.class);
        approvalCriteria.add(Subqueries.propertyIn("propSheet", propValueCriteria));
        approvalCriteria.createAlias("tasks", "tasks");
        approvalCriteria.setProjection(Projections.property("tasks.id"));
        // Tasks that are still CREATED or have been CANCELLED are left out, so only tasks that
        // started and were not cancelled appear.
        criteria.add(Restrictions.ne("status", Task.TaskStatus.CREATED));
        criteria.add(Restrictions.ne("status", Task.TaskStatus.CANCELLED));
        criteria.add(Subqueries.propertyIn("id", approvalCriteria));
        // Sorting by start date is set here, after the filter has read the request.
        filter.setOrderField("dateStarted");

        return (new TaskResource()).toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }


    // snapshot version management
    @GET
    @Path("/{snapshot}/versions")
    @Produces("application/json")
    public JSONArray getSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();

        // Works on a copy so the application's own component list is not changed by the steps
        // below.
        List<Component> componentList = new ArrayList<Component>();
        componentList.addAll(application.getComponentList());
        // Removing and then adding back the components that have versions includes components that
        // hold versions but are no longer in the application, without listing any component twice;
        // e.g. app [A,B] plus versions for [B,C] gives [A,B,C].
        componentList.removeAll(snapshot.getComponentsWithVersions());
        componentList.addAll(snapshot.getComponentsWithVersions());
        // Sorting after the merge puts the added components in their natural place rather than at
        // the end.
        Collections.sort(componentList);
        // for each component, create an entry that includes the
        // component info as well as the desired versions
        for (Component component : componentList) {
            JSONObject componentObj = ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC);

            // create the array of desired versions for this component
            JSONArray desiredVersions = new JSONArray();
            // Components with no mapping still appear, with an empty desiredVersions array.
            for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
                Version version = mapping.getComponentVersion();
                JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
                desiredVersions.put(versionJson);
            }

            componentObj.put("desiredVersions", desiredVersions);

            result.put(componentObj);
        }

        return result;
    }

    /**
     * Sets the versionsLocked flag after the Manage Snapshots check; the flag is only ever set
     * here, never cleared.
     */
    @PUT
    @Path("/{snapshot}/versions/lock")
    public void lockSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        snapshot.getApplication().assertAction("Manage Snapshots");

        // Idempotent: locking an already locked snapshot changes nothing.
        if (!snapshot.isVersionsLocked()) {
            snapshot.setVersionsLocked(true);
        }

    }

    /**
     * Builds one flat list of versions per component across both snapshots, with "snapshot1"
     * and/or "snapshot2" marking the snapshots that contain each version.
     */
    @GET
    @Path("/{snapshotId}/compareVersions/{otherId}")
    @Produces("application/json")
    public JSONArray getSnapshotVersionComparison(@PathParam("snapshotId") SnapshotParam snapshotParam, @PathParam("otherId") SnapshotParam otherSnapshotParam)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();
        // Only the first snapshot's application is walked, so components outside it are not
        // compared.
        for (Component component : application.getComponentList()) {
            List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
            List<Version> otherVersions = other.getVersionsForComponent(component);
            // Builds a union with no duplicates: the first snapshot's versions, then any of the
            // other snapshot's versions not already present; e.g. [1.0,1.1] and [1.1,2.0] give
            // [1.0,1.1,2.0].
            List<Version> allVersions = new ArrayList<Version>();
            allVersions.addAll(snapshotVersions);
            for (Version otherVersion : otherVersions) {
                if (!allVersions.contains(otherVersion)) {
                    allVersions.add(otherVersion);
                }
            }
            // Sorts by Version's natural order, so each component's rows come out in that order
            // regardless of which snapshot they came from.
            Collections.sort(allVersions);
            for (Version version : allVersions) {
                JSONObject versionJson = VersionResource.getInstance().toJSON(version);
                versionJson.put("component", ComponentResource.getInstance().toJSON(component));
                // A flag key is added only when it is true; a version in only one snapshot lacks
                // the other key rather than carrying false.
                if (snapshotVersions.contains(version)) {
                    versionJson.put("snapshot1", true);
                }
                if (otherVersions.contains(version)) {
                    versionJson.put("snapshot2", true);
                }
                result.put(versionJson);
            }
        }
        return result;
    }

    /**
     * Pairs one version per component from each snapshot so the client can compare their files.
     */
    @GET
    @Path("/{snapshotId}/compareFiles/{otherId}")
    @Produces("application/json")
    public JSONArray getSnapshotFileComparison(@PathParam("snapshotId") SnapshotParam snapshotParam, @PathParam("otherId") SnapshotParam otherSnapshotParam)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();
        for (Component component : application.getComponentList()) {
            List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
            List<Version> otherVersions = other.getVersionsForComponent(component);
            JSONObject versionJson = new JSONObject();
            // if either snapshot contains more than one version of a component, we can't compare files
            if (snapshotVersions.size() > 1 || otherVersions.size() > 1) {
                // Components where either side has several versions are still reported, as an
                // explanatory "tooMany" entry, instead of being silently dropped.
                versionJson.put("tooMany", "One or both snapshots contain more than one version of component " + component.getName());
                versionJson.put("component", component.getName());
                result.put(versionJson);
                versionJson = new JSONObject();
            }
            // only include information if both snapshots have this component
            else if (snapshotVersions.size() > 0 && otherVersions.size() > 0) {
                // Reached only when each side has exactly one version; components missing from
                // either snapshot produce no entry at all.
                versionJson.put("component", ComponentResource.getInstance().toJSON(component));
                versionJson.put("version1", VersionResource.getInstance().toJSON(snapshotVersions.get(0)));
                versionJson.put("version2", VersionResource.getInstance().toJSON(otherVersions.get(0)));
                result.put(versionJson);
                versionJson = new JSONObject();
            }
        }
        return result;
    }

    /**
     * Returns the component's active versions that this snapshot does not yet include, in the
     * order of the component's active-version list.
     */
    @GET
    @Path("/{snapshot}/versionsNotInSnapshot/{component}")
    @Produces("application/json")
    public JSONArray getVersionsNotInSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam, @PathParam("component") ComponentParam componentParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Component component = componentParam.getValue();
        JSONArray result = new JSONArray();
        // Builds the version list from the mappings, so the containment test below uses Version
        // equality.
        List<SnapshotVersionMapping> versionMappingsForComponent = snapshot.getVersionMappingsForComponent(component);
        List<Version> versionsForComponent = new ArrayList<Version>();
        for (SnapshotVersionMapping mapping : versionMappingsForComponent) {
            versionsForComponent.add(mapping.getComponentVersion());
        }
        for (Version version : component.getActiveVersionList()) {
            if (!versionsForComponent.contains(version)) {
                result.put(VersionResource.getInstance().toJSON(version));
            }
        }
        return result;
    }

    @PUT
    @Path("/{snapshot}/versions")
    @Produces("application/json")
    public void addSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam, String input)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // The body is parsed before anything is removed, so a body that is not JSON fails with the
        // snapshot unchanged; a bad UUID later in the loop fails after the clear, with earlier ids
        // already added.
        JSONObject submittedJson = new JSONObject(input);
        // remove any current desired versions
        for (Version version : snapshot.getVersionList()) {
            // Removes one version at a time from getVersionList, the same way
            // setSnapshotVersionsWithNameLike clears the list.
            snapshot.removeVersion(version);
        }
        // Entries are processed in array order, so a duplicate id is passed to addVersion again
        // and the result depends on that method.
        JSONArray versionIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionIds");
        for (int i = 0; i < versionIds.length(); i++) {
            String versionIdString = versionIds.getString(i);
            UUID versionId = UUID.fromString(versionIdString);
            Version version = DeployConfigFactory.getInstance().getVersionForId(versionId);
            snapshot.addVersion(version);
        }
    }

    /**
     * Fill in snapshot versions from versions in environment
     *
     * @param snapshotParam the {@link Snapshot}
     * @param environmentParam source environment (current)
     * @throws Exception if an error occurs
     */
    @PUT
    @Path("/{snapshot}/versions/fromEnvironment/{environment}")
    @Produces("application/json")
    public void copySnapshotVersionsFromEnvironment(@PathParam("snapshot") SnapshotParam snapshotParam,
            @PathParam("environment") EnvironmentParam environmentParam)
            throws Exception {

        // load and check application of snapshot
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();

        // load and check application of source environment
        Environment environment = environmentParam.getValue();
        // The check runs before clearVersions, so a mismatch leaves the snapshot untouched.
        if (!environment.getApplication().equals(application)) {
            throw new TranslatableException("Source snapshot is not from the same application.");
        }

        // remove the current versions
        snapshot.clearVersions();

        // iterate over all components in application
        for (Component component : application.getComponentList()) {

            // zOS
            if (component.getComponentType().equals(Component.ComponentType.ZOS)) {
                // For components of type ZOS, the environment's non-redundant version list is used
                // as it is, in place of the desired inventory used for the other types.
                List<Version> versionList = environment.getNoRedundantVersionsForComponent(component);
                for (Version version : versionList) {
                    snapshot.addVersion(version);
                }
            }
            // others
            else {
                // Each DesiredInventoryEntry only holds a version UUID, so every entry needs its
                // own factory lookup to get a Version.
                List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);
                Collections.reverse(entries); // collection returns in opposite order
                for (DesiredInventoryEntry entry : entries) {
                    Version version = DeployConfigFactory.getInstance().getVersionForId(entry.getVersionUuid());
                    snapshot.addVersion(version);
                }
            }
        }
    }


    // snapshot version management
    /**
     * Fill in snapshot versions from versions in source snapshot
     *
     * @param snapshotParam the {@link Snapshot}
     * @param sourceSnapshotParam the source snapshot
     * @throws Exception if an error occurs
     */
    @PUT
    @Path("/{snapshot}/versions/fromSnapshot/{sourceSnapshot}")
    @Produces("application/json")
    public void copySnapshotVersionsFromSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam,
            @PathParam("sourceSnapshot") SnapshotParam sourceSnapshotParam)
            throws Exception {

        // load and check application of snapshot
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();

        // load and check application of source snapshot
        Snapshot sourceSnapshot = sourceSnapshotParam.getValue();
        // Rejects a source from another application before anything is cleared.
        if (!sourceSnapshot.getApplication().equals(application)) {
            throw new TranslatableException("Source snapshot is not from the same application.");
        }

        // Copying a snapshot onto itself would run clearVersions on the source before reading it
        // and end with no versions, so that case does nothing.
        if (!snapshot.equals(sourceSnapshot)) {
            // remove the current versions
            snapshot.clearVersions();

            // iterate over all components in application
            for (Component component : application.getComponentList()) {
                // Only components of the application are walked, so source versions of components
                // outside it are not copied.
                List<SnapshotVersionMapping> mappings = sourceSnapshot.getVersionMappingsForComponent(component);
                for (SnapshotVersionMapping mapping : mappings) {
                    snapshot.addVersion(mapping.getComponentVersion());
                }
            }
        }
    }

    /**
     * Moves the versions listed in the body into a new position in one component's ordering,
     * either to the front or right after the version named by "afterId".
     */
    @PUT
    @Path("/{snapshot}/orderVersions")
    @Produces("application/json")
    public void orderSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam, String input)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        Component component = DeployConfigFactory.getInstance().getComponentForId(componentId);
        UUID afterVersionId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "afterId");
        Version afterVersion = null;
        // A missing afterId means the moved versions go first; e.g. with mappings [A,B,C,D] and
        // versionIds [D], the new order is [D,A,B,C].
        if (afterVersionId != null) {
            afterVersion = DeployConfigFactory.getInstance().getVersionForId(afterVersionId);
        }
        JSONArray versionIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionIds");
        List<Version> versionsToMove = new ArrayList<Version>();
        for (int i = 0; i < versionIds.length(); i++) {
            String versionIdString = versionIds.getString(i);
            UUID versionId = UUID.fromString(versionIdString);
            versionsToMove.add(DeployConfigFactory.getInstance().getVersionForId(versionId));
        }
        // The list is built by walking the current mappings, leaving out the moved versions and
        // appending them as a block right after afterVersion; e.g. [A,B,C,D] with versionIds [D]
        // and afterId A gives [A,D,B,C].
        List<Version> newVersionList = new ArrayList<Version>();
        if (afterVersion == null) {
            newVersionList.addAll(versionsToMove);
        }
        for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
            Version version = mapping.getComponentVersion();
            if (!versionsToMove.contains(version)) {
                newVersionList.add(version);
            }
            // This test runs after the skip above, so naming a moved version as afterId still
            // works: that version is dropped where it stood and the block is appended at its old
            // place.
            if (afterVersion != null && afterVersion.equals(version)) {
                newVersionList.addAll(versionsToMove);
            }
        }
        // Only the index of each mapping is written; the mappings themselves are not replaced, and
        // each new index is the version's position in newVersionList.
        for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
            mapping.setIndex(newVersionList.indexOf( mapping.getComponentVersion() ));
        }
    }

    /**
     * Removes one version from the snapshot; other versions of the same component keep their
     * mappings.
     */
    @DELETE
    @Path("/{snapshot}/versions/{version}")
    @Produces("application/json")
    public void removeVersionFromSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam, @PathParam("version") VersionParam versionParam)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Version version = versionParam.getValue();
        snapshot.removeVersion(version);
    }

    /**
     * For each component, takes the first entry of the factory's active-version list and makes
     * those versions the snapshot's whole version set.
     */
    @PUT
    @Path("/{snapshot}/latestVersions")
    @Produces("application/json")
    public void setSnapshotVersionsAsLatestVersions(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        JSONObject result = new JSONObject();
        JSONArray versionIds = new JSONArray();
        // Sorting the components sets the order of the ids in the body, which is the order
        // addSnapshotVersions adds them in.
        List<Component> components = application.getComponentList();
        Collections.sort(components);
        for (Component component : components) {
            List<Version> sortedVersions = DeployConfigFactory.getInstance().getActiveVersionsForComponent(component);
            // Components without active versions add no id, so after the replace they hold no
            // version in the snapshot.
            if (sortedVersions.size() > 0) {
                versionIds.put(sortedVersions.get(0).getId().toString());
            }
        }
        result.put("versionIds", versionIds);
        // Sending the ids through addSnapshotVersions as a JSON body reuses its clear-then-add
        // logic, so both endpoints replace versions the same way.
        addSnapshotVersions(snapshotParam, result.toString());
    }

    // Snapshot environment management
    @GET
    @Path("/{snapshot}/environments")
    @Produces("application/json")
    public Response getSnapshotEnvironments(@Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("snapshot") SnapshotParam snapshotParam)
            throws Exception {
        // Get all environments for application
        DeployTableFilter<Environment> filter = new DeployTableFilter<Environment>(uriInfo, request,
                Environment.class);
        // Environments are listed in their configured "order" and restricted to the snapshot's
        // application, on top of whatever filters the request adds.
        filter.setOrderField("order");
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);
        QueryResult<Environment> environmentResult = filter.getResult();

        JSONArray environmentJsonArray = new JSONArray();
        // When there is no result the array stays empty, but the Content-Range header below still
        // reads environmentResult.
        if (environmentResult != null) {
            List<Environment> environmentList = environmentResult.getResults();

            // For each environment, mark which desired versions are correct and which are not
            for (Environment environment : environmentList) {
                JSONObject environmentJsonObject = EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.ALL);
                // The report compares the environment's inventory against this snapshot; only the
                // two counts are put in the output, e.g. 5 desired and 3 correct means two
                // components are not at their snapshot version.
                CompliancyReport compliancy = new SnapshotEnvironmentCompliancyReport(environment, snapshot);
                compliancy.run();
                environmentJsonObject.put("desiredVersions", compliancy.getDesiredVersions().size());
                environmentJsonObject.put("correctVersions", compliancy.getCorrectVersions().size());
                environmentJsonArray.put(environmentJsonObject);
            }
        }

        // The Content-Range header carries the paging range of the environment query, which the
        // returned array alone does not.
        return Response.status(200).entity(environmentJsonArray)
                    .header("Content-Range", environmentResult.getContentRangeString()).build();
    }

    /**
     * Previews the inventory changes that running the given process with this snapshot would make
     * on an environment, grouped by resource.
     */
    @GET
    @Path("/{snapshot}/changesByResource")
    @Produces("application/json")
    public JSONArray getChangesByResource(@PathParam("snapshot") SnapshotParam snapshotParam,
                                          @QueryParam("environmentId") EnvironmentParam environmentParam,
                                          @QueryParam("applicationProcessId") UUID applicationProcessId)
                                                  throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        ApplicationProcess applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
        // Swaps in the process version pinned by the snapshot, so the preview uses the process as
        // the snapshot fixes it, not its latest version.
        applicationProcess = getProcessVersionForSnapshot(snapshot, applicationProcess);
        Environment environment = environmentParam.getValue();
        // The request is built as the admin user and only serves to work out changes; this handler
        // neither saves nor submits it.
        ApplicationProcessRequestBuilder builder = new ApplicationProcessRequestBuilder(UserLookup.getAdminUser(),
                                                                                        applicationProcess,
                                                                                        environment);
        builder.setSnapshot(snapshot);
        ApplicationProcessRequest request = new ApplicationProcessRequest(builder, null);
        return new ApplicationProcessRequestResource().getInventoryChangesByResource(new ApplicationProcessRequestParam(request));
    }

    /**
     * Same preview as getChangesByResource, but grouped by component; the two methods differ only
     * in the delegate method called.
     */
    @GET
    @Path("/{snapshot}/changesByComponent")
    @Produces("application/json")
    public JSONArray getChangesByComponent(@PathParam("snapshot") SnapshotParam snapshotParam,
                                           @QueryParam("environmentId") EnvironmentParam environmentParam,
                                           @QueryParam("applicationProcessId") UUID applicationProcessId)
                                                   throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        ApplicationProcess applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
        applicationProcess = getProcessVersionForSnapshot(snapshot, applicationProcess);
        Environment environment = environmentParam.getValue();
        ApplicationProcessRequestBuilder builder = new ApplicationProcessRequestBuilder(UserLookup.getAdminUser(),
                                                                                        applicationProcess,
                                                                                        environment);
        builder.setSnapshot(snapshot);
        ApplicationProcessRequest request = new ApplicationProcessRequest(builder, null);
        return new ApplicationProcessRequestResource().getInventoryChangesByComponent(new ApplicationProcessRequestParam(request));
    }

    /**
     * Creates a snapshot when "existingId" is missing and otherwise renames the existing one; in
     * both cases the description is overwritten with the submitted value.
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveSnapshot(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        // The application is looked up on every call but only used when creating; renaming never
        // moves a snapshot to another application.
        Application application = DeployConfigFactory.getInstance().getApplicationForId(applicationId);
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        Snapshot snapshot = null;
        if (existingId == null) {
            snapshot = DeployConfigFactory.getInstance().createSnapshot(application, name);
        }
        else {
            snapshot = DeployConfigFactory.getInstance().getSnapshotForId(existingId);
            snapshot.setName(name);
        }
        snapshot.setDescription(description);
        return toJSON(snapshot, JSONOutputType.BASIC);
    }

    @DELETE
    @Path("/{snapshot}")
    public void deleteSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        DeployConfigFactory.getInstance().deleteSnapshot(snapshot);
    }

    /**
     * The output comes only from the snapshot's own status list; the criteria built here do not
     * feed the JSON returned.
     */
    @GET
    @Path("/{snapshot}/status")
    @Produces("application/json")
    public JSONArray getStatusList(@PathParam("snapshot") SnapshotParam snapshotParam, @Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Snapshot> filter = new DeployTableFilter<Snapshot>(uriInfo, request, Status.class);
        Snapshot snapshot = snapshotParam.getValue();
        Criteria criteria = filter.createCriteria();
        criteria.add(Restrictions.eq("id", snapshot.getId()));
        criteria.setProjection(Projections.property("statuses"));
        return SnapshotStatusResource.getInstance().toJSON(snapshot.getStatusList());
    }

    /**
     * Lists the statuses the current user may add: those needing no role, plus those tied to any
     * role the user holds in a team that owns the application's security resource.
     */
    @GET
    @Path("/{snapshot}/possibleStatuses")
    @Produces("application/json")
    public JSONArray getPossibleStatusList(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        List<Status> possibleStatuses = new ArrayList<Status>();
        List<TeamSpace> teamsForApplication = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(snapshot.getApplication().getSecurityResource());
        // Statuses with a null role are open to everyone, so they are always in the list.
        possibleStatuses.addAll(StatusFactory.getInstance().getAllSnapshotStatusesWithRole(null));
        for (TeamSpace team : teamsForApplication) {
            List<Role> rolesForUser = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, UserLookup.getUser());
            for (Role role : rolesForUser) {
                List<Status> snapshotStatuses = StatusFactory.getInstance().getAllSnapshotStatusesWithRole(role.getId());
                for(Status status : snapshotStatuses) {
                    // The same role can come from several teams, so statuses are checked for
                    // duplicates before they are added.
                    if (!possibleStatuses.contains(status)) {
                        possibleStatuses.add(status);
                    }
                }
            }
        }
        // Sorted by Status's natural order, so the list does not depend on the order in which
        // teams and roles were visited.
        Collections.sort(possibleStatuses);

        return StatusResource.getInstance().toJSON(possibleStatuses);
    }

    /**
     * Adds a status to the snapshot once the user has Manage Snapshots and, if the status names a
     * role, holds that role in some team of the application.
     */
    @PUT
    @Path("/{snapshot}/status/{statusName}")
    public void addStatus(@PathParam("snapshot") SnapshotParam snapshotParam,
                          @PathParam("statusName") String statusName) {

        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        application.assertAction("Manage Snapshots");
        Status status = StatusFactory.getInstance().getSnapshotStatus(statusName);
        // A status without a role needs only the Manage Snapshots permission checked above.
        if (status.getRoleId() != null) {
            boolean hasRequiredRole = false;
            List<TeamSpace> teamsForApplication = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(application.getSecurityResource());
            // Every team is scanned even after a match, so the check costs one role lookup per
            // team; it passes if the role is found in any of them.
            for (TeamSpace team : teamsForApplication) {
                List<Role> rolesForUser = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, UserLookup.getUser());
                for (Role role : rolesForUser) {
                    if (role.getId().equals(status.getRoleId())) {
                        hasRequiredRole = true;
                    }
                }
            }
            if (!hasRequiredRole) {
                throw new TranslatableException("The user %s does not have the required role on application %s to add the status %s to snapshot %s", UserLookup.getUser(), application.getName(), statusName, snapshot.getName());
            }
        }
        snapshot.addStatus(status);
    }

    @DELETE
    @Path("/{snapshot}/status/{statusName}")
    public void removeStatus(@PathParam("snapshot") SnapshotParam snapshotParam,
                             @PathParam("statusName") String statusName) {
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        // Removing a status checks only Manage Snapshots, not the role needed to add it.
        application.assertAction("Manage Snapshots");
        Status status = StatusFactory.getInstance().getSnapshotStatus(statusName);
        snapshot.removeStatus(status);
    }

    /*
     * Create a new snapshot from the environment
     */
    @PUT
    @Path("/fromEnvironment/{environmentId}")
    public JSONObject saveSnapshotFromEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam,
            String input) throws Exception {
        // prepare accumulating result
        JSONObject result = new JSONObject();

        // load environment
        Environment environment = environmentParam.getValue();
        // The snapshot is always created in the environment's own application; the body supplies
        // only name and description.
        Application application = environment.getApplication();

        // parse json
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        // create snapshot
        Snapshot snapshot = DeployConfigFactory.getInstance().createSnapshot(application, name);
        snapshot.setDescription(description);

        // iterate over all components in application
        for (Component component : application.getComponentList()) {

            // zOS
            if (component.getComponentType().equals(Component.ComponentType.ZOS)) {
                // This version selection is the same as in copySnapshotVersionsFromEnvironment:
                // ZOS components use the non-redundant list, all others use the reversed desired
                // inventory.
                List<Version> versionList = environment.getNoRedundantVersionsForComponent(component);
                for (Version version : versionList) {
                    snapshot.addVersion(version);
                }
            }
            // others
            else {
                List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);
                Collections.reverse(entries); // collection returns in opposite order
                for (DesiredInventoryEntry entry : entries) {
                    Version version = DeployConfigFactory.getInstance().getVersionForId(entry.getVersionUuid());
                    snapshot.addVersion(version);
                }
            }
        }

        // add the _DEPLOYED_SNAPSHOT entry
        InventoryService inventoryService = InventoryService.getInstance();
        // The desired inventory is updated only after every version has been added, so the entry
        // refers to a fully filled snapshot.
        DesiredInventoryUpdater desiredInventoryUpdater = inventoryService.getDesiredInventoryUpdater();
        desiredInventoryUpdater.addUniqueEntry(environment.getId(), null, application.getId(), snapshot.getId(),
                "_DEPLOYED_SNAPSHOT", null);

        // complete accumulated result
        result.put("id", snapshot.getId());

        return result;
    }

    /**
     * Resolves the application process at the version this snapshot pins for the process's
     * persistence path; the version number from the snapshot is passed through to the factory as
     * it is.
     */
    private ApplicationProcess getProcessVersionForSnapshot(Snapshot snapshot, ApplicationProcess applicationProcess) {
        // get proper version of application process from snapshot
        String appProcessPath = applicationProcess.getPersistenceData().getPath();
        Integer version = snapshot.getConfigurationVersionForPath(appProcessPath);
        return getApplicationProcessFactory().getApplicationProcessForId(applicationProcess.getId(), version);
    }

    /**
     * Compares two snapshots property by property; each row is named "group/property (owner)", so
     * sorting the names groups them by kind and owner.
     */
    @GET
    @Path("/{snapshot1}/compareProperties/{snapshot2}/{onlyChanged}")
    public JSONArray getSnapshotPropertyComparison(@PathParam("snapshot1") SnapshotParam snapshotParam,
                                                   @PathParam("snapshot2") SnapshotParam otherSnapshotParam,
                                                   @PathParam("onlyChanged") Boolean onlyChanged) throws Exception {
        JSONArray result = new JSONArray();
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();

        // Only lockable property sheets are compared, keyed by persistence path; the lookup maps
        // built next attach an owner to each path.
        Map<String, PropSheet> propSheets = snapshot.getAllLockablePersistentPropSheets();
        Map<String, PropSheet> otherPropSheets = other.getAllLockablePersistentPropSheets();

        // get maps of all components, environments, resources, etc for grouping purposes
        // this helps to sort the properties automatically and establish a grouped hierarchy
        Map<String, Environment> environments = new HashMap<String, Environment>();
        Map<String, Component> components = new HashMap<String, Component>();
        Map<String, Resource> resources = new HashMap<String, Resource>();
        Map<String, Version> versions = new HashMap<String, Version>();
        // Both environments and components come from the first snapshot's application, so sheets
        // that belong only to the other snapshot's application fall through to the "application/"
        // group.
        for (Environment env : snapshot.getApplication().getEnvironmentList()) {
            environments.put(env.getPropSheet().getPersistenceData().getPath(),env);
            for (Component comp : snapshot.getApplication().getComponentList()) {
                for (PropSheet sheet : comp.getPropSheetGroup().getPropSheetSet()) {
                    components.put(sheet.getPersistenceData().getPath(), comp);
                }
                // The environment-specific component property path is mapped to the environment,
                // so those properties are grouped under the environment, not the component.
                environments.put(VCPathHelper.getInstance().getPathForEnvironmentComponentProperties(env, comp), env);
                for (Resource resource: env.getResourcesForComponent(comp)) {
                    for (PropSheet propsheet : resource.getPropSheetGroup().getPropSheetSet()) {
                        resources.put(propsheet.getPersistenceData().getPath(), resource);
                    }
                }
            }
        }
        // map version prop sheet paths of both snapshots, preferring the first snapshot's versions
        for (Version version : snapshot.getVersionList()) {
            for (PropSheet sheet : version.getPropSheetGroup().getPropSheetSet()) {
                versions.put(sheet.getPersistenceData().getPath(), version);
            }
        }
        // The second snapshot's versions fill in only the paths not already taken, so when both
        // snapshots share a path, the first snapshot's version names it.
        for (Version version : other.getVersionList()) {
            for (PropSheet sheet : version.getPropSheetGroup().getPropSheetSet()) {
                if ( !versions.containsKey(sheet.getPersistenceData().getPath()) ) {
                    versions.put(sheet.getPersistenceData().getPath(), version);
                }
            }
        }

        // put snapshot1 properties in a map with full name including group basis
        Map<String, String> properties = new HashMap<String, String>();
        // The group is chosen in a fixed order of precedence: environment, component, resource,
        // version, and finally application for unmapped paths; e.g. property "port" on a sheet of
        // environment "QA" becomes "environment/port (QA)".
        for (PropSheet propSheet : propSheets.values()) {
            String path = propSheet.getPersistenceData().getPath();
            // With onlyChanged, a sheet at the same relative version on both sides is skipped
            // entirely, before its values are looked at.
            if (!onlyChanged || isVersionDifferent(propSheet, otherPropSheets.get(path))) {
                for (PropValue property : propSheet.getPropValueList()) {
                    if (environments.containsKey(path)) {
                        properties.put("environment/" + property.getName() + " (" + environments.get(path).getName() + ")", property.getSafeValue());
                    }
                    else if (components.containsKey(path)) {
                        properties.put("component/" + property.getName() + " (" + components.get(path).getName() + ")", property.getSafeValue());
                    }
                    else if (resources.containsKey(path)) {
                        properties.put("resource/" + property.getName() + " (" + resources.get(path).getName() + ")", property.getSafeValue());
                    }
                    else if (versions.containsKey(path)) {
                        properties.put("version/" + property.getName() + " (" + versions.get(path).getName() + " on " + versions.get(path).getComponent().getName() + ")", property.getSafeValue());
                    }
                    else {
                        // Application keys carry no owner suffix; two unmapped sheets with the
                        // same property name share one key, and the one read last wins.
                        properties.put("application/" + property.getName(), property.getSafeValue());
                    }
                }
            }
        }

        // do the same for snapshot2
        Map<String, String> otherProperties = new HashMap<String, String>();
        // This repeats the first pass for the second snapshot, with the same owner maps, so equal
        // properties produce equal keys on both sides.
        for (PropSheet propSheet : otherPropSheets.values()) {
            String path = propSheet.getPersistenceData().getPath();
            if (!onlyChanged || isVersionDifferent(propSheet, propSheets.get(path))) {
                for (PropValue property : propSheet.getPropValueList()) {
                    if (environments.containsKey(path)) {
                        otherProperties.put("environment/" + property.getName() + " (" + environments.get(path).getName() + ")", property.getSafeValue());
                    }
                    else if (components.containsKey(path)) {
                        otherProperties.put("component/" + property.getName() + " (" + components.get(path).getName() + ")", property.getSafeValue());
                    }
                    else if (resources.containsKey(path)) {
                        otherProperties.put("resource/" + property.getName() + " (" + resources.get(path).getName() + ")", property.getSafeValue());
                    }
                    else if (versions.containsKey(path)) {
                        otherProperties.put("version/" + property.getName() + " (" + versions.get(path).getName() + " on " + versions.get(path).getComponent().getName() + ")", property.getSafeValue());
                    }
                    else {
                        otherProperties.put("application/" + property.getName(), property.getSafeValue());
                    }
                }
            }
        }

        // order properties
        Set<String> keys = new HashSet<String>();
        // The union of keys makes properties that exist on only one side show up as rows too.
        keys.addAll(properties.keySet());
        keys.addAll(otherProperties.keySet());
        List<String> keyList = new ArrayList<String>(keys);
        // A plain string sort orders rows by group prefix first, then by property name, then by
        // the owner in parentheses.
        Collections.sort(keyList);

        // Output the properties with the values from each snapshot
        for (String key : keyList) {

            String value = properties.get(key);
            String otherValue = otherProperties.get(key);

            // Don't show properties with no difference if "onlyChanged" is set
            if (!onlyChanged || !StringUtils.equals(value, otherValue)) {
                // The second test catches equal values on sheets whose versions differed;
                // StringUtils.equals treats two nulls as equal.
                JSONObject entry = new JSONObject();
                entry.put("name", key);
                // Testing containsKey instead of the value keeps a property whose value is null on
                // its side, while a side where the property is absent gets no key at all.
                if (properties.containsKey(key)) {
                    entry.put("value", value);
                }
                if (otherProperties.containsKey(key)) {
                    entry.put("otherValue", otherValue);
                }
                result.put(entry);
            }
        }

        return result;
    }

    /**
     * Imports snapshots and their version artifacts from an uploaded zip into an existing
     * application; the JSON result is wrapped in a textarea element, on success and on failure
     * alike.
     */
    @POST
    @Path("/importWithArtifacts/{applicationId}")
    @Produces("text/html")
    public String importApplicationWithArtifacts(@Context HttpServletRequest request,
                                   @PathParam("applicationId") ApplicationParam applicationParam) throws Exception {
        JSONObject result = new JSONObject();

        try {
            Application application = applicationParam.getValue();
            // The null check is inside the try, so a missing application is reported through
            // handleImportError like any other failure.
            if (application == null) {
                throw new TranslatableException("Could not find application for id %s", applicationParam.toString());
            }
            // is this a multipart request?
            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new TranslatableException("Unsupported media type");
            }

            // The streaming iterator reads parts in request order without buffering them; each
            // file part must be read before the iterator moves on.
            ServletFileUpload fileUpload = new ServletFileUpload();
            FileItemIterator items;
            items = fileUpload.getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                // Form fields are skipped; every file part is imported, and each later file
                // overwrites the "snapshots" entry of the result.
                if (item.isFormField()) {
                    continue;
                }

                String fileName = item.getName();
                // Make sure the uploaded file is a zip file
                if (!fileName.endsWith(".zip")) {
                    // Only the file name is checked; a zip with a wrong extension is rejected
                    // here, and the contents are checked later by ZipInputStream.
                    throw new TranslatableException("Expecting a zip file containing the application information and artifacts.");
                }

                InputStream inputStream = item.openStream();
                // The archive is unpacked before the try, so if unpacking fails there is nothing
                // to clean up here; mapFiles removes its own partial output.
                Map<String, File> archiveContentsMap = mapFiles(inputStream);
                try {
                    JSONArray snapshots = importSnapshotsWithVersions(application, archiveContentsMap);
                    result.put("snapshots", snapshots);
                    result.put("status", "ok");
                }
                finally {
                    // Every mapped file sits directly under the upload's temp directory, so
                    // deleting a parent removes that whole directory; repeated deletes of the same
                    // directory do nothing.
                    for (File mappedFile : archiveContentsMap.values()) {
                        FileUtils.deleteQuietly(mappedFile.getParentFile());
                    }
                }
            }

        }
        catch (Exception e) {
            // handleImportError always throws, so on failure the textarea below is not returned;
            // the error reaches the client through TextareaWrappedException.
            handleImportError(result, e);
        }
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * List-based import: creates one snapshot per JSON entry and reuses versions already imported
     * for an earlier snapshot in the same call.
     */
    public List<Snapshot> importSnapshotsWithVersions(JSONArray snapshotsJson,
                                                      Application app,
                                                      List<File> versionEntries)
            throws Exception {
        List<Snapshot> result = new ArrayList<Snapshot>();
        // Will hold an existing versions that were previously imported, to prevent multiple versions from being added
        Set<Version> importedVersions = new HashSet<Version>();

        for (int i = 0; i < snapshotsJson.length(); i++) {
            JSONObject snapshotJson = snapshotsJson.getJSONObject(i);
            String name = snapshotJson.getString("name");
            String description = JSONUtilities.getStringFromJsonObject(snapshotJson, "description");
            Snapshot snapshot = DeployConfigFactory.getInstance().createSnapshot(app, name);
            snapshot.setDescription(description);

            // Because importSnapshotVersions adds to the set it is given, later snapshots see the
            // versions imported for earlier ones.
            importedVersions.addAll(importSnapshotVersions(snapshot, snapshotJson, importedVersions, versionEntries, null));
            result.add(snapshot);
        }
        return result;
    }

    /**
     * Adds each listed version to the snapshot, importing it only when no version with the same
     * name and component name is in importedVersions; returns that same set with any new versions
     * added.
     */
    public Set<Version> importSnapshotVersions(Snapshot snapshot,
                                               JSONObject snapshotJson,
                                               Set<Version> importedVersions,
                                               List<File> versionEntries,
                                               Map<String, File> mappedFiles)
            throws Exception {
        // Process the versions list for this snapshot
        JSONArray versionsJson = JSONUtilities.getJsonArrayFromJsonObject(snapshotJson, "versions");
        // Processes versions in array order, which becomes the order in which they are added to
        // the snapshot.
        for (int i = 0; i < versionsJson.length(); i++) {
            Version snapshotVersion = null;
            boolean imported = false;
            JSONObject versionJson = versionsJson.getJSONObject(i);
            String name = JSONUtilities.getStringFromJsonObject(versionJson, "name");
            JSONObject component = JSONUtilities.getJsonObjectFromJsonObject(versionJson, "component");
            String componentName = JSONUtilities.getStringFromJsonObject(component, "name");
            // check that the version has not already been imported
            for (Version importedVersion : importedVersions) {
                // Matching is by names, not ids, so two entries naming "1.0" on component "web"
                // resolve to one Version even across snapshots.
                if (importedVersion.getName().equals(name) && importedVersion.getComponent().getName().equals(componentName)) {
                    snapshotVersion = importedVersion;
                    imported = true;
                }
            }
            // import the version if it was not imported before
            if (!imported) {
                // mappedFiles takes priority; the list-based form is used only when no map is
                // passed, as in the JSONArray overload.
                if (mappedFiles != null) {
                    snapshotVersion = VersionResource.getInstance().importVersionWithArtifacts(versionJson, mappedFiles);
                } else {
                    snapshotVersion = VersionResource.getInstance().importVersionWithArtifacts(versionJson, versionEntries);
                }
                // Recorded right away, so a duplicate later in the same snapshot's list reuses
                // this version rather than importing it again.
                importedVersions.add(snapshotVersion);
            }
            snapshot.addVersion(snapshotVersion);
        }
        return importedVersions;
    }

    /**
     * Map-based import: reads the root JSON that mapFiles stored under "config.json", checks it,
     * then creates the snapshots with versions drawn from the mapped directories.
     */
    public JSONArray importSnapshotsWithVersions(Application app, Map<String, File> mappedFiles)
        throws Exception {
        // Will hold an existing versions that were previously imported, to prevent multiple versions from being added
        Set<Version> importedVersions = new HashSet<Version>();
        // The key is always "config.json", whatever the JSON file in the archive was called,
        // because mapFiles stores it under that name.
        File jsonFile = mappedFiles.get("config.json");
        StringWriter writer = new StringWriter();
        InputStream jsonStream = new FileInputStream(jsonFile);
        try {
            IOUtils.copy(jsonStream, writer);
        }
        finally {
            IOUtils.closeQuietly(jsonStream);
        }
        // The whole file is read into memory before parsing; the stream is closed in the finally
        // above even if copying fails.
        JSONObject submittedJson = new JSONObject(writer.toString());

        // make sure all encrypted values in the json can be decrypted
        ImportExportHelper.assertAllValuesCanBeDecrypted(submittedJson);

        JSONArray snapshotsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "snapshots");
        Snapshot snapshot = null;
        List<Snapshot> snapshots = new ArrayList<Snapshot>();
        for (int i = 0; i < snapshotsJson.length(); i++) {
            JSONObject snapshotJson = snapshotsJson.getJSONObject(i);
            String name = snapshotJson.getString("name");
            String description = JSONUtilities.getStringFromJsonObject(snapshotJson, "description");
            snapshot = DeployConfigFactory.getInstance().createSnapshot(app, name);
            snapshot.setDescription(description);

            importedVersions.addAll(importSnapshotVersions(snapshot, snapshotJson, importedVersions, null, mappedFiles));
            snapshots.add(snapshot);
        }
        // Returns the created snapshots as BASIC JSON, in the order of the "snapshots" array.
        return SnapshotResource.getInstance().toJSON(snapshots, JSONOutputType.BASIC);
    }

    /**
     * Place the archived files in a temp directory.
     * If this is a folder, create it.
     *
     * @param inputStream InputStream from multipart form
     * @return Map<String, File>, which maps the ZIP Entry to the actual file
     * @throws IOException
     */
    private Map<String, File> mapFiles(InputStream inputStream) throws IOException {

        // Maps "config.json" to the single root JSON file and each top-level directory name to its
        // unpacked directory; deeper files are written to disk but not mapped.
        Map<String, File> versionMap = new HashMap<String, File>();
        ZipEntry entry = null;
        ZipEntry jsonEntry = null;
        List<File> tempFiles = new ArrayList<File>();
        // A random UUID gives each upload its own directory under java.io.tmpdir, so imports
        // running at the same time do not share files.
        String tempDirPath = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).getPath();
        // Set only after every entry is read; the finally below uses it to delete partial output
        // when unpacking fails.
        boolean completed = false;
        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            while ((entry = zis.getNextEntry()) != null) {
                OutputStream fos = null;
                try {
                    File temp = null;
                    String fileName = entry.getName();
                    // use this first block to handle only a json file
                    if (!fileName.contains("/") && fileName.endsWith(".json")) {
                        // A second JSON file at the archive root aborts the import; JSON files
                        // inside folders are handled as ordinary entries.
                        if (jsonEntry != null) {
                            throw new TranslatableException("Failed to import snapshot(s) since more than one JSON template file was found.");
                        }

                        jsonEntry = entry;
                        temp = getTempFileForEntry(tempDirPath, entry.getName());
                        if (temp.getParentFile() != null) {
                            temp.getParentFile().mkdirs();
                        }
                        fos = new FileOutputStream(temp);
                        IOUtils.copy(zis, fos);
                        // The data is stored as "config.json" whatever the entry was called, which
                        // is the key the map-based import reads.
                        versionMap.put("config.json", temp);
                    }
                    else {
                        // Directory entries are created empty; file entries also create their
                        // parent directories, since a zip need not list directories before the
                        // files inside them.
                        if (entry.isDirectory()) {
                            temp = getTempFileForEntry(tempDirPath, entry.getName());
                            temp.mkdirs();
                        }
                        else {
                            temp = getTempFileForEntry(tempDirPath, entry.getName());
                            if (temp.getParentFile() != null) {
                                temp.getParentFile().mkdirs();
                            }
                            fos = new FileOutputStream(temp);
                            IOUtils.copy(zis, fos);
                        }
                        tempFiles.add(temp);

                        // Only add the root directory
                        int firstSeparator = entry.getName().indexOf("/");
                        // Only directory entries with exactly one slash, at the end, are mapped;
                        // e.g. "web-1.0/" has its only '/' at index 7, so it maps as "web-1.0",
                        // while "web-1.0/lib/" has two and is not mapped.
                        if (temp.isDirectory() &&
                            ((firstSeparator != -1) && (firstSeparator == entry.getName().lastIndexOf("/")))) {
                            versionMap.put(temp.getName(), temp);
                        }
                    }

                    tempFiles.add(temp);

                }
                finally {
                    // The entry is closed before the file stream is flushed and closed; both run
                    // in the finally even if the copy fails.
                    zis.closeEntry();
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                }
            }
            // Reached only if every entry was read without an exception, so the temp directory is
            // kept for the caller, who must delete it.
            completed = true;
        }
        finally {
            zis.close();
            // On failure the whole per-upload directory is removed, so the caller gets no map and
            // has nothing to clean up.
            if (!completed) {
                FileUtils.deleteQuietly(new File(tempDirPath));
            }
        }

        return versionMap;
    }

    // resolves an archive entry inside the temp directory, rejecting entries that would escape it
    private File getTempFileForEntry(String tempDirPath, String entryName) throws IOException {
        // Both paths are made canonical, which resolves ".." segments and links before the
        // comparison.
        String tempDirCanonical = new File(tempDirPath).getCanonicalPath();
        File temp = new File(tempDirPath, entryName);
        String tempCanonical = temp.getCanonicalPath();
        // Adding the separator keeps a sibling with the same prefix from passing; e.g. with temp
        // dir "/tmp/abc", an entry "../abcd/x" becomes "/tmp/abcd/x", which starts with "/tmp/abc"
        // but not with "/tmp/abc/", so it is rejected.
        if (!tempCanonical.equals(tempDirCanonical)
                && !tempCanonical.startsWith(tempDirCanonical + File.separator)) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
        return temp;
    }

    /**
     * Fills result with a failed status and an error text, logs the exception and always rethrows
     * it wrapped, so the caller never returns normally after calling it.
     */
    private void handleImportError(JSONObject result, Exception e) throws Exception {
        result.put("status", "failed");
        // A null message, as many exceptions have, falls back to a translated text built from the
        // exception's toString, so the error is never empty.
        if (e.getMessage() == null) {
            result.put("error", TranslateUtil.getInstance().getValue("An Exception occurred: %s", e.toString()));
        }
        else {
            result.put("error", e.getMessage());
        }
        log.error(e.getMessage(), e);
        // The wrapped exception carries the textarea-ready JSON, so the client still gets the same
        // status and error shape as on success.
        throw new TextareaWrappedException(result.toString(), e);
    }
}
