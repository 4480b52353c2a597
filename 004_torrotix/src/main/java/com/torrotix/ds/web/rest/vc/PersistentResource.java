/*
 * Exposes version-control operations on persistent objects under /vc/persistent. It turns any
 * supported Persistent into JSON by handing it to the resource class for its concrete type; every
 * JSON getter routes through getJSONForPersistent, and the basic form adds path, version and
 * commit data on top. The commit endpoints normalize the path through Handle, refuse system
 * property sheet paths and check read access on objects that are not themselves UDSecured before
 * reading history from the session. The setAsLatest endpoints restore a given version and save it
 * again, and addPersistentToTree nests JSON objects by friendly path.
 */
package com.torrotix.ds.web.rest.vc;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetGroupResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.VCResettable;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.web.rest.approval.ApprovalProcessResource;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.config.ApplicationTemplateResource;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.config.ConfigTemplateResource;
import com.torrotix.ds.web.rest.process.ProcessResource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/vc/persistent")
public class PersistentResource extends AbstractResource<Persistent> {

    /**
     * This single shared instance is created eagerly, and getCommitsForPath also uses it to
     * serialize each restored object.
     */
    private static PersistentResource instance = new PersistentResource();

    public static PersistentResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(Persistent target) throws Exception {
        // The type-specific JSON is built first and these version fields are then put onto it, so
        // they replace any same-named keys the delegate produced.
        JSONObject result = getJSONForPersistent(target, JSONOutputType.BASIC);

        result.put("className", target.getClass().getSimpleName());
        result.put("path", target.getPersistenceData().getPath());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("commit", target.getPersistenceData().getCommit());

        return result;
    }

    /**
     * The linked, extended and security forms are pure delegation and add no keys of their own.
     */
    @Override
    protected JSONObject getLinkedJSON(Persistent target) throws Exception {
        return getJSONForPersistent(target, JSONOutputType.LINKED);
    }

    @Override
    protected JSONObject getExtendedJSON(Persistent target) throws Exception {
        return getJSONForPersistent(target, JSONOutputType.EXTENDED);
    }

    @Override
    protected JSONObject getSecurityJSON(Persistent target) throws Exception {
        return getJSONForPersistent(target, JSONOutputType.SECURITY);
    }

    /**
     * Converts the persistent subclass to its JSONObject version.
     * @param target Target Persistent to be converted to JSON
     * @param jsonOutputTypes Expected JSONOutputTypes for the JSONObject
     * @return A converted JSONObject with the specified JSONOutputType(s)
     * @throws Exception if the persistent class is not supported or conversion fails
     */
    private JSONObject getJSONForPersistent(Persistent target, JSONOutputType... jsonOutputTypes) throws Exception {
        JSONObject result;
        // The first matching instanceof wins, so the checks run in this order. A class matching
        // both a specific type above and SecuredPersistentProcess is serialized by the specific
        // resource, because the generic process check comes last.
        if (target instanceof ApplicationProcess) {
            result = ApplicationProcessResource.getInstance().toJSON((ApplicationProcess) target, jsonOutputTypes);
        } else if (target instanceof ComponentProcess) {
            result = ComponentProcessResource.getInstance().toJSON((ComponentProcess) target, jsonOutputTypes);
        } else if (target instanceof ApprovalProcess) {
            result = ApprovalProcessResource.getInstance().toJSON((ApprovalProcess) target, jsonOutputTypes);
        } else if (target instanceof PropSheet) {
            result = PropSheetResource.getInstance().toJSON((PropSheet) target, jsonOutputTypes);
        } else if (target instanceof PropSheetDef) {
            result = PropSheetDefResource.getInstance().toJSON((PropSheetDef) target, jsonOutputTypes);
        } else if (target instanceof PropSheetGroup) {
            result = PropSheetGroupResource.getInstance().toJSON((PropSheetGroup) target, jsonOutputTypes);
        } else if (target instanceof ApplicationTemplate) {
            result = ApplicationTemplateResource.getInstance().toJSON((ApplicationTemplate) target, jsonOutputTypes);
        } else if (target instanceof ComponentTemplate) {
            result = ComponentTemplateResource.getInstance().toJSON((ComponentTemplate) target, jsonOutputTypes);
        } else if (target instanceof ConfigTemplate) {
            result = ConfigTemplateResource.getInstance().toJSON((ConfigTemplate) target, jsonOutputTypes);
        } else if (target instanceof SecuredPersistentProcess) {
            result = ProcessResource.getInstance().toJSON((SecuredPersistentProcess) target, jsonOutputTypes);
        } else {
            // Unknown Persistent class.
            throw new TranslatableException("Unexpected persistent class: " + target.getClass() + " for " + target);
        }

        return result;
    }

    @GET
    @Path("/{path}/commits")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCommitsForPersistent(@PathParam("path") String path) throws Exception {
        // The -1 version is used only to parse the path parameter. The normalized path taken from
        // the handle replaces the raw string for every later step.
        Handle handle = new Handle(path, -1);
        path = handle.getPath();
        // Paths matching the system property sheet pattern are refused before anything is read
        // from the session.
        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(path);
        if (matcher.matches()) {
            throw new SecurityException("Cannot get commits for system property sheet");
        }
        
        // For an object that is not UDSecured, including a null result, the owning secured object
        // is found from the path and must assert read access. A path with no secured owner gets no
        // extra check here.
        Persistent p = VCUtil.getInstance().getSession().readLatestWithPath(path, true);
        if (!(p instanceof UDSecured)) {
            UDSecured secured = VCPathHelper.getInstance().getSecuredFromPersistentPath(path);
            if(secured != null) {
                secured.assertRead();
            }
        }
        
        // The commit list is serialized through CommitResource, whose getInstance creates a new
        // instance for each call.
        List<Commit> commits = VCUtil.getInstance().getSession().getCommitsForPersistent(path);

        return CommitResource.getInstance().toJSON(commits);
    }
    
    @GET
    @Path("{path}/commitsInPath")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCommitsForPath(@PathParam("path") String path) throws Exception {
        Handle handle = new Handle(path, -1);
        path = handle.getPath();
        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(path);
        if (matcher.matches()) {
            throw new SecurityException("Cannot get commits for system property sheet");
        }
        
        Persistent p = VCUtil.getInstance().getSession().readLatestWithPath(path, true);
        if (!(p instanceof UDSecured)) {
            UDSecured secured = VCPathHelper.getInstance().getSecuredFromPersistentPath(path);
            if (secured != null) {
                secured.assertRead();
            }
        }
        
        List<Commit> commits = VCUtil.getInstance().getSession().getCommitsForPath(path);
        // pathLength counts the segments of the searched path after splitting on '/', including an
        // empty leading segment. For example, "a/b/c" and "/a/b" both give 3. It is then used as
        // the number of leading friendly-path entries to drop.
        int pathLength = path.split("/").length;
        JSONArray result = new JSONArray();
        for (Commit commit : commits) {
            // Each commit gets the full CommitResource JSON, including its raw modified and
            // deleted lists, before the friendly entries are added.
            JSONObject commitJson = CommitResource.getInstance().toJSON(commit, JSONOutputType.ALL);
            
            JSONArray friendlyPathsModified = new JSONArray();
            for (String pathModified : commit.getPathModifiedList()) {
                // Only changes whose stored path starts with the searched path, by plain string
                // prefix, are considered.
                if (pathModified.startsWith(path)) {
                    try {
                        // Changed paths that have no friendly form come back null and are skipped
                        // without an entry.
                        List<String> friendlyPath = VCPathHelper.getInstance().getFriendlyPath(pathModified);
                        if (friendlyPath != null) {
                            String pathAfterSearch;
                            // When the friendly path has at least pathLength entries, the leading
                            // ones are cut off and the rest joined with '/'. For example, with
                            // pathLength 3, [x, y, z, w] gives "w", while exactly 3 entries gives
                            // an empty subList and so "", the same as the shorter case.
                            if (friendlyPath.size() >= pathLength) {
                                pathAfterSearch = StringUtils.join(friendlyPath.subList(pathLength, friendlyPath.size()), "/");
                            }
                            else {
                                pathAfterSearch = "";
                            }
                            // The changed object is restored through a -1 handle, serialized by
                            // this resource and paired with the version the session reports for it
                            // at this commit.
                            Persistent persistent = VCUtil.getInstance().getSession().restore(new Handle(pathModified, -1));
                            JSONObject friendlyPathJson = new JSONObject();
                            friendlyPathJson.put("path", pathAfterSearch);
                            friendlyPathJson.put("persistent", PersistentResource.getInstance().toJSON(persistent));
                            friendlyPathJson.put("version", VCUtil.getInstance().getSession().getVersionForCommit(persistent, commit.getId()));
                            friendlyPathsModified.put(friendlyPathJson);
                        }
                    }
                    catch (WebApplicationException e) {
                        // A WebApplicationException caused by a SecurityException drops just this
                        // entry, so paths the caller may not read are left out. Any other
                        // WebApplicationException aborts the whole request.
                        if (e.getCause() instanceof SecurityException) {
                            // do nothing
                        }
                        else {
                            throw e;
                        }
                    }
                }
            }
            commitJson.put("friendlyPathsModified", friendlyPathsModified);
            
            // Deleted paths go through the same prefix filter, trimming, restore and security
            // handling as modified ones.
            JSONArray friendlyPathsDeleted = new JSONArray();
            for (String pathDeleted : commit.getPathDeletedList()) {
                if (pathDeleted.startsWith(path)) {
                    try {
                        List<String> friendlyPath = VCPathHelper.getInstance().getFriendlyPath(pathDeleted);
                        if (friendlyPath != null) {
                            String pathAfterSearch;
                            if (friendlyPath.size() >= pathLength) {
                                pathAfterSearch = StringUtils.join(friendlyPath.subList(pathLength, friendlyPath.size()), "/");
                            }
                            else {
                                pathAfterSearch = "";
                            }
                            Persistent persistent = VCUtil.getInstance().getSession().restore(new Handle(pathDeleted, -1));
                            JSONObject friendlyPathJson = new JSONObject();
                            friendlyPathJson.put("path", pathAfterSearch);
                            friendlyPathJson.put("persistent", PersistentResource.getInstance().toJSON(persistent));
                            friendlyPathJson.put("version", VCUtil.getInstance().getSession().getVersionForCommit(persistent, commit.getId()));
                            friendlyPathsDeleted.put(friendlyPathJson);
                        }
                    }
                    catch (WebApplicationException e) {
                        if (e.getCause() instanceof SecurityException) {
                            // do nothing
                        }
                        else {
                            throw e;
                        }
                    }
                }
            }
            commitJson.put("friendlyPathsDeleted", friendlyPathsDeleted);
            
            // A commit is listed only if at least one of its changes under the path survived
            // filtering and the security checks; otherwise it is omitted entirely.
            if (friendlyPathsModified.length() > 0 || friendlyPathsDeleted.length() > 0) {
                result.put(commitJson);
            }
        }
        return result;
    }

    @PUT
    @Path("/{handle}/setAsLatest")
    @Produces(MediaType.TEXT_PLAIN)
    public Response setPersistentAsLatest(@PathParam("handle") String handleString) throws Exception {
        // Here the handle string is parsed as given, version included, unlike the commit
        // endpoints, which force -1.
        Handle handle = new Handle(handleString);
        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(handle.getPath());
        if (matcher.matches()) {
            throw new SecurityException("Cannot set latest version of system property sheet");
        }
        
        Persistent persistent = VCUtil.getInstance().getSession().restore(handle);

        // A resettable object makes itself the latest version. Any other object is marked dirty
        // and then saved again through the session.
        if (persistent instanceof VCResettable) {
            VCResettable resettable = (VCResettable) persistent;
            resettable.setAsLatest();
        }
        else {
            persistent.getPersistenceData().setDirty(true);
            VCUtil.getInstance().getSession().saveOrUpdate(persistent);
        }
        return Response.ok().build();
    }
    
    @PUT
    @Path("/{handle}/setAsLatestWithComment")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setPersistentAsLatestWithComment(@PathParam("handle") String handleString, String input) throws Exception {
        Handle handle = new Handle(handleString);
        Matcher matcher = VCPathHelper.SYSTEM_PROP_SHEET_PATTERN.matcher(handle.getPath());
        if (matcher.matches()) {
            throw new SecurityException("Cannot set latest version of system property sheet");
        }
        
        // The body must be valid JSON, or this constructor throws. A missing or unreadable comment
        // key only leaves comment null.
        JSONObject submittedJson = new JSONObject(input);
        String comment = null;
        try {
            comment = submittedJson.getString("comment");
        }
        catch (Exception e) {
            // do nothing; comment is already null
        }
        Persistent persistent = VCUtil.getInstance().getSession().restore(handle);

        // Non-resettable objects are marked dirty up front, so the later saveOrUpdate writes them.
        if (!(persistent instanceof VCResettable)) {
            persistent.getPersistenceData().setDirty(true);
        }
        // For processes, the comment is handed to the process factory before setAsLatest or
        // saveOrUpdate runs, so it is in place for that commit. Other types do not use the comment
        // at all.
        if (persistent instanceof PersistentProcess) {
            getProcessFactory().setTransactionCommentForVCCommit(comment);
        }
        if (persistent instanceof VCResettable) {
            VCResettable resettable = (VCResettable) persistent;
            resettable.setAsLatest();
        }
        else {
            VCUtil.getInstance().getSession().saveOrUpdate(persistent);
        }
        
        // The submitted JSON is echoed back unchanged as the response body.
        return Response.status(Status.OK).entity(submittedJson).build();
    }

    /**
     * Add the persistent to the tree.
     * @param targetJson the configuration for the persistent
     */
    public void addPersistentToTree(JSONArray result, Persistent persistent, JSONObject targetJson) throws Exception {
        // Delegates using the object's stored version-control path.
        String path = persistent.getPersistenceData().getPath();
        addPersistentToTree(result, path, targetJson);
    }

    /**
     * Add the persistent for the given path to the tree.
     * @param targetJson the configuration for the persistent
     */
    public void addPersistentToTree(JSONArray result, String path, JSONObject targetJson) throws JSONException {
        // The friendly path is split into parents and a final name. For example, [a, b, c] gives
        // parents [a, b] and name c; the name is written into targetJson, which is then appended
        // to the children array found or created under a and b within result. A null friendly path
        // adds nothing.
        List<String> friendlyPath = VCPathHelper.getInstance().getFriendlyPath(path);
        if (friendlyPath != null){
            List<String> parentFriendlyPath = new ArrayList<String>();
            for (int i = 0; i < friendlyPath.size()-1; i++) {
                parentFriendlyPath.add(friendlyPath.get(i));
            }
            String name = friendlyPath.get(friendlyPath.size()-1);
            targetJson.put("name", name);
            JSONUtilities.getOrCreateChildrenArray(result, parentFriendlyPath.toArray(new String[parentFriendlyPath.size()])).put(targetJson);
        }
    }
    
    /**
     * The factory is looked up through FactoryLookup on each call; it receives the comment for
     * process commits.
     */
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
