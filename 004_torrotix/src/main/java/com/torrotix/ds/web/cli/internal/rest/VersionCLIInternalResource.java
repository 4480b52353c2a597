/*
 * Exposes REST endpoints that add files to a component version's artifact set, in two forms. The
 * three-call flow stages files on disk: addVersionFiles writes a metadata file of path entries
 * under a new transaction directory. stageVersionFile is then called once per file with that txId
 * and stores the content under its SHA-256 hex. commitAddVersionFiles reads the metadata back,
 * feeds every entry to a Codestation builder and deletes the directory. addVersionFilesFull does
 * the same in one multipart request, streaming parts into an assembler held by StagedFileResult,
 * which resolves the target version only when asked, in its own transaction.
 */
package com.torrotix.ds.web.cli.internal.rest;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.DataHandle;
import com.ibm.uclab.csrepl.codestation.DataSource;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.LegacyStageDirLookup;
import com.ibm.uclab.csrepl.codestation.MetadataHandle;
import com.ibm.uclab.csrepl.codestation.MetadataSource;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.codestation.CodestationHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.NotDocumented;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/version")
@NotDocumented
public class VersionCLIInternalResource {
    /**
     * Accepts only a non-empty run of hex digits, so an "entryContent-" suffix such as "3fa9"
     * passes while "../x" or an empty suffix is rejected before it is used as a hash key.
     */
    final Pattern HASH_PATTERN = Pattern.compile("\\p{XDigit}+");

    private static final Logger log = Logger.getLogger(
        VersionCLIInternalResource.class);

    @Deprecated
    @POST
    @Path("/addVersionFiles")
    @Produces("text/plain")
    public String addVersionFiles(
            @Description(
                    "Name/ID of the component (Only required "
                        + "if not using version ID)")
                @QueryParam("component") String componentString,
            @Required
                @Description("Name/ID of the version")
                @QueryParam("version") String versionString,
            String pathEntries)
            throws Exception {

        // The version is resolved and permission and integrity are checked before anything is
        // written, so a refused request leaves no staging directory behind.
        Version version = getVersion(componentString, versionString);
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        checkIntegrityEnforcement(version);

        // The random ID names the staging directory and is the handle the client must pass to
        // stageVersionFile and commitAddVersionFiles.
        UUID txId = UUID.randomUUID();

        File stageDir = LegacyStageDirLookup.get();
        File txDir = getFileFactory().createFile(stageDir, txId.toString())
                .getAbsoluteFile();

        // The raw request body must be a JSON array of path entries; commitAddVersionFiles later
        // reads back "paths", "versionId" and the optional "componentId" from this object.
        JSONObject metaJson = new JSONObject();
        metaJson.put("paths", new JSONArray(pathEntries));
        metaJson.put("versionId", versionString);
        metaJson.put("componentId", componentString);

        File metaDataFile = getFileFactory().createFile(txDir, "metadata");
        // createFile only builds a File object, so the directory is made here, before the metadata
        // file is written into it.
        txDir.mkdirs();

        getFileFactory().writeTextFile(metaDataFile, metaJson.toString(),
                IO.utf8());


        return txId.toString();
    }

    @POST
    @Path("/addVersionFilesFull")
    @Consumes("multipart/form-data")
    public void addVersionFilesFull(@Context HttpServletRequest request)
                    throws Exception {
        // The request's transaction is ended for the whole upload and restarted in the outer
        // finally whatever the outcome; version lookups during staging open their own transaction
        // in getArtifactSetId.
        TxManager txman = UDTxManagerLookup.get();
        txman.forceEnd();
        try {
            ServletFileUpload upload = getFileFactory().createServletFileUpload();
            FileItemIterator itemIterator = upload.getItemIterator(request);
            if (log.isDebugEnabled()) {
                log.debug("Will stage from upload stream");
            }
            StagedFileResult stageResult = stageFilesFromUpload(itemIterator);
            if (log.isDebugEnabled()) {
                log.debug("Did stage from upload stream");
            }
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Will commit assembler");
                }
                // Committing the assembler is what makes the staged metadata and data part of the
                // version's artifact set.
                stageResult.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Did commit assembler");
                }
            } finally {
                // abort runs in finally, so a failed commit still releases the assembler.
                stageResult.abort();
            }
        } finally {
            txman.forceBegin();
        }
    }

    @Deprecated
    @POST
    @Path("/stageVersionFile")
    @Consumes("application/octet-stream")
    public void stageVersionFile(
                @QueryParam("txId")
                    UUID txId,
                InputStream in)
            throws Exception {
        // The txDir layout mirrors addVersionFiles: "metadata" holds the entry list, "temp"
        // receives content while it is hashed, and "files" keeps finished content named by hex
        // hash.
        File stageDir = LegacyStageDirLookup.get();
        File txDir = getFileFactory().createFile(stageDir, txId.toString())
                .getAbsoluteFile();
        File filesDir = getFileFactory().createFile(txDir, "files");
        File tempDir = getFileFactory().createFile(txDir, "temp");

        // The body is a binary record: a UTF path, a long length, the content bytes, then a UTF
        // string of the sender's hash.
        DataInputStream dataIn = new DataInputStream(in);

        File metaDataFile = getFileFactory().createFile(txDir, "metadata");

        // A missing metadata file means addVersionFiles never ran for this txId, or the directory
        // has already been deleted by a failure or a commit.
        if (!metaDataFile.exists()) {
            Response r = Response.status(BAD_REQUEST)
                    .entity("No such transaction")
                    .build();
            throw new WebApplicationException(r);
        }

        try {
            String metaString = getFileFactory().readTextFile(metaDataFile,
                    IO.utf8());

            JSONObject metaJson = new JSONObject(metaString);
            JSONArray pathEntriesJson = metaJson.getJSONArray("paths");

            // find the path entry for the path that was sent
            checkManageVersionForComponent(metaJson);
            // The sent path is matched exactly against each "path" in the metadata, and the first
            // match wins.
            ClientPathEntry entry = null;
            String path = getFileFactory().readUTF(dataIn);
            for (int i = 0; i < pathEntriesJson.length(); i++) {
                if (pathEntriesJson.getJSONObject(i).get("path")
                        .equals(path)) {
                    JSONObject entryJson = pathEntriesJson.getJSONObject(i);
                    entry = ClientPathEntry.fromJSON(entryJson);
                    break;
                }
            }
            if (entry == null) {
                Response r = Response.status(BAD_REQUEST)
                        .entity("No changeset entry for path")
                        .build();
                throw new WebApplicationException(r);
            }

            // For example, with length 10 and only 7 bytes left, copyAndDigest returns 3 and the
            // IOException reports "EOF before reading 10 bytes. 3 bytes not read."; a negative
            // length selects the overload without a byte count.
            long length = getFileFactory().readLong(dataIn);
            File tempFile = getFileFactory().createFile(tempDir,
                    UUID.randomUUID().toString());
            tempDir.mkdirs();
            // The digest is filled while copying, so the hash covers exactly the bytes written to
            // the temp file.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (length >= 0) {
                long remaining = getFileFactory().copyAndDigest(dataIn,
                        tempFile, length, digest);
                if (remaining > 0) {
                    throw new IOException("EOF before reading " + length
                            + " bytes. " + remaining + " bytes not read.");
                }
            }
            else {
                getFileFactory().copyAndDigest(dataIn, tempFile, digest);
            }
            Hash computedHash = Hash.hashForMessageDigest(digest);
            // The file is stored under the hex of its computed hash, which is the name
            // commitAddVersionFiles looks up for each file entry.
            File hashFile = getFileFactory().createFile(filesDir,
                    CodestationHelper.getHashHex(computedHash));
            filesDir.mkdirs();
            getFileFactory().move(tempFile, hashFile);
            getFileFactory().delete(tempFile);

            // Both hash checks run after the file is already in filesDir; a mismatch throws
            // WebApplicationException, which deletes the whole transaction directory below.
            Hash sentHash = Hash.hashForString(getFileFactory().readUTF(dataIn));
            if (!computedHash.equals(sentHash)) {
                Response r = Response.status(BAD_REQUEST)
                    .entity("Remote hash did not match local hash")
                    .build();
                throw new WebApplicationException(r);
            }

            Hash entryHash = entry.getContentHash();
            if (!computedHash.equals(entryHash)) {
                Response r = Response.status(BAD_REQUEST)
                        .entity("File hash did not match changeset entry hash")
                        .build();
                throw new WebApplicationException(r);
            }
        }
        catch (WebApplicationException e) {
            // Only WebApplicationException discards the transaction; an IOException such as the
            // short-read one leaves txDir in place.
            getFileFactory().delete(txDir);
            throw e;
        }
    }

    @Deprecated
    @POST
    @Path("/commitAddVersionFiles")
    public void commitAddVersionFiles(@QueryParam("txId")
            UUID txId)
            throws Exception {

        File stageDir = LegacyStageDirLookup.get();
        File txDir = getFileFactory().createFile(stageDir, txId.toString())
                .getAbsoluteFile();
        File filesDir = getFileFactory().createFile(txDir, "files");
        File metaDataFile = getFileFactory().createFile(txDir, "metadata");

        if (!metaDataFile.exists()) {
            Response r = Response.status(Response.Status.BAD_REQUEST)
                    .entity("No such transaction")
                    .build();
            throw new WebApplicationException(r);
        }

        // The metadata written by addVersionFiles is parsed before any permission check, so a
        // malformed file fails here with a JSONException.
        String metaString = getFileFactory().readText(metaDataFile, IO.utf8());
        JSONObject metaJson = new JSONObject(metaString);
        JSONArray pathEntriesJson = metaJson.getJSONArray("paths");
        String versionId = metaJson.getString("versionId");
        String componentId = metaJson.optString("componentId", null);
        // pathEntries keeps the order of the metadata array, and commit adds items to the builder
        // in that order.
        PathEntry[] pathEntries = new PathEntry[pathEntriesJson.length()];

        Map<String, File> hashesToFiles = new HashMap<String, File>();
        for (int i = 0; i < pathEntriesJson.length(); i++) {
            JSONObject entryJson = pathEntriesJson.getJSONObject(i);
            ClientPathEntry clientEntry = ClientPathEntry.fromJSON(entryJson);
            pathEntries[i] = PathEntry.fromSharedPathEntry(clientEntry);
            // Directories carry no content, so only files and symlinks get an entry mapping their
            // hash hex to where stageVersionFile would have stored them.
            if (clientEntry.getType() != FileType.DIRECTORY) {
                Hash h = clientEntry.getContentHash();
                String name = CodestationHelper.getHashHex(h);
                hashesToFiles.put(name, getFileFactory().createFile(filesDir, name));
            }
        }

        Version version = getVersion(componentId, versionId);
        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        try {
            // The builder receives the resolved version's ID, not the name or ID string sent by
            // the client.
            commit(txId, pathEntries, version.getId(), hashesToFiles);
        }
        finally {
            // The staging directory is deleted whether commit succeeds or throws, so a txId can be
            // committed at most once.
            getFileFactory().delete(txDir);
        }
    }

    /**
     * Reads multipart parts in stream order: "component" and "version" hold the target IDs, each
     * "entryMetadata" part is one path entry, and each "entryContent-<hex>" part is a file's
     * bytes; any other field name is ignored.
     */
    StagedFileResult stageFilesFromUpload(FileItemIterator itemIterator)
            throws FileUploadException, IOException, JSONException {
        CodestationService cs = CodestationServiceLookup.get();
        Map<String, List<MetadataHandle>> hash2meta = new HashMap<String, List<MetadataHandle>>();
        Map<String, DataHandle> hash2data = new HashMap<String, DataHandle>();
        StagedFileResult result = new StagedFileResult(cs);
        // The ok flag aborts the assembler on any exception; on success the caller owns the
        // returned result and must commit or abort it.
        boolean ok = false;
        try {
            while (itemIterator.hasNext()) {
                FileItemStream item = itemIterator.next();
                if (log.isDebugEnabled()) {
                    log.debug("Received " + item.getFieldName());
                }
                if (item.getFieldName().equals("component")) {
                    result.componentId =
                        getFileFactory().readTextFromStream(item.openStream(),
                        IO.utf8());
                    continue;
                }
                if (item.getFieldName().equals("version")) {
                    result.versionId =
                        getFileFactory().readTextFromStream(item.openStream(),
                        IO.utf8());
                    continue;
                }
                if (item.getFieldName().equals("entryMetadata")) {
                    String pathEntryString =
                        getFileFactory().readTextFromStream(item.openStream(),
                        IO.utf8());
                    JSONObject pathEntryJson = new JSONObject(pathEntryString);
                    ClientPathEntry pathEntry =
                        ClientPathEntry.fromJSON(pathEntryJson);
                    PathEntry e = PathEntry.fromSharedPathEntry(pathEntry);
                    String hash = null;
                    if (pathEntry.getContentHash() != null) {
                        hash = CodestationHelper.getHashHex(pathEntry.getContentHash());
                    }
                    FileMetadata meta = CodestationHelper.getMeta(e);
                    MetadataSource metadataSource =
                        result.assembler.getSourceFactory().
                        createMetadataSourceFromFileMetadata(meta);
                    MetadataHandle handle =
                        result.assembler.addMetadata(metadataSource);
                    // Entries without a content hash, such as directories, are added as metadata
                    // only and never associated with data.
                    if (hash != null) {
                        List<MetadataHandle> list =
                                hash2meta.get(hash);
                        // A hash's list starts as an immutable singleton; on the second entry it
                        // is copied into an ArrayList, so the size > 1 branch only ever adds to a
                        // mutable list.
                        if (list == null) {
                            hash2meta.put(hash, list =
                                Collections.singletonList(handle));
                        } else if (list.size() > 1) {
                            list.add(handle);
                        } else {
                            list = new ArrayList<MetadataHandle>(list);
                            list.add(handle);
                            hash2meta.put(hash, list);
                        }
                    }

                    continue;
                }
                if (item.getFieldName().startsWith("entryContent-")) {
                    String hash =
                        item.getFieldName().substring("entryContent-".length());
                    if (!HASH_PATTERN.matcher(hash).matches()) {
                        // not a hex string, must be invalid e.g. -../
                        throw new WebApplicationException(BAD_REQUEST);
                    }
                    DataSource dataSource =
                        result.assembler.getSourceFactory().
                        createDataSourceFromInputStream(item.openStream());
                    DataHandle handle = result.assembler.addData(dataSource);
                    // If two content parts carry the same hash, the later handle replaces the
                    // earlier one.
                    hash2data.put(hash, handle);
                }
            }

            // Association waits until every part is read, since content and metadata for a hash
            // may arrive in either order; one data handle is shared by all entries with that hash,
            // and content with no matching metadata stays unassociated.
            for (Map.Entry<String, List<MetadataHandle>> e :
                    hash2meta.entrySet()) {
                List<MetadataHandle> list = e.getValue();
                DataHandle data = hash2data.get(e.getKey());
                if (data != null) {
                    for (MetadataHandle meta : list) {
                        result.assembler.associate(meta, data);
                    }
                }
            }

            ok = true;
        } finally {
            if (!ok) {
                result.abort();
            }
        }
        return result;
    }

    // <----- Service helpers ----->

    private void commit(UUID txId, PathEntry[] entries, UUID versionId,
            Map<String, File> hashesToFiles) throws Exception {

        // Each entry becomes one builder item; abort in the outer finally discards the builder if
        // any entry or the commit fails.
        CodestationService cs = CodestationServiceLookup.get();
        ArtifactSetBuilder builder = cs.createBuilder(versionId);
        try {
            for (PathEntry e : entries) {
                FileMetadata meta = CodestationHelper.getMeta(e);
                InputStream in = null;
                try {
                    switch (meta.getType()) {
                    case FILE:
                        Hash h = e.getContentHash();
                        // The map key is the same hex form used to name staged files, so a file
                        // whose content was never staged yields null and a 400 response.
                        File f = hashesToFiles.get(CodestationHelper
                                .getHashHex(h));
                        if (f == null) {
                            Response r = Response.status(BAD_REQUEST)
                                    .entity("Missing file for hash: " + h)
                                    .build();
                            throw new WebApplicationException(r);
                        }
                        in = getFileFactory().createFileInputStream(f);
                        break;
                    case SYMLINK:
                        String p = e.getLinkPath();
                        if (p == null) {
                            // A symlink's content is its target path in UTF-8, with "NOSUCHFILE"
                            // written when the entry has no link path.
                            p = "NOSUCHFILE";
                        }
                        in = getFileFactory().createByteArrayInputStream(
                                p.getBytes(IO.utf8()));
                        break;
                    case DIRECTORY:
                        break;
                    default:
                        throw new RuntimeException("Missing case: "
                                + meta.getType());
                    }
                    // Directories reach here with a null stream, so the builder gets only their
                    // metadata.
                    builder.addItem(meta, in);
                } finally {
                    // Each entry's stream is closed before the next is opened, even when addItem
                    // throws.
                    if (in != null) {
                        in.close();
                    }
                }
            }
            builder.commit();
        } finally {
            builder.abort();
        }
    }

    /**
     * The two strings are packed into a JSON object so JSONResolver can resolve the version by
     * name or ID, using the component when one is given; JSON errors become unchecked exceptions.
     */
    private Version getVersion(String component, String version) {
        try {
            JSONObject jsonArgs = new JSONObject();
            jsonArgs.put("component", component);
            jsonArgs.put("version", version);
            JSONResolver resolver = new JSONResolver(jsonArgs);
            return resolver.getVersion();
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void checkIntegrityEnforcement(Version version) {
        // The check applies only when the system setting is on; then any single component process
        // request that used this version blocks changes to it.
        if (SystemConfiguration.getInstance().isEnforceDeployedVersionIntegrity()) {
            List<ComponentProcessRequest> requestsUsingVersion =
                    getDeployRuntimeFactory().getComponentProcessRequestsForVersion(version);
            if (!requestsUsingVersion.isEmpty()) {
                throw new TranslatableException(
                        "Version %s (%s) has already been used in a deployment and cannot be modified.",
                        version.getName(),
                        version.getComponent().getName());
            }
        }
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    /**
     * Holds the assembler for one multipart upload and registers itself as its artifact set ID
     * source; componentId and versionId come from the form fields and must be set before the
     * assembler asks for the ID.
     */
    class StagedFileResult
            implements ArtifactSetAssemblerOptions.ArtifactSetIdSource {
        String componentId;
        String versionId;
        ArtifactSetAssembler assembler;
        UUID versionUUID;
        StagedFileResult(CodestationService cs)
                throws IOException {
            ArtifactSetAssemblerOptions options =
                new ArtifactSetAssemblerOptions();
            // Passing this object lets the assembler defer choosing the target version until it
            // needs it.
            options.setArtifactSetIdSource(this);
            assembler = cs.createAssembler(options);
        }

        void commit() throws IOException {
            assembler.commit();
        }

        void abort() throws IOException {
            assembler.abort();
        }

        @Override
        public UUID getArtifactSetId() throws IOException {
            // use cached
            if (versionUUID != null) {
                return versionUUID;
            }

            // slow path
            if (log.isDebugEnabled()) {
                log.debug("StagedFileResult will resolve artifact set ID");
            }
            UUID uuid;
            // resolve the version in its own transaction
            TxManager txman = UDTxManagerLookup.get();
            // A fresh transaction is needed because addVersionFilesFull ended the request's
            // transaction before staging began.
            txman.begin();
            try {
                Version version = getVersion(componentId,
                    versionId);
                Component component = version.getComponent();
                component.assertAction("Manage Versions");
                checkIntegrityEnforcement(version);
                // The ID is cached before the commit, so later calls return it without another
                // lookup.
                uuid = (versionUUID = version.getId());
                txman.commit();
            } finally {
                txman.end();
            }
            if (log.isDebugEnabled()) {
                log.debug("StagedFileResult did resolve artifact set ID: asid="
                    + uuid);
            }
            return uuid;
        }
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    /**
     * Uses the stored componentId when present; otherwise the component is derived from the
     * version given by "versionId".
     */
    void checkManageVersionForComponent(JSONObject metaJson)
            throws Exception {
        String componentId = JSONUtilities
                .getStringFromJsonObject(metaJson, "componentId");
        Component component = componentId != null ? new ComponentParam(componentId).getValue()
                : getVersion(null, metaJson.getString("versionId")).getComponent();
        component.assertAction("Manage Versions");
    }
}
