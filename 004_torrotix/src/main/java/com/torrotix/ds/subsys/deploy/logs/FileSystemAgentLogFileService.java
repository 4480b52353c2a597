/*
 * Stores agent log files on the local file system under a base directory, keyed by reference ID.
 * Each public operation first maps the reference ID to a directory through
 * getDirectoryForReference. Operations that take a relative path force it relative and reject
 * unsafe ones before building a File from it. Uploads replace a stored log only when the new file
 * is larger, reads return null when the file is absent, and extendLogFile returns a stream
 * positioned at a given offset for writing. The File objects are built by the FileFactory obtained
 * from FactoryLookup.
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.UUID;

import org.apache.log4j.Logger;

public class FileSystemAgentLogFileService implements AgentLogFileService {

    private static final Logger log = Logger.getLogger(AgentLogFileService.class);

    /**
     * Name of the subdirectory of baseDir that holds UUID-keyed logs and temporary log files.
     */
    private static final String stepLogOffset = "store";

    private final File baseDir;
    private final File stepLogDir;

    private UploadTokenEngine engine;


    public FileSystemAgentLogFileService(File baseDir) {
        this.baseDir = baseDir;
        this.stepLogDir = getFileFactory().createFile(baseDir, stepLogOffset);
        // Construction fails with a RuntimeException when baseDir/store is neither an existing
        // directory nor creatable.
        if (!this.stepLogDir.isDirectory() && !this.stepLogDir.mkdirs()) {
            throw new RuntimeException("Could not create log directory " + this.stepLogDir.getAbsolutePath());
        }
    }

    /**
     * The engine is read and written under this instance's lock.
     */
    public synchronized UploadTokenEngine getUploadTokenEngine() {
        return engine;
    }

    public synchronized void setUploadTokenEngine(UploadTokenEngine engine) {
        this.engine = engine;
    }

    @Override
    public File getLogFile(String referenceId, String relativePath)
    throws IOException {
        FileFactory fileFactory = FactoryLookup.getFileFactory();

        relativePath = Paths.forceRelativePath(relativePath);
        // A path that Paths.isPathSafe rejects throws UnsafePathException before any file is
        // looked up.
        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely "
                                            + "loaded: " + relativePath);
        }

        File directory = getDirectoryForReference(referenceId);
        File file = fileFactory.createFile(directory, relativePath);
        // The parent directories are listed only when the file is missing, and then existence is
        // checked again; a file that is still missing yields null rather than an exception.
        if (!file.exists()) {
            listParentContents(file);
        }

        return (file.exists() ? file : null);
    }

    /**
     * Recurses to the root first, so directories are listed from the top down; a failure to list
     * one is logged at debug and never propagates.
     */
    private void listParentContents(File file) {
        if (file.getParentFile() != null) {
            listParentContents(file.getParentFile());
        }
        // Listing each directory from the root down makes the file system resolve the path
        // before the existence of the file is checked again.
        try {
            file.list();
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not list parent directory contents", e);
            }
        }
    }

    @Override
    public File[] getLogFiles(String referenceId)
    throws UnsafePathException {
        // Returns null, not an empty array, when the reference directory does not exist.
        File[] files = null;
        File directory = getDirectoryForReference(referenceId);
        if (directory.exists()) {
            files = FileUtils.getFilesRecursively(directory);
        } else {
            log.debug("Could not get log files for directory reference ID: " + referenceId);
        }
        return files;
    }

    @Override
    public void uploadLogFile(String referenceId,
                              File updatedFile,
                              String relativePath)
    throws IOException {
        FileFactory fileFactory = FactoryLookup.getFileFactory();

        relativePath = Paths.forceRelativePath(relativePath);
        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely "
                                            + "stored: " + relativePath);
        }

        File directory = getDirectoryForReference(referenceId);
        // Creates only the reference directory; the target file is directory/relativePath.
        directory.mkdirs();
        File originalFile = fileFactory.createFile(directory, relativePath);

        // A stored log is replaced only by a strictly larger file; otherwise the call returns
        // quietly and updatedFile stays where it is. Example: stored 100 bytes, upload 80 bytes,
        // nothing is moved.
        if (verifyNewFileIsLarger(originalFile, updatedFile)) {
            try {
                // A failed move is logged at debug and rethrown to the caller.
                fileFactory.move(updatedFile, originalFile);
            }
            catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug(e.getMessage());
                }
                throw e;
            }
        }
    }

    @Override
    public void deleteLogFiles(String referenceId)
    throws UnsafePathException {
        File directory = getDirectoryForReference(referenceId);
        if (directory.exists()) {
            // Deletes the whole reference directory; a missing directory is only logged at debug.
            FileUtils.deleteFile(directory);
        } else {
            log.debug(String.format("Could not find logs to delete for id: %s", referenceId));
        }
    }

    @Override
    public OutputStream extendLogFile(
            String referenceId,
            String relativePath,
            long offset)
            throws IOException {
        // getClass() on a null argument throws NullPointerException, so a null ID or path fails
        // before any file work.
        referenceId.getClass();
        relativePath.getClass();
        if (offset < 0L) { throw new IllegalArgumentException("offset < 0"); }

        relativePath = Paths.forceRelativePath(relativePath);
        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely "
                                            + "stored: " + relativePath);
        }

        File directory = getDirectoryForReference(referenceId);
        File file = FactoryLookup.getFileFactory().createFile(directory, relativePath);
        // Creates the target's parent directories so that RandomAccessFile can create the file
        // itself in "rw" mode.
        file.getAbsoluteFile()
            .getParentFile()
            .mkdirs();

        // ok stays false if positioning the channel throws, and the finally block then closes the
        // file; on success the caller owns the returned stream and must close it. An offset past
        // the current end is accepted, and writing there grows the file.
        boolean ok = false;
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            final OutputStream out = Channels.newOutputStream(
                                        raf.getChannel()
                                        .position(offset));
            ok = true;
            return out;
        }
        finally {
            if (!ok) {
                raf.close();
            }
        }
    }

    @Override
    public File createTempLogFile()
    throws IOException {
        // A random UUID in the name keeps temporary log names in stepLogDir distinct.
        UUID id = UUID.randomUUID();
        String tempLogFileName = "temp-" + id.toString() + "log";
        return getFileFactory()
                .createFile(this.stepLogDir, tempLogFileName);
    }

    /** Returns the directory holding the logs of the given reference ID. */
    protected File getDirectoryForReference(String referenceId)
    throws UnsafePathException {
        File result;
        // Four fixed IDs map directly to baseDir/<id>; any other ID must parse as a UUID or
        // UnsafePathException is thrown.
        if (referenceId.equals("autoDiscovery")
                || referenceId.equals("autoConfigure")
                || referenceId.equals("connection")
                || referenceId.equals("agentinstall")) {
            result = getFileFactory()
                    .createFile(this.baseDir, referenceId);
        }
        else {
            try {
                UUID.fromString(referenceId);
            }
            catch (IllegalArgumentException e) {
                throw new UnsafePathException("Log path cannot be safely "
                        + "stored: " + referenceId);
            }
            // Spreads UUID logs over two directory levels taken from the first four characters: ID
            // 1a2b3c4d-... resolves to store/1a/2b/1a2b3c4d-....
            String firstPart = referenceId.substring(0, 2);
            String secPart = referenceId.substring(2, 4);
            File highDir = getFileFactory()
                    .createFile(this.stepLogDir, firstPart);
            File lowDir = getFileFactory()
                    .createFile(highDir, secPart);
            result = getFileFactory()
                    .createFile(lowDir, referenceId);
        }
        return result;
    }

    /**
     * A null new file is never accepted and a null old file always is; otherwise File.length()
     * decides. It returns 0 for a file that does not exist, so any non-empty upload replaces a
     * missing log.
     */
    protected boolean verifyNewFileIsLarger(File oldFile, File newFile) {
        if (newFile == null) {
            return false;
        }
        if (oldFile == null) {
            return true;
        }
        return newFile.length() > oldFile.length();
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

}
