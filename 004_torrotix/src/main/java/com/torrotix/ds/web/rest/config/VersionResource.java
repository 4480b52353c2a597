/*
 * Serves REST endpoints under /deploy/version for reading, editing, deleting, importing and
 * downloading component versions. Entity rendering is split across getBasicJSON, getLinkedJSON and
 * getExtendedJSON, which toJSON combines according to the requested output types. File views,
 * comparisons, size counts and downloads all go through the artifact metadata from
 * VersionArtifactService or through streams from CodestationService. Mutating endpoints check
 * "Manage Versions" on the owning component, and status changes are copied into CodestationService
 * geo-tags. Restoring archived artifacts ends the current transaction before unpacking and starts
 * a new one afterwards, so the version must be loaded again before it is updated.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetDiffReport;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationFileHelper;
import com.torrotix.ds.subsys.deploy.repo.vfs.LocalVersionArtifactService;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceBase;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResource;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.deploy.VersionWithLockParam;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;

import difflib.DiffRow;
import difflib.DiffRowGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/version")
public class VersionResource extends AbstractResource<Version> {
    private static final Logger log = Logger.getLogger(VersionResource.class);
    /**
     * Suffix that marks z/OS container directories; when listing a ZOS component, directory names
     * are cut at its first occurrence.
     */
    private static final String DELETE_CONTAINER_PATH_SUFFIX = "_";
    /**
     * Deploy-action value compared case-insensitively to sort z/OS containers into delete and add
     * counts.
     */
    private static final String DELETE_CONTAINER_NODE_NAME = "DELETE";
    /**
     * Container-type value that separates sequential data sets from PDS containers; any other
     * value, including null, counts as a PDS.
     */
    private static final String SEQUENTIAL_CONTAINER_TYPE = "sequential";
    // matches any non-whitespace character in a string
    private static final Pattern firstNonWhitePatt = Pattern.compile("[\\S]");

    /**
     * Injected by JAX-RS and passed to DeployTableFilter in getVersions, so it is only populated
     * on container-managed instances, not on ones built with getInstance.
     */
    @Context UriInfo uriInfo;

    /**
     * Returns a new, uninjected instance on each call, so uriInfo stays null on it.
     */
    public static VersionResource getInstance() {
        return new VersionResource();
    }

    @Override
    protected JSONObject getBasicJSON(Version version) throws Exception {
        // Holds only the version's own columns; the component, creator and statuses are added by
        // getLinkedJSON.
        JSONObject result = new JSONObject();
        result.put("id", version.getId());
        result.put("name", version.getName());
        result.put("description", version.getDescription());
        result.put("type", version.getType());
        result.put("created", version.getCreatedTime());
        result.put("active", version.isActive());
        result.put("archived", version.isArchived());
        result.put("sizeOnDisk", version.getSizeOnDisk());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(Version version) throws Exception {
        JSONObject result = new JSONObject();
        Component component = version.getComponent();
        result.put("component",
            ComponentResource.getInstance().toJSON(component, new JSONOutputType[] {
                    JSONOutputType.BASIC,
                    JSONOutputType.SECURITY,
                }));
        // Creator is written as JSON null when the version has no user, rather than being left
        // out.
        result.put("creator", version.getUser() == null ? null : version.getUser().getDisplayName());

        VersionStatus latestStatus = version.getLatestStatus();
        result.put("latestStatus", VersionStatusResource.getInstance().toJSON(latestStatus));

        // Unwraps each VersionStatus link to its Status so StatusResource can render the list.
        List<Status> statuses = new ArrayList<Status>();
        for (VersionStatus status : version.getStatusList()) {
            statuses.add(status.getStatus());
        }
        result.put("statuses", StatusResource.getInstance().toJSON(statuses));

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(Version version) throws Exception {
        JSONObject result = new JSONObject();

        // The component property sheet is optional, so "properties" is present only when it
        // exists.
        PropSheet componentPropSheet = version.getComponentPropSheet();
        if (componentPropSheet != null) {
            result.put("properties", PropSheetResource.getInstance().getPropValues(componentPropSheet));
        }

        JSONArray propSheets = new JSONArray();
        PropSheetGroup propSheetGroup = version.getPropSheetGroup();
        // Renders every sheet of the group in full; the group itself is read without a null check.
        for (PropSheet propSheet : propSheetGroup.getPropSheetSet()) {
            JSONObject propSheetJson =
                PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.ALL);
            propSheets.put(propSheetJson);
        }
        result.put("propSheets", propSheets);

        //get accurate data on size
        long totalSize = 0;
        long totalCount = 0;
        // ZOS components are counted by container and member, others by file and symlink.
        boolean isZosComponent = version.getComponent().getComponentType().equals(Component.ComponentType.ZOS);
        // Metadata is loaded once and walked a single time by whichever branch applies.
        List<FileMetadata> meta = getMetadataForVersion(version);

        if (isZosComponent) {
            long totalZosAddSequentialCount = 0;
            long totalZosDelSequentialcount = 0;
            long totalZosAddPdsCount = 0;
            long totalZosDelPdsCount = 0;
            long totalZosAddPdsMemberCount = 0;
            long totalZosDelPdsMemberCount = 0;
            Set<String> addPdsPathSet = new HashSet<String>();
            Set<String> delPdsPathSet = new HashSet<String>();
            Map<String, Long> pdsMemberNumberMap = new HashMap<String, Long>();

            for (FileMetadata m : meta) {
                if (m.getType() == FileMetadata.Type.FILE) {
                    // Every FILE entry adds to totalSize, but only meta-only files raise
                    // totalCount in this branch.
                    totalSize += m.getLength();
                    if (m.isMetaOnly()) {
                        // A meta-only file is a PDS member whose PDS name is the text before the
                        // first slash; for "A.LIB/M1" and "A.LIB/M2" the map ends with A.LIB
                        // mapped to 2.
                        String pdsName = getZosPdsName(m.getPath());
                        //Matching pdsName to pds number
                        if (pdsMemberNumberMap.containsKey(pdsName)) {
                            long currentPdsMemberNum = pdsMemberNumberMap.get(pdsName) + 1;
                            pdsMemberNumberMap.put(pdsName, currentPdsMemberNum);
                        }
                        else {
                            pdsMemberNumberMap.put(pdsName, 1L);
                        }
                        //Total count is all the meta-only items (pds and sequential members)
                        totalCount++;
                    }
                }
                // Directories represent sequential data sets and PDS containers
                else if (m.getType() == FileMetadata.Type.DIRECTORY) {
                    // A directory is a sequential data set when its container type matches,
                    // otherwise it is counted as a PDS container.
                    if (VersionResource.SEQUENTIAL_CONTAINER_TYPE.equalsIgnoreCase(m.getZosContainerType())) {
                        if (VersionResource.DELETE_CONTAINER_NODE_NAME.equalsIgnoreCase(m.getZosDeployAction())) {
                            totalZosDelSequentialcount++;
                        }
                        else {
                            totalZosAddSequentialCount++;
                        }
                    }
                    else {
                        // Pds sets
                        if (VersionResource.DELETE_CONTAINER_NODE_NAME.equalsIgnoreCase(m.getZosDeployAction())) {
                            totalZosDelPdsCount++;
                            // PDS paths are kept so member counts can be joined to them after the
                            // loop, once every member has been tallied.
                            delPdsPathSet.add(m.getPath());
                        }
                        else {
                            totalZosAddPdsCount++;
                            addPdsPathSet.add(m.getPath());
                        }
                    }
                }
            }
            // Calculating membersCount for add operation
            for (String addPath : addPdsPathSet) {
                //Adding all members to add operation path set
                if (pdsMemberNumberMap.containsKey(addPath)) {
                    totalZosAddPdsMemberCount = totalZosAddPdsMemberCount + pdsMemberNumberMap.get(addPath);
                }
            }
            // Calculating membersCount for delete operation
            for (String delPath : delPdsPathSet) {
                //Adding all members to delete operation path set
                if (pdsMemberNumberMap.containsKey(delPath)) {
                    totalZosDelPdsMemberCount = totalZosDelPdsMemberCount + pdsMemberNumberMap.get(delPath);
                }
            }
            // These six counts are written only for ZOS components, next to the totalSize and
            // totalCount shared with other types.
            result.put("totalZosAddSequentialCount", totalZosAddSequentialCount);
            result.put("totalZosDelSequentialcount", totalZosDelSequentialcount);
            result.put("totalZosAddPdsCount", totalZosAddPdsCount);
            result.put("totalZosDelPdsCount", totalZosDelPdsCount);
            result.put("totalZosAddPdsMemberCount", totalZosAddPdsMemberCount);
            result.put("totalZosDelPdsMemberCount", totalZosDelPdsMemberCount);
        }
        else {
            for (FileMetadata m : meta) {
                // Outside z/OS, files and symlinks raise the count but only files add length, and
                // directories are left out of both.
                if (m.getType() == FileMetadata.Type.FILE) {
                    totalSize += m.getLength();
                    totalCount++;
                }
                else if (m.getType() == FileMetadata.Type.SYMLINK) {
                    totalCount++;
                }
                // skip DIRECTORIES
            }
        }

        result.put("totalSize", totalSize);
        result.put("totalCount", totalCount);

        return result;
    }

    /**
     * @param path Path of the zos member.
     * @return the name of the PDS to which the member belongs.
     */
    private String getZosPdsName(
            String path) {
        final int slashIndex = path.indexOf("/");
        return path.substring(0, slashIndex);
    }

    @Override
    public Version restore(Object id) {
        // Only UUID identifiers are accepted; anything else is rejected with the runtime class in
        // the message.
        if (id instanceof UUID) {
            return DeployConfigFactory.getInstance().getVersionForId((UUID)id);
        } else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @GET
    public Response getVersions(@Context HttpServletRequest request) throws Exception {
        // The filter reads paging, ordering and field filters from the request URI and builds the
        // Hibernate criteria.
        DeployTableFilter<Version> filter = new DeployTableFilter<Version>(uriInfo, request, Version.class);

        // filter by the requested status names using an EXISTS subquery

        Criteria criteria = filter.createCriteria();
        // The "statuses" filter cannot be a plain column match, so each requested name becomes its
        // own EXISTS subquery on the version's status collection.
        QueryFilter.Filter statusFilter = filter.getFilter("statuses");
        if (statusFilter != null) {
            for (Object rawStatusName : statusFilter.getValues()) {
                String statusName = (String) rawStatusName;

                // Projects version ids joined to the outer query's "parentEntity" alias, so the
                // subquery matches only that row.
                DetachedCriteria statusCriteria =
                        DetachedCriteria.forClass(Version.class, "versionEntity");
                statusCriteria.setProjection(Projections.property("id"));

                statusCriteria.add(Restrictions.eqProperty("versionEntity.id", "parentEntity.id"));
                statusCriteria
                        .createCriteria("statuses")
                        .add(Restrictions.ilike("statusName",
                                statusName));

                // Each subquery is added as a separate restriction, so asking for two statuses
                // returns only versions that carry both.
                criteria.add(Subqueries.exists(statusCriteria));
            }
            // Removed after the subqueries are built so the generic filter does not apply
            // "statuses" a second time.
            filter.removeFilter("statuses");
        }

        // Without a requested order, the newest versions come first.
        if (filter.getOrderField() == null) {
            filter.setOrderField("dateCreated");
            filter.setDescending(true);
        }

        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getVersion(
            @PathParam("versionId") VersionParam versionParam) throws Exception {
        // VersionParam resolves the path id to the Version entity.
        Version version = versionParam.getValue();
        return toJSON(version, JSONOutputType.ALL);
    }

    @GET
    @Path("/{versionId}/fileCompare/{otherVersionId}/{filePath:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject compareVersionFiles(@PathParam("versionId") VersionParam versionParam,
        @PathParam("otherVersionId") VersionParam otherVersionParam,
        @PathParam("filePath") String filePath)
        throws Exception {

        // Both sides are read from the same relative path in their own versions, as lists of lines
        // without terminators.
        List<String> file1 = getFilesForCompare(versionParam, filePath);
        List<String> file2 = getFilesForCompare(otherVersionParam, filePath);

        JSONArray result = new JSONArray();
        JSONObject rowJson = new JSONObject();
        // First tries to read both files as resource-tree JSON and compare resources; any failure
        // along the way drops to a line diff.
        try {
            // attempt to load the files as resource tree JSON
            String jsonArrayString1 = getPossibleResTreeJsonFile(file1);
            String jsonArrayString2 = getPossibleResTreeJsonFile(file2);

            JSONArray array1 = new JSONArray(jsonArrayString1);
            JSONArray array2 = new JSONArray(jsonArrayString2);

            ResourceResource res = ResourceResource.getInstance();
            // TreeMap copies keep resources sorted by path before parents are filled in.
            Map<String, ResourceBase<?>> map1 = new TreeMap<String, ResourceBase<?>>(res.extractResourceMapFromJson(array1));
            Map<String, ResourceBase<?>> map2 = new TreeMap<String, ResourceBase<?>>(res.extractResourceMapFromJson(array2));

            // create fake ancestors
            createFakeAncestors(map1);
            createFakeAncestors(map2);

            result = res.compareResources(map1, map2);

            JSONObject returnObj = new JSONObject();
            returnObj.put("data", result);
            returnObj.put("type", "resource");
            return returnObj;
        }
        catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception trying to treat file like resource json", ex);
            }
            // not Json
        }

        // Unlimited column width keeps each line whole rather than wrapping it, and whitespace and
        // blank lines count as changes.
        DiffRowGenerator generator = new DiffRowGenerator.Builder()
            .showInlineDiffs(true)
            .ignoreWhiteSpaces(false)
            .ignoreBlankLines(false)
            .columnWidth(Integer.MAX_VALUE)
            .build();

        List<DiffRow> changes = generator.generateDiffRows(file1, file2);
        List<DiffRow> filteredChanges = new ArrayList<DiffRow>();
        // Starting at -10 keeps early equal rows outside the two-row context window until the
        // first real change is seen.
        int lastChangeIndex = -10;
        int lastAddedIndex = -10;
        // Keeps each changed row plus up to two equal rows before and after it, and puts a null
        // separator between distant blocks; with changes at rows 3 and 9 of ten rows, the kept
        // rows are 1,2,3,4,5, a separator, then 7,8,9.
        for (int i = 0; i < changes.size(); i++) {
            DiffRow row = changes.get(i);
            if (row.getTag() != DiffRow.Tag.EQUAL) {
                lastChangeIndex = i;
            }
            // True for the changed row and the two rows after it, since lastChangeIndex moves
            // forward at each non-equal row.
            if (i - lastChangeIndex < 3) {
                // Leading context is added only when a new block starts, either at the very
                // beginning or right after a separator.
                if (filteredChanges.isEmpty() || !filteredChanges.isEmpty() && filteredChanges.get(filteredChanges.size() - 1) == null) {
                    // The gap from the last added row decides how many earlier rows are still
                    // missing: more than two rows back allows two lines of context, exactly two
                    // allows one.
                    if (lastChangeIndex - lastAddedIndex > 1) { // adds the previous lines
                        if (lastChangeIndex - lastAddedIndex > 2) { // adds the previous lines
                            if (i >= 2) {
                                filteredChanges.add(changes.get(i - 2));
                            }
                        }
                        if (i >= 1) {
                            filteredChanges.add(changes.get(i - 1));
                        }
                    }
                }
                filteredChanges.add(row);
                lastAddedIndex = i;
            } else if (!filteredChanges.isEmpty() && filteredChanges.get(filteredChanges.size() - 1) != null) {
                // add a space
                filteredChanges.add(null);
            }
        }

        // The output always begins with a separator row, before any diff rows.
        rowJson.put("space", true);
        result.put(rowJson);
        rowJson = new JSONObject();

        for (DiffRow row : filteredChanges) {
            if (row != null) {
                // Old and new text come from the diff rows with inline differences marked, and the
                // tag gives EQUAL, CHANGE, INSERT or DELETE.
                rowJson
                .put("original", row.getOldLine())
                .put("change", row.getNewLine())
                .put("type", row.getTag().toString());
            }
            else {
                rowJson.put("space", true);
            }
            result.put(rowJson);
            // A new object for each entry, since the put calls change the object in place.
            rowJson = new JSONObject();
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("data", result);
        returnObj.put("type", "file");
        return returnObj;
    }

    /**
     * Scans lines in order and returns the first non-whitespace character, or null when every line
     * is blank or the list is empty.
     */
    private Character getFirstNonWhiteSpaceCharacterFromFileLines(List<String> lines) {
        Character first = null;
        Iterator<String> iter = lines.iterator();
        while (first == null && iter.hasNext()) {
            String curString = iter.next();
            Matcher matcher = firstNonWhitePatt.matcher(curString);
            if (matcher.find()) {
                first = Character.valueOf(matcher.group().charAt(0));
            }
        }
        return first;
    }

    /**
     * Rebuilds the file as one string and wraps it in square brackets unless its first
     * non-whitespace character is already '[', so that a file of bare objects such as "{...}"
     * parses as "[{...}\n]".
     */
    private String getPossibleResTreeJsonFile(List<String> file) {
        StringBuilder builder = new StringBuilder();

        boolean appendBracketsToFile = false;
        Character firstChar = getFirstNonWhiteSpaceCharacterFromFileLines(file);
        if (firstChar == null || firstChar.charValue() != '[') { // doesn't contain a starting bracket for JSON Array
            appendBracketsToFile = true;
        }

        if (appendBracketsToFile) {
            builder.append("[");
        }

        for (String line : file) {
            builder.append(line).append("\n");
        }

        if (appendBracketsToFile) {
            builder.append("]");
        }

        return builder.toString();
    }

    /**
     * For each key, walks up through each slash; "a/b/c" adds "a/b" named "b" and "a" named "a"
     * unless those paths are already present.
     */
    private void createFakeAncestors(Map<String, ResourceBase<?>> map) {
        Map<String, ResourceBase<?>> toCreate = new HashMap<String, ResourceBase<?>>();

        // make sure every resource has ancestors present
        for (Map.Entry<String, ResourceBase<?>> ent : map.entrySet()) {
            String path = ent.getKey();
            int ind = path.lastIndexOf("/");
            while (ind >= 0){
                String parentPath = path.substring(0, ind);
                // The toCreate check stops one missing parent that is shared by several children
                // from being built more than once.
                if (!map.containsKey(parentPath) && !toCreate.containsKey(parentPath)) {
                    String name = parentPath.substring(parentPath.lastIndexOf("/") + 1);
                    TransientResource parent = new TransientResource(name, parentPath);
                    toCreate.put(parentPath, parent);
                }
                path = parentPath;
                ind = path.lastIndexOf("/");
            }
        }
        // New entries are merged only after the loop, since adding to the map while iterating its
        // entry set would fail.
        map.putAll(toCreate);
    }

    /**
     * Reads a regular file of the version as UTF-8 lines; the stream is closed on every exit, a
     * non-file path gives status 400 and a missing file gives 404.
     */
    private List<String> getFilesForCompare(VersionParam versionParam, String filePath) throws Exception {
        while (filePath.startsWith("/")) filePath = filePath.substring(1);
        while (filePath.endsWith("/")) filePath = filePath.substring(0, filePath.length()-1);

        Version version = versionParam.getValue();

        CodestationService cs = CodestationServiceLookup.get();
        final CodestationInputStream in;
        try {
            in = cs.openFile(version.getId(), filePath);
            if (in.getMeta().getType() != FileMetadata.Type.FILE) {
                in.close();
                throw new TranslatableException("Not a regular file")
                    .setStatus(400);
            }
        }
        catch (FileNotFoundException e) {
            throw new TranslatableException("File not found")
                .setStatus(404);
        }
        try {
            List<String> lines = new ArrayList<String>();
            BufferedReader rd  = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        }
        finally {
            in.close();
        }
    }

    @GET
    @Path("/{versionId}/fileTree/")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionFiles(
        @PathParam("versionId") VersionParam versionParam)
        throws Exception {
        // The root listing is the same as a listing under the empty path.
        return getVersionFilesUnderPath(versionParam, "");
    }
    @GET
    @Path("/{versionId}/fileTree/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionFilesUnderPath(
        @PathParam("versionId") VersionParam versionParam,
        @PathParam("path") String path)
        throws Exception {
        Version version = versionParam.getValue();
        return getVersionFilesUnderPathNested(version, path);
    }

    /**
     * Lists the direct children of one path as tree nodes, from an external build artifact
     * retriever for two named plugins when VFS is off, otherwise from the version's stored
     * metadata.
     */
    private JSONArray getVersionFilesUnderPathNested(Version version, String path) throws Exception {
        boolean useVfs = version.getComponent().isUseVfs();
        SourceConfigPlugin plugin = version.getComponent().getSourceConfigPlugin();
        String pluginName = null;
        boolean isZosComponent = version.getComponent().getComponentType().equals(Component.ComponentType.ZOS);

        if (plugin != null) {
            pluginName = plugin.getName();
        }

        // These two branches apply only when the component does not use VFS; the retrievers'
        // "children" array is returned unchanged.
        if (!useVfs && "AnthillPro".equals(pluginName)) {
            AnthillArtifactRetriever retriever =
                new AnthillArtifactRetriever(version, path);
            return retriever.retrieve().getJSONArray("children");
        }
        else if (!useVfs && "uBuild".equals(pluginName)) {
            UBuildArtifactRetriever retriever =
                new UBuildArtifactRetriever(version, path);
            return retriever.retrieve().getJSONArray("children");
        }
        else {
            List<FileMetadata> meta = getMetadataForVersion(version);
            // For ZOS components only meta-only entries are shown, since these carry the member
            // and container records.
            if  (isZosComponent) {
                List<FileMetadata> metaOnlyEntries = new ArrayList<FileMetadata>();
                // to show members, only take fileMetaData that is marked as meta Only
                for (FileMetadata fileMetadata : meta) {
                    if (fileMetadata.isMetaOnly()) {
                        metaOnlyEntries.add(fileMetadata);
                    }
                }
                meta = metaOnlyEntries;
            }

            if (log.isDebugEnabled()) {
                log.debug("Metadata content:");
                if (meta.size() == 0) {
                    log.debug("  NO ENTRIES");
                }
                for (FileMetadata m : meta) {
                    log.debug("  " + m.getPath());
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Checking for entries under path " + path);
            }
            while (path.startsWith("/")) path = path.substring(1);
            while (path.endsWith("/")) path = path.substring(0, path.length()-1);

            List<JSONObject> files = new ArrayList<JSONObject>();

            // LazyLoadTreeFilter returns just the items directly under the path, each with its
            // metadata, directory flag and folder totals.
            for (TreeItem i : new LazyLoadTreeFilter(meta, path).getItems()) {
                JSONObject file = new JSONObject();
                String name = i.name;

                // strip the container suffix from z/OS directory names
                if (i.dir && isZosComponent && name.contains(VersionResource.DELETE_CONTAINER_PATH_SUFFIX)) {
                    int locationOfSuffix = name.indexOf(VersionResource.DELETE_CONTAINER_PATH_SUFFIX);
                    name = name.substring(0, locationOfSuffix);
                }
                file.put("name", name);
                file.put("path", i.path);
                file.put("version", 1);
                // $ref ends in a slash so that a client can request this node's children by
                // appending it to the fileTree URL.
                file.put("$ref", i.path + "/");
                if (!i.dir) {
                    file.put("type", "file");
                    file.put("children", false);
                }
                else {
                    file.put("type", "folder");
                    // For folders, "children" comes from the item's parent flag; files always
                    // report false.
                    file.put("children", i.parent);
                    file.put("totalSize", i.totalSize);
                    file.put("totalCount", i.totalCount);
                }
                if (i.meta != null) {
                    if (i.meta.getType() == FileMetadata.Type.SYMLINK) {
                        file.put("isSymlink", true);
                    }
                    file.put("lastModified", i.meta.getLastModified());
                    file.put("length", i.meta.getLength());
                    if (i.meta.getZosDeployType() != null) {
                        file.put("deployType", i.meta.getZosDeployType());
                    }
                    // z/OS container directories always get both fields, defaulting to ADD and PDS
                    // when the metadata is empty, so the client never receives nulls.
                    if (i.meta.isMetaOnly() && i.meta.getType().equals(FileMetadata.Type.DIRECTORY)) {
                        if (i.meta.getZosDeployAction() != null)
                            file.put("zosDeployAction", i.meta.getZosDeployAction());
                        else //don't send null values
                            file.put("zosDeployAction", "ADD");

                        if (i.meta.getZosContainerType() != null) {
                            file.put("zosContainerType", i.meta.getZosContainerType());
                        }
                        else {
                            file.put("zosContainerType", "PDS");
                        }
                    }
                    JSONObject userAttributes = i.meta.getUserAttributes();
                    if (null != userAttributes) {
                        JSONArray userAttributesArray = new JSONArray();
                        // Only string-valued user attributes are copied as name/value pairs, and
                        // the array is added only when at least one was found.
                        Iterator<?> userAttrKey = userAttributes.keys();
                        if (null != userAttrKey) {
                            while (userAttrKey.hasNext()) {
                                String attributeName = (String) userAttrKey.next();
                                Object attributeValue = userAttributes.get(attributeName);
                                if (attributeValue instanceof java.lang.String) {
                                    JSONObject propertyPair = new JSONObject();
                                    propertyPair.put("name", attributeName);
                                    propertyPair.put("value", attributeValue);
                                    userAttributesArray.put(propertyPair);
                                }
                            }
                        }

                        if (userAttributesArray.length() > 0) {
                            file.put("userAttributes", userAttributesArray);
                        }
                    }
                    file.put("metaOnly", i.meta.isMetaOnly());
                }

                files.add(file);
            }

            return new JSONArray(files);
        }

    }

    /**
     * Looks up the registered VersionArtifactService and returns the version's full flat metadata
     * list.
     */
    private List<FileMetadata> getMetadataForVersion(Version version) {
        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
        return vas.getMetadata(version);
    }

    /**
     * Checks if the version can be deleted. If yes "passed" is true. If not,
     * passed is false and offending objects are listed.
     */
    public JSONObject checkDeletable(Version version) throws Exception {
        Component component = version.getComponent();

        // All three checks run even after one fails, so the result names every reason the version
        // cannot be deleted.
        boolean passed = true;
        JSONObject result = new JSONObject();

        // check for offending snapshots
        JSONArray offendingSnapshotJsonArray = new JSONArray();
        // A snapshot blocks deletion when its version list contains this version.
        for (Snapshot snapshot : DeployConfigFactory.getInstance().getSnapshotsWithComponent(component)) {
            if (snapshot.getVersionList().contains(version)) {
                offendingSnapshotJsonArray.put(SnapshotResource.getInstance()
                        .toJSON(snapshot, JSONOutputType.BASIC));
            }
        }

        if (offendingSnapshotJsonArray.length() > 0) {
            result.put("offendingSnapshots", offendingSnapshotJsonArray);
            passed = false;
        }

        // check for in use resources (via entry in RI)
        List<ResourceInventoryEntry> resourceEntries =
            InventoryService.getInstance().getResourceEntriesForVersion(version.getId().toString());
        if (resourceEntries.size() > 0) {
            passed = false;
            JSONArray offendingResourceJsonArray = new JSONArray();
            for (ResourceInventoryEntry entry : resourceEntries) {
                Resource resource = ResourceFactory.getInstance().getResourceForId(entry.getResourceUuid());
                JSONObject resourceJson = ResourceResource.getInstance().toJSON(resource);
                offendingResourceJsonArray.put(resourceJson);
            }
            result.put("offendingResources", offendingResourceJsonArray);
        }

        List<ComponentProcessRequest> compProcessRequests =
            DeployRuntimeFactory.getInstance().getComponentProcessRequestsForVersion(version);
        List<ApplicationProcessRequest> appProcessRequests =
            DeployRuntimeFactory.getInstance().getApplicationProcessRequestsForVersion(version);
        // Any component or application process request that refers to the version blocks deletion;
        // only a flag is returned, not the requests themselves.
        if ((compProcessRequests.size() > 0) || (appProcessRequests.size() > 0)){
            result.put("offendingProcesses", true);
            passed = false;
        }
        result.put("passed", passed);
        return result;
    }

    @PUT
    public JSONObject saveVersion(String input) throws Exception {


        // Input must be a JSON object; a copyId takes priority over an existingId, and a body with
        // neither is rejected.
        JSONObject submittedJson = new JSONObject(input);

        String description =
            JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        Version.VersionType type = null;
        Version version = null;

        UUID existingId =
            JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        UUID copyId =
            JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");

        if (copyId != null) {
            String name =
                JSONUtilities.getStringFromJsonObject(submittedJson, "name");

            Version origVersion =
                    DeployConfigFactory.getInstance().getVersionForId(copyId);

            // The copy takes only the source version's direct property values, using their raw
            // values, under the name given in the body.
            Map<String, String> props = new HashMap<String, String>();

            PropSheet origPS = origVersion.getComponentPropSheet();
            if (origPS != null) {
                List<PropValue> listPV = origPS.getDirectPropValueList();

                for (PropValue pv : listPV) {
                    props.put(pv.getName(), pv.getRawValue());
                }
            }

            version = VersionFactory.getInstance().createVersion(
                            origVersion.getComponent(), name, props);
            type = origVersion.getType();
        }
        else if (existingId != null) {
            String typeString =
                JSONUtilities.getStringFromJsonObject(submittedJson, "type");
            // Enum.valueOf throws when the type string is not an exact constant name, and throws
            // on null.
            type = Version.VersionType.valueOf(typeString);
            version = DeployConfigFactory.getInstance().getVersionForId(existingId);
        }
        else {
            throw new UnsupportedOperationException(
                    "Can't save new versions right now.");
        }

        // Both branches then get the submitted description; a null description in the body is set
        // as given.
        version.setDescription(description);
        version.setType(type);

        Component component = version.getComponent();
        // The permission check is made against the component of the resulting version.
        component.assertAction("Manage Versions");

        // The response includes basic and extended JSON but not linked JSON.
        return toJSON(version,
                JSONOutputType.BASIC,
                JSONOutputType.EXTENDED);
    }

    @PUT
    @Path("/{versionId}/restoreArtifacts")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject restoreVersionArtifacts(
            @PathParam("versionId") VersionParam versionParam,
            String input) throws Exception {

        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        // Only archived versions can have their files restored.
        if (!version.isArchived()) {
            throw new UnsupportedOperationException(
                    "Cannot restore files for a version which is not archived.");
        }

        JSONObject submittedJson = new JSONObject(input);
        String path =
            JSONUtilities.getStringFromJsonObject(submittedJson, "path");

        // Defaults to keeping execute bits; with a source config plugin, its "saveFileExecuteBits"
        // property decides, and a missing value parses as false.
        boolean saveFileExecuteBits = true;

        SourceConfigPlugin sourceConfig = component.getSourceConfigPlugin();
        if (sourceConfig != null) {
            String propSheetName =
                sourceConfig.getComponentPropSheetDef().getName();
            PropSheet sourceConfigPropSheet =
                component.getPropSheetGroup().getPropSheet(propSheetName);

            String executeBitsString =
                sourceConfigPropSheet.getPropValue("saveFileExecuteBits");
            saveFileExecuteBits = Boolean.parseBoolean(executeBitsString);
        }

        // The current transaction is committed and ended before the long unzip and import, so
        // those run outside it.
        TxManager txman = UDTxManagerLookup.get();
        txman.commit();
        txman.forceEnd();

        File tempDir = unzipFileToTempDir(path);

        try {
            File[] childDirs = tempDir.listFiles();

            // The archive must unpack to exactly one top-level directory, which holds the
            // version's files.
            if ((childDirs.length != 1)
                    || ((childDirs.length == 1) && !childDirs[0].isDirectory())) {
                throw new TranslatableException(
                        "Version backup in an unexpected format. Cannot restore version.");
            }

            RepoIntegrationFileHelper helper =
                    new RepoIntegrationFileHelper(saveFileExecuteBits);

            helper.addFilesToRepository(version, childDirs[0], log);

        } finally {
            // The temporary directory is removed whether or not the import succeeded.
            FileUtils.deleteFile(tempDir); // delete tempDirectory
        }

        // A new transaction is started for the final update, since the earlier one was closed.
        txman.forceBegin();

        // get a fresh version from the hibernate session
        VersionParam freshVersionParam = new VersionParam(versionParam.getOriginalParam());
        version = freshVersionParam.getValue();

        // Once restored, the version is marked as no longer archived and active again.
        version.setArchived(false);
        version.setActive(true);

        return new JSONObject();

    }

    /**
     * Checks that the path exists, is not a directory and opens as a zip, then unpacks it into a
     * new temporary directory that the caller must delete.
     */
    private File unzipFileToTempDir(String zipPath) throws Exception {
        log.debug("Recovering backup version from: " + zipPath);

        File file = new File(zipPath);

        if (!file.exists()) {
            throw new TranslatableException("The provided zip filepath does not exist.");
        }

        if (file.isDirectory()) {
            throw new TranslatableException(
                        "The given path does not point to a zip file.");
        }

        try {
            // Opening and closing the ZipFile only checks the format; a ZipException is turned
            // into a readable error.
            ZipFile zipFile = new ZipFile(file);
            zipFile.close();
        } catch (ZipException e) {
            throw new TranslatableException(
                        "The given path does not point to a zip file.");
        }

        // createTempFile reserves a unique name, and the file is then replaced with a directory of
        // the same name.
        File tempDir = File.createTempFile("temp", UUID.randomUUID().toString());
        if (!tempDir.delete() || !tempDir.mkdir()) {
            throw new TranslatableException("Unable to unpack the backup version file.");
        }

        try {
            FileUtils.expandArchive(file, tempDir);
        } catch (Exception e) {
            // Partial output is removed before the original exception is thrown again.
            FileUtils.deleteFile(tempDir);
            throw e;
        }

        return tempDir;
    }

    @DELETE
    @Path("/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject deleteVersion(
            @PathParam("versionId") VersionParam versionParam)
        throws Exception {

        // Returns the deletability report in every case; the version is removed only when "passed"
        // is true.
        Version version = versionParam.getValue();
        version.getComponent().assertAction("Manage Versions");

        JSONObject deleteCheck = checkDeletable(version);
        Boolean passed = JSONUtilities.getBooleanFromJsonObject(deleteCheck, "passed");

        if (Boolean.TRUE.equals(passed)) {

            // Snapshot references are removed first, then files are archived to the cleanup path
            // and deleted, an empty change set is committed, and last the version is removed from
            // its component.
            DeployConfigFactory.getInstance().deleteSnapshotToVersionRefsForVersion(version);
            VersionArtifactService artifactService = ServiceRegistry.getInstance().getInstance(VersionArtifactService.class);
            try {
                String archivePathString = SystemConfiguration.getInstance().getCleanupArchivePath();
                artifactService.deleteFilesForVersion(version.getName(), version.getId(),
                        archivePathString, version.getComponent().getName());
                artifactService.commitEmptyChangeSetForVersion(version);
            } catch (Exception e) {
                // Any failure in the artifact service is wrapped as a UIException with the same
                // message.
                throw new UIException(e.getMessage(), e);
            }

            Component component = version.getComponent();
            component.removeVersion(version);

        }
        return deleteCheck;
    }

    @GET
    @Path("/{versionId}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getStatusList(
            @PathParam("versionId") VersionParam versionParam) throws Exception {
        Version version = versionParam.getValue();
        return VersionStatusResource.getInstance().toJSON(version.getStatusList());
    }

    @GET
    @Path("/{versionId}/possibleStatuses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPossibleStatusList(
            @PathParam("versionId") VersionParam versionParam) throws Exception {
        // Collects statuses the current user may apply: those needing no role, plus those tied to
        // any role the user holds in any team that has the component.
        Version version = versionParam.getValue();
        List<Status> possibleStatuses = new ArrayList<Status>();
        List<TeamSpace> teamsForComponent = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(version.getComponent().getSecurityResource());
        // statuses without a required role are always possible
        possibleStatuses.addAll(StatusFactory.getInstance().getAllVersionStatusesWithRole(null));
        for (TeamSpace team: teamsForComponent) {
            List<Role> rolesForUser = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, UserLookup.getUser());
            for (Role role: rolesForUser) {
                List<Status> versionStatuses = StatusFactory.getInstance().getAllVersionStatusesWithRole(role.getId());
                for (Status status: versionStatuses) {
                    // The contains check removes duplicates when the same status is reached
                    // through several teams or roles.
                    if (!possibleStatuses.contains(status)) {
                        possibleStatuses.add(status);
                    }
                }
            }
        }
        // Sorted by the natural ordering of Status, so output order does not depend on the team or
        // role order.
        Collections.sort(possibleStatuses);
        return StatusResource.getInstance().toJSON(possibleStatuses);
    }

    @PUT
    @Path("/{versionId}/status/{statusName}")
    public void addStatus(
            @PathParam("versionId") VersionWithLockParam versionParam,
            @PathParam("statusName") String statusName) throws Exception {

        Version version = versionParam.getValue();

        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        // Unknown status names are rejected before any role check.
        Status status = StatusFactory.getInstance().getVersionStatus(statusName);

        if (status == null) {
            throw new TranslatableException(
                    "The version status %s does not exist", statusName);
        }

        // A status with a required role can be added only by a user who holds that role in at
        // least one team that has the component.
        if (status.getRoleId() != null) {
            boolean hasRequiredRole = false;
            List<TeamSpace> teamsForComponent = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(component.getSecurityResource());
            for (TeamSpace team : teamsForComponent) {
                List<Role> rolesForUser = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, UserLookup.getUser());
                for (Role role: rolesForUser) {
                    if (role.getId().equals(status.getRoleId())) {
                        hasRequiredRole = true;
                    }
                }
            }
            if (!hasRequiredRole) {
                throw new TranslatableException("The user %s does not have the required role on component %s to add the status %s to version %s",
                        UserLookup.getUser(), component.getName(), statusName, version.getName());
            }
        }
        // The status is added to the version before the geo-tags are updated.
        version.addStatus(status);

        // Keep Codestation version geo-tags in sync with statuses
        CodestationService csService = CodestationServiceLookup.get();
        if (csService != null) {
            UUID id = version.getId();
            // Tags are copied into a mutable set, and setGeoTags is called only when the status
            // name was not already a tag.
            Set<String> tags = new HashSet<String>(csService.getGeoTags(id));
            if (tags.add(status.getName())) {
                csService.setGeoTags(id, tags);
            }
        }
    }

    @DELETE
    @Path("/{versionId}/status/{statusName}")
    public void removeStatus(
            @PathParam("versionId") VersionParam versionParam,
            @PathParam("statusName") String statusName) throws Exception {

        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        Status status = StatusFactory.getInstance().getVersionStatus(statusName);
        if (status == null) {
            throw new TranslatableException(
                    "The version status %s does not exist", statusName);
        }
        // Unlike addStatus, no role check is made before removal.
        version.removeStatus(status);

        // Keep Codestation version geo-tags in sync with statuses
        CodestationService csService = CodestationServiceLookup.get();
        if (csService != null) {
            UUID id = version.getId();
            Set<String> tags = new HashSet<String>(csService.getGeoTags(id));
            // Geo-tags are written back only when the status name was really present.
            if (tags.remove(status.getName())) {
                csService.setGeoTags(id, tags);
            }
        }
    }

    @PUT
    @Path("/{versionId}/link")
    @Consumes(MediaType.APPLICATION_JSON)
    public JSONObject addLink(
            @PathParam("versionId") VersionParam versionParam,
            String input) throws Exception {

        Version version = versionParam.getValue();

        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        JSONObject submittedJson = new JSONObject(input);

        String name =
            JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String url =
            JSONUtilities.getStringFromJsonObject(submittedJson, "url");
        // The same JSON body that was submitted is returned as the response.
        version.addLink(name, url);

        return submittedJson;

    }

    @GET
    @Path("/{versionId}/link")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getLinks (
            @PathParam("versionId") VersionParam versionParam
            ) throws Exception {
        Version version = versionParam.getValue();

        Component component = version.getComponent();
        // A SecurityException from the permission check becomes a translatable error with a
        // readable message.
        try {
            component.assertAction("Manage Versions");
        }
        catch (SecurityException e) {
            throw new TranslatableException("User must have Manage Versions permission to perform this action.", e);
        }

        Map<String,String> links = version.getLinks();
        JSONArray results = new JSONArray();
        // Each link becomes a name/value object; the order follows the iteration order of the map
        // that getLinks returns.
        for (String key: links.keySet()) {
            JSONObject result = new JSONObject();
            result.put("name", key);
            result.put("value", links.get(key));
            results.put(result);
        }
        return results;
    }

    @GET
    @Path("/{versionId}/link/{linkName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getLink(
            @PathParam("versionId") VersionParam versionParam,
            @PathParam("linkName") String linkName) throws Exception {

        Version version = versionParam.getValue();

        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        // The value is written as returned, so a missing link name gives a null value rather than
        // an error.
        String link = version.getLink(linkName);
        JSONObject result = new JSONObject();
        result.put("name", linkName);
        result.put("value", link);
        return result;
    }

    @DELETE
    @Path("/{versionId}/link/{linkName}")
    public void removeLink(
            @PathParam("versionId") VersionParam versionParam,
            @PathParam("linkName") String linkName) throws Exception {

        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        version.removeLink(linkName);
    }

    @GET
    @Path("/{versionId}/propComparison/{otherVersionId}")

    public JSONArray getVersionPropertiesComparison(
            @PathParam("versionId") VersionParam ver1Param,
            @PathParam("otherVersionId") VersionParam ver2Param
            ) throws Exception {

        Version ver1 = ver1Param.getValue();
        Version ver2 = ver2Param.getValue();

        // The report compares the property sheet sets of both versions' groups and renders its own
        // JSON.
        PropSheetDiffReport propSheetDiffReport =
                new PropSheetDiffReport(
                        ver1.getPropSheetGroup().getPropSheetSet(),
                        ver2.getPropSheetGroup().getPropSheetSet());

        return propSheetDiffReport.toJSON();
    }

    /**
     * Imports each version object in array order and returns them in the same order; artifact
     * directories are matched by name in the list.
     */
    public List<Version> importVersions(JSONArray versionsJson, List<File> versionDirs) throws Exception {
        List<Version> result = new ArrayList<Version>();
        for (int i = 0; i < versionsJson.length(); i++) {
            JSONObject versionJson = versionsJson.getJSONObject(i);
            result.add(importVersionWithArtifacts(versionJson, versionDirs));
        }
        return result;
    }

    /**
     * Same as the list form, but each artifact directory is looked up by its key in the map.
     */
    public List<Version> importVersions(JSONArray versionsJson, Map<String, File> versionDirs) throws Exception {
        List<Version> result = new ArrayList<Version>();
        for (int i = 0; i < versionsJson.length(); i++) {
            JSONObject versionJson = versionsJson.getJSONObject(i);
            result.add(importVersionWithArtifacts(versionJson, versionDirs));
        }
        return result;
    }

    /**
     * Artifacts are added from every directory whose name is exactly "<name>-<id>", for example
     * "1.0-abc"; when no directory matches, the version is imported without files.
     */
    public Version importVersionWithArtifacts(JSONObject versionJson, List<File> versionDirs) throws Exception {
        Version version = parseVersionJson(versionJson);
        String versionId = JSONUtilities.getStringFromJsonObject(versionJson, "id");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");
        for (File versionDir : versionDirs) {
            if (versionDir.getName().equals(versionName + "-" + versionId)) {
                LocalVersionArtifactService localVersionArtifactService = new LocalVersionArtifactService();
                localVersionArtifactService.addFilesToVersion(version, versionDir);
            }
        }
        return version;
    }

    /**
     * Uses the map key "<name>-<id>" to find the artifact directory directly instead of scanning a
     * list.
     */
    public Version importVersionWithArtifacts(JSONObject versionJson, Map<String, File> versionDirs) throws Exception {
        Version version = parseVersionJson(versionJson);
        String versionId = JSONUtilities.getStringFromJsonObject(versionJson, "id");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");
        File versionDir = versionDirs.get(versionName + "-" + versionId);
        LocalVersionArtifactService localVersionArtifactService = new LocalVersionArtifactService();
        localVersionArtifactService.addFilesToVersion(version, versionDir);
        return version;
    }

    @GET
    @Path("{versionId}/upgrade")
    public Response upgradeVersionArtifacts(@PathParam("versionId") VersionParam versionParam) throws Exception {
        Version version = versionParam.getValue();
        // A sizeOnDisk of -1 marks a version that has not been upgraded; any other value is
        // rejected as already upgraded.
        if (version.getSizeOnDisk() != -1) {
            throw new TranslatableException("Version " + version.getName() + " already marked as upgraded.");
        }

        CodestationUpgrader.getInstance().upgrade(version.getId());

        return Response.ok().build();
    }

    @GET
    @Path("upgrades")
    public JSONObject getUpgradeProgress() throws Exception {
        // Progress is given as the count of non-archived versions and the count still needing
        // upgrade.
        long total = DeployConfigFactory.getInstance().getNonArchivedVersionCount();
        long need = DeployConfigFactory.getInstance().getVersionsNeedingUpgradeCount();

        JSONObject result = new JSONObject();
        result.put("total", total);
        result.put("remaining", need);
        return result;
    }

    private Version parseVersionJson(JSONObject versionJson) throws Exception {
        // Component name comes from the nested "component" object; the component must already
        // exist on this server.
        String componentName = JSONUtilities.getJsonObjectFromJsonObject(versionJson, "component").getString("name");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(versionJson, "description");
        Long created = JSONUtilities.getLongFromJsonObject(versionJson, "created");
        String versionType = JSONUtilities.getStringFromJsonObject(versionJson, "type");
        JSONArray versionPropertiesJson = JSONUtilities.getJsonArrayFromJsonObject(versionJson, "properties");
        Map<String, String> versionProperties = new HashMap<String, String>();
        for (int i = 0; i < versionPropertiesJson.length(); i++) {
            JSONObject property = versionPropertiesJson.getJSONObject(i);
            String name = JSONUtilities.getStringFromJsonObject(property, "name");
            String value = JSONUtilities.getStringFromJsonObject(property, "value");
            versionProperties.put(name, value);
        }

        Component component = DeployConfigFactory.getInstance().getComponentForName(componentName);
        if (component == null) {
            throw new TranslatableException("Could not import version %s because it belongs to a component that "
                    + "does not exist on this server and was not included in the imported information. "
                    + "Make sure to provide all necessary components in your application.", versionName);
        }

        // An existing version with the same name is reused, so imported properties apply only when
        // a new version is created, while description, type and created date are always
        // overwritten.
        Version version = component.getVersion(versionName);
        if (version == null) {
            version = VersionFactory.getInstance().createVersion(component, versionName, versionProperties);
        }
        version.setDescription(description);
        version.setType(Version.VersionType.valueOf(versionType));
        version.setDateCreated(created);

        return version;
    }


    @GET
    @Path("/{versionId}/downloadArtifacts/{bogusName}")
    @Produces("application/octet-stream")
    public Response downloadAllVersionArtifacts(@PathParam("versionId") VersionParam versionParam, @QueryParam("encoding") String encoding,
            @PathParam("bogusName") String bogusName) throws IOException {
        // The last path segment is ignored; it only lets the download URL end in a chosen file
        // name.
        return downloadAllVersionArtifacts(versionParam, encoding);
    }

    @GET
    @Path("/{versionId}/downloadArtifacts")
    @Produces("application/octet-stream")
    public Response downloadAllVersionArtifacts(@PathParam("versionId") VersionParam versionParam, @QueryParam("encoding") String encoding) throws IOException {
        final Version version = versionParam.getValue();

        // Slashes and backslashes in both names become underscores; component "web/app" with
        // version "1.0" gives "web_app_1.0_artifacts".
        final String fileName = version.getComponent().getName().replaceAll("/|\\\\", "_") + "_" + version.getName().replaceAll("/|\\\\", "_") + "_"
                + "artifacts";

        // The zip is written as the response streams, using the optional encoding query value.
        final StreamingOutputZipFile zip = new StreamingOutputZipFile(CodestationServiceLookup.get(), version.getId(), encoding);

        // Both the plain filename and the UTF-8 filename* forms are URL-encoded, so spaces appear
        // as "+".
        final Response.ResponseBuilder builder = Response.ok(zip, MediaType.APPLICATION_OCTET_STREAM_TYPE).header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", 
                        new StringBuilder()
                        .append("attachment; filename=\"")
                            .append(URLEncoder.encode(fileName, "UTF-8"))
                            .append(".zip\"; ")
                        .append("filename*=UTF-8''")
                            .append(URLEncoder.encode(fileName + ".zip", "UTF-8"))
                            .toString());

        return builder.build();
    }

    @GET
    @Path("/{versionId}/downloadArtifact/{path:.+}")
    @Produces("application/octet-stream")
    public Response downloadVersionArtifact(@PathParam("versionId") VersionParam versionParam, @PathParam("path") String artifactPath) throws IOException {
        final Version version = versionParam.getValue();

        CodestationService cs = CodestationServiceLookup.get();
        final CodestationInputStream in;
        // An invalid path gives status 400, a missing file 404 and a non-file entry 400; the open
        // stream is then handed to the response, which streams the body.
        try {
            in = cs.openFile(version.getId(), artifactPath);
            if (in.getMeta().getType() != FileMetadata.Type.FILE) {
                in.close();
                throw new TranslatableException("Not a regular file")
                    .setStatus(400);
            }
        }
        catch (IllegalArgumentException e) {
            throw (TranslatableException) new TranslatableException("Invalid path")
                .setStatus(400)
                .initCause(e);
        }
        catch (FileNotFoundException e) {
            throw (TranslatableException) new TranslatableException("File not found")
                .setStatus(404)
                .initCause(e);
        }

        // The download name is the text after the last slash, or the whole path when there is
        // none.
        String name = artifactPath;
        int i = artifactPath.lastIndexOf('/');
        if (i >= 0) {
            name = artifactPath.substring(i+1);
        }
        final Response.ResponseBuilder builder = Response.ok(in, MediaType.APPLICATION_OCTET_STREAM_TYPE).header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", 
                        new StringBuilder()
                        .append("attachment; filename=\"")
                            .append(URLEncoder.encode(name, "UTF-8"))
                            .append("\"; ")
                        .append("filename*=UTF-8''")
                            .append(URLEncoder.encode(name, "UTF-8")).toString());

        return builder.build();
    }



}
