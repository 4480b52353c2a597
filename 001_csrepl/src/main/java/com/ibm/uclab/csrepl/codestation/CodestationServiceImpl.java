/*
 * Stores artifact sets on a blob manager. A Builder or Assembler stores each piece of content as a
 * blob as soon as it is added, but keeps the metadata in memory. On commit, commitEntries takes
 * the set's lock stripe, merges the new entries into the current manifest, writes that as a new
 * blob and moves the set's pointer in the artifact set manager. Readers find the manifest through
 * that pointer and open content blobs through open(). createBuilder, createMetadataOnlyBuilder and
 * createAssembler need the service started; the read methods do not check.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.archivers.zip.UnixStat;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The artifact store over a blob manager. Each file's content is a blob; an artifact set is a
 * manifest blob (JSON: its entries with their content blob IDs, its tags and whether it is
 * metadata-only), and the artifact set manager points the set's ID at its current manifest.
 * A commit writes a new manifest and moves the pointer, so readers see the old or the new set.
 */
public class CodestationServiceImpl implements CodestationService {

    private static final Logger log = Logger.getLogger(CodestationServiceImpl.class);

    /**
     * Number of lock stripes. Sets whose IDs map to the same stripe share one lock, so unrelated
     * sets may wait on each other, but two writers of the same set always run one at a time.
     */
    private static final int LOCK_COUNT = 64;

    private final ArtifactSetManagerImpl asm;
    private final BlobManager bm;
    private final File stageDir;
    private final Lifecycle lifecycle;
    /** Serializes read-modify-write of the manifest of one artifact set. */
    private final Object[] locks = new Object[LOCK_COUNT];

    /**
     * Every stripe is filled before any lock is handed out.
     */
    public CodestationServiceImpl(ArtifactSetManagerImpl asm, BlobManager bm, File stageDir) {
        this.asm = asm;
        this.bm = bm;
        this.stageDir = stageDir;
        for (int i = 0; i < LOCK_COUNT; i++) {
            locks[i] = new Object();
        }
        // start() and stop() go through this lifecycle, which is given start0 and stop0 as its
        // callbacks; checkRunning on it guards the builder and assembler factories.
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }
            @Override
            public void onStop() {
                stop0();
            }
        });
    }

    // <----- reading ----->

    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException {
        // The path is made canonical first, so "a\\b/./c" finds the entry stored as "a/b/c"; an
        // empty path or one with ".." throws IllegalArgumentException before the store is touched.
        String p = FileMetadata.sanitizePath(path);
        Manifest m = readExisting(artifactSetId);
        FileMetadata meta = m.entries.get(p);
        if (meta == null) {
            throw new FileNotFoundException("No such path in artifact set " + artifactSetId + ": " + p);
        }
        return open(meta);
    }

    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException {
        // The manifest is read and filtered into a list once, so the reader walks a snapshot: a
        // commit made while reading does not change which paths it returns.
        final Iterator<FileMetadata> it = select(readExisting(artifactSetId), filter).iterator();
        return new ArtifactSetReader() {
            private CodestationInputStream current;

            @Override
            public CodestationInputStream next() throws IOException {
                // The previous entry's stream is closed before the next one opens, so a caller
                // must finish with one entry before asking for the next; after the last entry,
                // current stays null.
                close();
                if (!it.hasNext()) {
                    return null;
                }
                current = open(it.next());
                return current;
            }

            // Safe to call twice, because current is cleared after closing.
            @Override
            public void close() throws IOException {
                if (current != null) {
                    current.close();
                    current = null;
                }
            }
        };
    }

    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream out, String prefix) throws IOException {
        Manifest m = readExisting(artifactSetId);
        // With prefix "out", path "a/b" becomes the entry "out/a/b"; a null or empty prefix adds
        // nothing.
        String base = (prefix == null || prefix.length() == 0) ? "" : prefix + "/";
        for (FileMetadata meta : m.entries.values()) {
            // Metadata-only entries have no blob, so they are left out of the zip entirely.
            if (meta.isMetaOnly()) {
                continue;
            }
            switch (meta.getType()) {
                case DIRECTORY : {
                    // The trailing slash is what marks a zip entry as a directory; it has no data,
                    // so it is closed straight away.
                    ZipArchiveEntry e = new ZipArchiveEntry(base + meta.getPath() + "/");
                    setTimeAndMode(e, meta, UnixStat.DIR_FLAG);
                    out.putArchiveEntry(e);
                    out.closeArchiveEntry();
                    break;
                }
                case FILE :
                case SYMLINK : {
                    ZipArchiveEntry e = new ZipArchiveEntry(base + meta.getPath());
                    if (meta.getType() == FileMetadata.Type.SYMLINK) {
                        // Symlinks always get full permission bits whatever mode was recorded;
                        // their data is the link target that addFromLister stored as content.
                        e.setUnixMode(UnixStat.LINK_FLAG | 0777);
                        // A time of 0 or less is treated as unknown and leaves the entry's default
                        // time.
                        if (meta.getLastModified() > 0) {
                            e.setTime(meta.getLastModified());
                        }
                    }
                    else {
                        setTimeAndMode(e, meta, UnixStat.FILE_FLAG);
                    }
                    out.putArchiveEntry(e);
                    InputStream in = open(meta);
                    // Each content stream is closed even when the copy fails; the zip stream
                    // itself belongs to the caller and stays open.
                    try {
                        IO.copy(in, out);
                    }
                    finally {
                        in.close();
                    }
                    out.closeArchiveEntry();
                    break;
                }
                default :
                    // Reached only if Type gains a value this switch does not handle.
                    throw new RuntimeException("Missing case: " + meta.getType());
            }
        }
    }

    @Override
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException {
        return select(readExisting(artifactSetId), filter);
    }

    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        return readExisting(artifactSetId).metadataOnly;
    }

    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        // The result is the manifest blob plus each distinct content blob counted once. For
        // example, two entries that an assembler associated with the same 100-byte data, plus a
        // 50-byte manifest, give 150.
        UUID manifestId = asm.getBlobId(artifactSetId);
        if (manifestId == null) {
            return 0L;
        }
        // A negative blob length is clamped to 0 so it cannot lower the total.
        long size = Math.max(0L, bm.getBlobLength(manifestId));
        Set<UUID> counted = new HashSet<UUID>();
        // The manifest ID fetched above is reused, so the size and the entries come from the same
        // manifest even if a commit moves the pointer meanwhile.
        for (FileMetadata meta : read(manifestId, artifactSetId).entries.values()) {
            UUID bid = meta.getBlobId();
            if (bid != null && counted.add(bid)) {
                size += Math.max(0L, bm.getBlobLength(bid));
            }
        }
        return size;
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        // A missing set gives an empty set rather than FileNotFoundException; the result is a new
        // set, so changes to it do not reach any manifest.
        Manifest m = readOrNull(artifactSetId);
        if (m == null) {
            return new LinkedHashSet<String>();
        }
        return new LinkedHashSet<String>(m.geoTags);
    }

    // <----- writing ----->

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> tags) throws IOException {
        // Read-modify-write under the set's stripe lock, so a concurrent commit's entries and
        // these tags cannot overwrite each other. Entries and the metadata-only flag of an
        // existing set are kept.
        synchronized (lockFor(artifactSetId)) {
            Manifest m = readOrNull(artifactSetId);
            if (m == null) {
                m = new Manifest();
            }
            // Caller order is kept and duplicate tags collapse into one.
            m.geoTags = new LinkedHashSet<String>(tags);
            write(artifactSetId, m);
        }
    }

    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        synchronized (lockFor(artifactSetId)) {
            // Taken under the same lock so a removal cannot interleave with a commit's read and
            // write; the debug line appears only when the manager reports that something was
            // removed.
            if (asm.removeArtifactSet(artifactSetId) && log.isDebugEnabled()) {
                log.debug("Deleted artifact set " + artifactSetId);
            }
        }
    }

    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        // Only writing needs a running service; the read methods go to the manager and blob store
        // without this check.
        lifecycle.checkRunning();
        return new Builder(artifactSetId, false);
    }

    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        lifecycle.checkRunning();
        return new Builder(artifactSetId, true);
    }

    @Override
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions opts) throws IOException {
        lifecycle.checkRunning();
        // Checked up front, because the ID source is only consulted later, at commit.
        if (opts.getArtifactSetIdSource() == null) {
            throw new IllegalArgumentException("No artifact set ID source");
        }
        return new Assembler(opts.getArtifactSetIdSource());
    }

    @Override
    public void start() {
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }

    private void start0() {
        // A staging directory that cannot be created only logs a warning; startup continues and
        // the manager is started anyway.
        if (stageDir != null && !stageDir.isDirectory() && !stageDir.mkdirs()) {
            log.warn("Cannot create staging directory " + stageDir);
        }
        asm.start();
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }

    private void stop0() {
        asm.stop();
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }

    // <----- helpers ----->

    private Object lockFor(UUID artifactSetId) {
        // The mask clears the sign bit so a negative hash still gives an index from 0 to 63; for
        // example, hashCode -1 becomes 0x7fffffff, and 2147483647 % 64 = 63.
        return locks[(artifactSetId.hashCode() & 0x7fffffff) % LOCK_COUNT];
    }

    /**
     * Entries without a blob ID (directories, metadata-only entries) read as empty; a blob ID
     * whose blob cannot be opened is reported as missing content for that path.
     */
    private CodestationInputStream open(FileMetadata meta) throws IOException {
        InputStream in;
        UUID bid = meta.getBlobId();
        if (bid == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        else {
            in = bm.openBlob(bid);
            if (in == null) {
                throw new FileNotFoundException("Content missing for " + meta.getPath() + ": blob " + bid);
            }
        }
        return new CodestationInputStream(meta, in);
    }

    /**
     * Keeps the manifest's order; a null filter selects every entry.
     */
    private static List<FileMetadata> select(Manifest m, Filter filter) {
        List<FileMetadata> result = new ArrayList<FileMetadata>(m.entries.size());
        for (FileMetadata meta : m.entries.values()) {
            if (filter == null || filter.matches(meta.getPath())) {
                result.add(meta);
            }
        }
        return result;
    }

    /**
     * For operations that need the set to exist; readOrNull is used where a missing set is a
     * normal case.
     */
    private Manifest readExisting(UUID artifactSetId) throws IOException {
        Manifest m = readOrNull(artifactSetId);
        if (m == null) {
            throw new FileNotFoundException("No such artifact set: " + artifactSetId);
        }
        return m;
    }

    private Manifest readOrNull(UUID artifactSetId) throws IOException {
        UUID manifestId = asm.getBlobId(artifactSetId);
        return manifestId == null ? null : read(manifestId, artifactSetId);
    }

    private Manifest read(UUID manifestId, UUID artifactSetId) throws IOException {
        // This is the case where the pointer exists but its manifest blob does not, reported
        // separately from a missing set.
        InputStream in = bm.openBlob(manifestId);
        if (in == null) {
            throw new FileNotFoundException("Manifest of artifact set " + artifactSetId
                + " missing: blob " + manifestId);
        }
        try {
            // The manifest is UTF-8 JSON; parse errors become IOException with the cause kept, and
            // the blob stream is closed on every path.
            return Manifest.fromJSON(new JSONObject(IO.readText(in, IO.utf8())));
        }
        catch (JSONException e) {
            throw new IOException("Invalid manifest of artifact set " + artifactSetId + ": " + e.getMessage(), e);
        }
        finally {
            in.close();
        }
    }

    /**
     * The blob is written first and the pointer moved only afterwards, so a failure while storing
     * leaves the set on its previous manifest.
     */
    private void write(UUID artifactSetId, Manifest m) throws IOException {
        byte[] bytes;
        try {
            bytes = m.toJSON().toString().getBytes(IO.utf8());
        }
        catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        UUID manifestId = bm.addBlob(new ByteArrayInputStream(bytes));
        asm.setBlobId(artifactSetId, manifestId);
    }

    /**
     * Adds new entries to the set's current ones (a new entry replaces the one of its path).
     */
    private void commitEntries(UUID artifactSetId, Collection<FileMetadata> entries, boolean metadataOnly)
            throws IOException {
        // A new entry replaces the current one of the same path, and all others are kept, so
        // commits merge rather than replace the set. The metadata-only flag can only be switched
        // on here, never off.
        synchronized (lockFor(artifactSetId)) {
            Manifest m = readOrNull(artifactSetId);
            if (m == null) {
                m = new Manifest();
            }
            for (FileMetadata meta : entries) {
                m.entries.put(meta.getPath(), meta);
            }
            if (metadataOnly) {
                m.metadataOnly = true;
            }
            write(artifactSetId, m);
        }
        // Logged after the lock is released, so logging does not hold up other writers.
        if (log.isDebugEnabled()) {
            log.debug("Committed " + entries.size() + " paths to artifact set " + artifactSetId);
        }
    }

    /**
     * Stores content as a blob and records its blob ID, length and digest on the metadata.
     */
    private void storeContent(FileMetadata meta, InputStream content) throws IOException {
        // The wrapper digests and counts the bytes as addBlob reads them, so the length and digest
        // cover exactly what addBlob read; they are read only after addBlob returns. Its no-op
        // close leaves the caller's stream open.
        DigestCountingInputStream in = new DigestCountingInputStream(content, IO.sha256Digester());
        UUID bid = bm.addBlob(in);
        meta.setBlobId(bid);
        meta.setLength(in.count);
        meta.setHash(Hex.encodeHexString(in.digest.digest()));
    }

    /**
     * Only the permission bits (07777) of the stored mode are kept and the type flag is added: a
     * stored 0100644 for a file becomes FILE_FLAG | 0644. A null mode or a time of 0 or less
     * leaves the zip defaults.
     */
    private static void setTimeAndMode(ZipArchiveEntry e, FileMetadata meta, int typeFlag) {
        if (meta.getLastModified() > 0) {
            e.setTime(meta.getLastModified());
        }
        if (meta.getUnixMode() != null) {
            e.setUnixMode(typeFlag | (meta.getUnixMode() & 07777));
        }
    }

    /**
     * Maps the lister's file kinds onto the stored types; any other kind is rejected.
     */
    private static FileMetadata.Type toType(TypedFile f) {
        switch (f.type()) {
            case DIRECTORY :
                return FileMetadata.Type.DIRECTORY;
            case REGULAR :
                return FileMetadata.Type.FILE;
            case SYMLINK :
                return FileMetadata.Type.SYMLINK;
            default :
                throw new RuntimeException("Missing case: " + f.type());
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this);
    }

    /**
     * Counts and digests bytes as they pass through; the single-byte read ignores the -1 end
     * marker, and the bulk read ignores results of 0 or less.
     */
    private static class DigestCountingInputStream extends FilterInputStream {
        final MessageDigest digest;
        long count;

        DigestCountingInputStream(InputStream in, MessageDigest digest) {
            super(in);
            this.digest = digest;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                digest.update((byte) b);
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                digest.update(b, off, n);
                count += n;
            }
            return n;
        }

        /**
         * A no-op, so a blob store that closes what it reads does not close the stream the caller
         * passed in; the caller closes it.
         */
        @Override
        public void close() {
            // the caller owns the stream
        }
    }

    /**
     * The stored form of an artifact set.
     */
    private static class Manifest {
        /**
         * Keyed by canonical path in insertion order; that order is the order of the JSON array,
         * of readers, of listings and of zip entries.
         */
        final Map<String, FileMetadata> entries = new LinkedHashMap<String, FileMetadata>();
        Set<String> geoTags = new LinkedHashSet<String>();
        boolean metadataOnly;

        JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("metadataOnly", metadataOnly);
            json.put("geoTags", new JSONArray(geoTags));
            JSONArray a = new JSONArray();
            for (FileMetadata meta : entries.values()) {
                a.put(meta.toStoredJSON());
            }
            json.put("entries", a);
            json.put("written", new Date().getTime());
            return json;
        }

        static Manifest fromJSON(JSONObject json) throws JSONException {
            Manifest m = new Manifest();
            // Absent keys fall back to defaults: not metadata-only, no tags, no entries. If two
            // stored entries share a path, the later one wins.
            m.metadataOnly = json.optBoolean("metadataOnly", false);
            JSONArray tags = json.optJSONArray("geoTags");
            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    m.geoTags.add(tags.getString(i));
                }
            }
            JSONArray a = json.optJSONArray("entries");
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    FileMetadata meta = FileMetadata.fromJSON(a.getJSONObject(i));
                    m.entries.put(meta.getPath(), meta);
                }
            }
            return m;
        }
    }

    /**
     * Content is stored as a blob on each addItem; the entries stay in this map until commit
     * publishes them, and abort only marks the builder closed. Adding the same path twice keeps
     * the later entry.
     */
    private class Builder implements ArtifactSetBuilder {
        private final UUID artifactSetId;
        private final boolean metadataOnly;
        private final Map<String, FileMetadata> entries = new LinkedHashMap<String, FileMetadata>();
        private boolean closed;

        Builder(UUID artifactSetId, boolean metadataOnly) {
            this.artifactSetId = artifactSetId;
            this.metadataOnly = metadataOnly;
        }

        @Override
        public void addFromLister(FileLister lister) throws IOException {
            // Each listed file gets its time and, where available, its Unix owner, group and mode,
            // with empty names stored as null. Its content is the file itself, a symlink's target
            // as UTF-8 bytes, or null for a directory. That stream is closed in finally even when
            // addItem throws. The length starts at 0 and storeContent sets it.
            File base = lister.base();
            for (TypedFile f : lister.list()) {
                File file = f.translate(base);
                FileMetadata meta = new FileMetadata(toType(f), f.path(), 0L);
                meta.setLastModified(file.lastModified());
                UnixPermissions perms = f.permissionView(UnixPermissions.class);
                if (perms != null) {
                    meta.setUnixUser(emptyToNull(perms.getUser()));
                    meta.setUnixGroup(emptyToNull(perms.getGroup()));
                    meta.setUnixMode(perms.getMode());
                }
                InputStream content = null;
                try {
                    if (meta.getType() == FileMetadata.Type.FILE) {
                        content = new FileInputStream(file);
                    }
                    else if (meta.getType() == FileMetadata.Type.SYMLINK) {
                        content = new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8()));
                    }
                    addItem(meta, content);
                }
                finally {
                    IO.close(content);
                }
            }
        }

        @Override
        public void addItem(FileMetadata meta, InputStream content) throws IOException {
            checkOpen();
            // Made canonical before it is used as the map key, so "a//b" and "a/b" replace each
            // other.
            meta.setPath(FileMetadata.sanitizePath(meta.getPath()));
            // In a metadata-only builder the content is ignored and the length is left as the
            // caller gave it; directories get no blob and length 0. Files and symlinks need
            // content, and a null stream fails with IOException.
            if (metadataOnly) {
                meta.setMetaOnly(true);
                meta.setBlobId(null);
            }
            else if (meta.getType() == FileMetadata.Type.DIRECTORY) {
                meta.setBlobId(null);
                meta.setLength(0L);
            }
            else {
                if (content == null) {
                    throw new IOException("No content for " + meta.getPath());
                }
                storeContent(meta, content);
            }
            entries.put(meta.getPath(), meta);
        }

        @Override
        public void commit() throws IOException {
            // Committing after commit or abort throws IllegalStateException. The builder is marked
            // closed only after commitEntries returns, so a failed commit can be tried again.
            checkOpen();
            commitEntries(artifactSetId, entries.values(), metadataOnly);
            closed = true;
        }

        @Override
        public void abort() {
            closed = true;
        }

        @Override
        public boolean isMetadataOnly() {
            return metadataOnly;
        }

        private void checkOpen() {
            if (closed) {
                throw new IllegalStateException("Builder of artifact set " + artifactSetId + " is closed");
            }
        }
    }

    /**
     * Holds a placeholder metadata object that carries only the blob ID, length and digest of
     * stored content.
     */
    private static class Data implements DataHandle {
        final FileMetadata content;

        Data(FileMetadata content) {
            this.content = content;
        }
    }

    /**
     * The associated flag is checked by commit: every non-directory metadata must have been given
     * content.
     */
    private static class Meta implements MetadataHandle {
        final FileMetadata meta;
        boolean associated;

        Meta(FileMetadata meta) {
            this.meta = meta;
        }
    }

    private class Assembler implements ArtifactSetAssembler {
        private final ArtifactSetAssemblerOptions.ArtifactSetIdSource idSource;
        private final ArtifactSetAssemblerSourceFactory sourceFactory = new ArtifactSetAssemblerSourceFactory();
        private final List<Meta> metas = new ArrayList<Meta>();
        private boolean closed;

        Assembler(ArtifactSetAssemblerOptions.ArtifactSetIdSource idSource) {
            this.idSource = idSource;
        }

        @Override
        public boolean isMetadataOnly() {
            return false;
        }

        /**
         * Unlike Builder.addItem, the source stream is stored and closed here. The placeholder
         * path "data" never reaches a manifest; only the blob ID, length and digest are copied
         * over in associate.
         */
        @Override
        public DataHandle addData(DataSource source) throws IOException {
            checkOpen();
            // a placeholder that carries the blob ID, length and digest of the content
            FileMetadata content = new FileMetadata(FileMetadata.Type.FILE, "data", 0L);
            InputStream in = source.openStream();
            try {
                storeContent(content, in);
            }
            finally {
                in.close();
            }
            return new Data(content);
        }

        @Override
        public MetadataHandle addMetadata(MetadataSource source) throws IOException {
            checkOpen();
            // The caller's own object is changed, not copied: its path is made canonical and any
            // blob ID cleared. Two metadata entries with one path both stay in the list, and at
            // commit the later one wins.
            FileMetadata meta = source.getMetadata();
            meta.setPath(FileMetadata.sanitizePath(meta.getPath()));
            meta.setBlobId(null);
            Meta m = new Meta(meta);
            metas.add(m);
            return m;
        }

        @Override
        public void associate(MetadataHandle meta, DataHandle data) throws IOException {
            checkOpen();
            // Only handles made by this assembler's add methods can be passed; any other
            // implementation fails the cast. One data handle may serve several metadata entries,
            // and associating again overwrites the earlier content.
            Meta m = (Meta) meta;
            FileMetadata content = ((Data) data).content;
            m.meta.setBlobId(content.getBlobId());
            m.meta.setLength(content.getLength());
            m.meta.setHash(content.getHash());
            m.associated = true;
        }

        @Override
        public void commit() throws IOException {
            checkOpen();
            // Every entry is checked before anything is written, so one non-directory without
            // content fails the whole commit and leaves the set unchanged.
            List<FileMetadata> entries = new ArrayList<FileMetadata>(metas.size());
            for (Meta m : metas) {
                if (m.meta.getType() != FileMetadata.Type.DIRECTORY && !m.associated) {
                    throw new IOException("No content for " + m.meta.getPath());
                }
                entries.add(m.meta);
            }
            // The target set is chosen only now, at commit, not when the assembler is created.
            UUID artifactSetId = idSource.getArtifactSetId();
            commitEntries(artifactSetId, entries, false);
            closed = true;
        }

        @Override
        public void abort() {
            closed = true;
        }

        @Override
        public ArtifactSetAssemblerSourceFactory getSourceFactory() {
            return sourceFactory;
        }

        private void checkOpen() {
            if (closed) {
                throw new IllegalStateException("Assembler is closed");
            }
        }
    }

    /**
     * Lister permission views may give empty owner names; these are stored as absent.
     */
    private static String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }
}
