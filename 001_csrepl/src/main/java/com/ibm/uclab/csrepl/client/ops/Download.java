/*
 * Downloads in two passes: run() first fetches the metadata of the selected paths into meta, then
 * streams the file contents through an ArtifactSetReader and writes each entry under destination.
 * Subclasses can narrow or drop the second pass by overriding getFileDownloadFilter or
 * skipFileDownload. Before anything is written, each entry's target is checked to lie within
 * destination.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Downloads an artifact set (the paths the filters select) into a directory, replacing what
 * is there under the same paths.
 */
public class Download extends DownloadBase {
    private static final Logger log = Logger.getLogger(Download.class);

    /** The metadata of the selected paths, once downloaded. */
    protected List<FileMetadata> meta;

    public Download(CodestationClient client, File destination, UUID artifactSetId) {
        super(client, destination, artifactSetId);
    }

    @Override
    public void run() throws IOException {
        downloadMetadata();
        downloadFiles();
    }

    protected Filter getMetadataDownloadFilter() {
        return Filter.compile(includes, excludes);
    }

    /**
     * Uses the same include and exclude lists as the metadata pass unless a subclass overrides it.
     */
    protected Filter getFileDownloadFilter() {
        return getMetadataDownloadFilter();
    }

    /**
     * Whether the files need not be downloaded at all.
     */
    protected boolean skipFileDownload(Filter filter) {
        return false;
    }

    protected void downloadMetadata() throws IOException {
        log.info("Downloading metadata for artifact set " + artifactSetId + ".");
        meta = client.getMetadata(artifactSetId, getMetadataDownloadFilter());
        log.info("Download complete.");
    }

    protected void downloadFiles() throws IOException {
        Filter filter = getFileDownloadFilter();
        if (skipFileDownload(filter)) {
            log.info("No files to download.");
            return;
        }
        log.info("Downloading files of artifact set " + artifactSetId + ".");
        ArtifactSetReader rd = client.openArtifactSet(artifactSetId, filter);
        try {
            CodestationInputStream in;
            // A null entry ends the set; the finally closes the reader even when a write fails.
            while ((in = rd.next()) != null) {
                write(in.getMeta(), in);
            }
        }
        finally {
            rd.close();
        }
        log.info("Download complete.");
    }

    private void write(FileMetadata m, CodestationInputStream in) throws IOException {
        // Metadata-only entries carry no content to write.
        if (m.isMetaOnly()) {
            return;
        }
        File f = toFile(m);
        Path base = destination.toPath().toAbsolutePath().normalize();
        Path target = f.toPath().toAbsolutePath().normalize();
        // Skips a path that normalizes to somewhere outside destination, that names destination
        // itself, or whose parent resolves through existing links to somewhere outside it: "../x"
        // fails the first test, and "a/x" fails the last when a is a link to another directory.
        if (!target.startsWith(base) || target.equals(base) || !isInside(target.getParent(), base)) {
            log.warn("Skipping path outside target directory: " + m.getPath());
            return;
        }
        switch (m.getType()) {
            case DIRECTORY : {
                // A file or link at the target is removed first, because createDirectories fails
                // on an existing entry that is not a directory.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                    delete(f);
                }
                Files.createDirectories(target);
                break;
            }
            case FILE : {
                Files.createDirectories(target.getParent());
                // A move cannot replace a non-empty directory, so a directory at the target is
                // removed first.
                if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                    delete(f);
                }
                // Content goes to a temporary file in the same directory and is then moved over
                // the target, so a failed copy leaves the old file in place; the finally removes
                // the temporary file whenever the move did not happen.
                Path tmp = Files.createTempFile(target.getParent(), ".download", ".tmp");
                try {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                finally {
                    Files.deleteIfExists(tmp);
                }
                if (m.getLastModified() > 0) {
                    f.setLastModified(m.getLastModified());
                }
                Integer mode = m.getUnixMode();
                // Execute bits for group or others make the file executable for everyone;
                // otherwise it is executable only for the owner. So 0755 applies to all, and 0700
                // to the owner only.
                if (mode != null && (mode & 0111) != 0) {
                    f.setExecutable(true, (mode & 0011) == 0);
                }
                log.info("Downloaded: " + m.getPath());
                break;
            }
            case SYMLINK : {
                Files.createDirectories(target.getParent());
                // The entry's content is the link's target text.
                String link = IO.readText(in, IO.utf8());
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    delete(f);
                }
                Files.createSymbolicLink(target, Paths.get(link));
                break;
            }
            default :
                throw new RuntimeException("Missing case: " + m.getType());
        }
    }

    /**
     * Walks up from p to the nearest existing ancestor, stopping at base. It then checks that this
     * ancestor's real path, with links resolved, lies under base's real path; if no ancestor
     * exists, p counts as inside.
     */
    private static boolean isInside(Path p, Path base) throws IOException {
        Path q = p;
        while (!q.equals(base) && !Files.exists(q)) {
            q = q.getParent();
        }
        return !Files.exists(q) || q.toRealPath().startsWith(base.toRealPath());
    }
}
