/*
 * Brings a destination directory in line with an artifact set in four steps. It downloads the
 * target metadata, removes paths that should no longer be there, checks every expected path on
 * disk against its metadata, and downloads only the out-of-date ones. Cleanup is either full,
 * scanning the directory against the new metadata, or delta, deleting paths listed in one or more
 * previous artifact sets but absent from the new one. run fixes the order: downloadMetadata fills
 * prevMetas before cleanup chooses a mode, and buildDownloadList fills downloadList before
 * getFileDownloadFilter reads it.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DownloadSync extends Download {
    static final Logger log=Logger.getLogger(DownloadSync.class);

    private List<UUID> prevArtifactSetIds;
    private boolean fullClean;
    protected List<String> downloadList;
    protected List<List<FileMetadata>> prevMetas;
    
    /**
     * Turns one optional previous ID into a list; null means there is no previous set, which gives
     * an empty list.
     */
    private static <T> List<T> emptyOrSingletonList(T value) {
        if (value == null) {
            return Collections.<T>emptyList();
        }

        return Collections.<T>singletonList(value);
    }
    
    public DownloadSync(CodestationClient client, File destination,
            UUID artifactSetId, UUID prevArtifactSetId) {
        this(client, destination, artifactSetId, emptyOrSingletonList(prevArtifactSetId));
    }

    public DownloadSync(CodestationClient client, File destination,
            UUID artifactSetId, List<UUID> prevArtifactSetIds) {
        super(client, destination, artifactSetId);
        this.prevArtifactSetIds = prevArtifactSetIds;

        // A null list fails here at construction, before any use.
        Objects.requireNonNull(prevArtifactSetIds);

        this.downloadList = new ArrayList<>();
        this.prevMetas = new ArrayList<>();
    }

    /**
     * @param fullClean if true, the previous artifact sets are ignored and the target dir
     * is cleaned up via a full scan.
     */
    public void setFullClean(boolean fullClean) {
        this.fullClean = fullClean;
    }

    @Override
    public void run() throws IOException {
        // The order matters: cleanup needs both metadata lists, and downloadFiles uses the list
        // built just before it.
        downloadMetadata();
        cleanup();
        buildDownloadList();
        downloadFiles();
    }

    @Override
    protected Filter getFileDownloadFilter() {
        // Only the paths marked out of date are included, and there are no excludes.
        return Filter.compile(downloadList, null);
    }

    @Override
    protected boolean skipFileDownload(Filter filter) {
        // An empty include list means every file was up to date, so the download is skipped.
        return filter.getIncludes().isEmpty();
    }

    @Override
    protected void downloadMetadata() throws IOException {
        super.downloadMetadata();

        // Previous metadata is fetched only for delta cleanup. With fullClean set, prevMetas stays
        // empty, which cleanupFull asserts.
        if (!fullClean && !prevArtifactSetIds.isEmpty()) {
            if (prevArtifactSetIds.size() == 1) {
                log.info("Downloading metadata for artifact set "+prevArtifactSetIds.get(0)+".");
            }
            else {
                log.info("Downloading metadata for artifact sets "+prevArtifactSetIds+".");
            }
            
            // Tracks the ID being fetched, so the warning can name the set that was not found.
            UUID prevArtifactSetId = null;
            try {
                Filter filter = getMetadataDownloadFilter();
                
                List<List<FileMetadata>> prevMetas = new ArrayList<>();
                for (UUID id : prevArtifactSetIds) {
                    prevArtifactSetId = id;
                    prevMetas.add(client.getMetadata(id, filter));
                }
                // Assigned only once every previous set has loaded. If any one is missing,
                // prevMetas stays empty and cleanup is skipped rather than run on partial data.
                this.prevMetas = prevMetas;
            }
            catch (FileNotFoundException e) {
                // A previous artifact set may no longer exist;
                // the delta cleanup is skipped then
                log.warn("Skipping cleanup of target directory: artifact set not found: "
                        +prevArtifactSetId);
            }
            
            log.info("Download complete.");
        }
    }

    private void cleanup() throws IOException {
        if (fullClean) {
            log.info("Running full cleanup of target directory.");
            cleanupFull();
            log.info("Cleanup complete.");
        }
        else if (!prevMetas.isEmpty()) {
            log.info("Running delta cleanup of target directory.");
            cleanupDelta();
            log.info("Cleanup complete.");
        }
        else {
            log.info("Skipping cleanup of target directory: "
                    + "no previous version found for delta cleanup and full cleanup not enabled");
        }
    }

    private void buildDownloadList() throws IOException {
        log.info("Scanning for out-of-date files.");
        long startValidation = System.currentTimeMillis();
        // Each path in the new metadata is verified on disk. Any result that is not OK adds the
        // path as written in the metadata, without the source offset stripped.
        for (FileMetadata m : meta) {
            File f = toFile(m);
            VerifyResult r = verify(f, m);
            if (r.isOK()) {
                log.info("Up-to-date: "+r.getPath());
            }
            else {
                log.info("Out-of-date: "+r.getMessage()+": "+r.getPath());
                String detail = r.getDetail();
                if (detail != null) {
                    log.info("             "+detail);
                }

                downloadList.add(m.getPath());
            }
        }
        long validationDuration = System.currentTimeMillis() - startValidation;
        // Integer division truncates, so a 1999 ms scan reports 1 second.
        log.info(String.format("Scan for %d files complete in %d seconds.", meta.size(), (validationDuration / 1000)));
    }

    private void cleanupFull() throws IOException {
        assert prevMetas.isEmpty();

        FileListerBuilder flb = new FileListerBuilder(destination);
        // Symlinks are listed as links rather than followed, and directories are listed so they
        // can be removed too.
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        if (includes != null) {
            flb.includes().addAll(includes);
        }
        if (excludes != null) {
            flb.excludes().addAll(excludes);
        }
        FileLister lister = flb.build();

        // Keys have the source path offset stripped, so they can be compared with the lister's
        // relative paths.
        Map<String,FileMetadata> newPaths = mapByPath(meta);
        for (TypedFile tf : lister.list()) {
            File f = tf.translate(destination);

            // Any listed path that the new set does not contain is deleted.
            if (!newPaths.keySet().contains(tf.path())) {
                log.info("Unneeded path: "+tf.path());
                delete(f);
                continue;
            }

            FileMetadata m = newPaths.get(tf.path());

            // A path of the wrong kind, such as a directory where the new set has a file, is
            // deleted so the download can recreate it.
            if (!isSameType(tf, m)) {
                log.info("Incorrect path type: "+tf.path());
                delete(f);
                continue;
            }
        }
    }

    private void cleanupDelta() throws IOException {
        assert !prevMetas.isEmpty();

        // Starts from the union of all previous paths. When a path appears in several sets, the
        // later entry wins, which does not matter since only the keys are used below.
        Map<String,FileMetadata> deletedPaths = mapByPath(merge(prevMetas));
        Map<String,FileMetadata> newPaths = mapByPath(meta);
        // What remains are paths that were dropped; for example, previous {a, a/b, c} and new {a,
        // c} leave {a/b}.
        deletedPaths.keySet().removeAll(newPaths.keySet());

        for (String p : deletedPaths.keySet()) {
            log.info("Unneeded path: "+p);
        }

        for (Map.Entry<String,FileMetadata> e : newPaths.entrySet()) {
            FileMetadata m = e.getValue();
            File f = new File(destination, e.getKey()); 
            // A missing path has nothing to delete.
            if (!f.exists()) {
                log.info("Path missing: "+e.getKey());
                //No deletion
                continue;
            }
            
            if (!isSameType(f, m)) {
                log.info("Incorrect path type: "+e.getKey());
                // Add to the list of paths to be deleted
                deletedPaths.put(e.getKey(), m);
                continue;
            }
        }
        
        // Delete the paths in the reverse order so that we delete the longer paths first
        // this way we ensure that we delete subdirectories before deleting the parent dir
        Iterator<String> pathIterator = new TreeSet<String>(deletedPaths.keySet()).descendingIterator();
        while (pathIterator.hasNext()) {
            String p = pathIterator.next();
            File f = new File(destination, p);
            // Entries such as "../x" that resolve outside the destination are skipped.
            if (!isWithinDestination(f)) {
                log.warn("Skipping path outside target directory: " + p);
                continue;
            }
            // The boolean result of delete is ignored. Success is judged by whether the path is
            // gone afterwards, and a failed delete logs nothing.
            f.delete();
            if (!f.exists()) {
                log.info("Deleted: " + f.getAbsolutePath());
            }
        }
    }

    private boolean isWithinDestination(File f) {
        // Both paths are made absolute and normalized so ".." segments resolve before the prefix
        // test. Path.startsWith compares whole name elements, so "/d/out2" is not inside "/d/out".
        Path base = destination.toPath().toAbsolutePath().normalize();
        Path target = f.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    private Map<String,FileMetadata> mapByPath(List<FileMetadata> meta) {
        Map<String,FileMetadata> map = new HashMap<>();
        for (FileMetadata m : meta) {
            // If two entries strip to the same path, the later one replaces the earlier.
            map.put(stripSourcePathOffset(m.getPath()), m);
        }
        return map;
    }

    /**
     * Concatenates the lists in order into one list sized in advance.
     */
    private List<FileMetadata> merge(List<List<FileMetadata>> metas) {
        int size = 0;
        for (List<FileMetadata> meta : metas) {
            size += meta.size();
        }

        List<FileMetadata> result = new ArrayList<>(size);
        for (List<FileMetadata> meta : metas) {
            result.addAll(meta);
        }

        return result;
    }
}
