package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UnsafePathException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * File and directory operations on the local file system.
 */
public class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Makes sure the directory exists, creating it and any missing parents.
     *
     * @throws IOException if the path names something other than a directory, or it cannot be
     *         created
     */
    public static void assertDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Not a directory and cannot be created: " + dir.getAbsolutePath());
        }
    }

    /**
     * Copies the content of one file to another, creating the target's missing parent directories
     * and replacing any existing target. The target gets the source's modification time.
     */
    public static void copyFile(File source, File target) throws IOException {
        if (!source.isFile()) {
            throw new IOException("Not a file: " + source.getAbsolutePath());
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            assertDirectory(parent);
        }
        InputStream in = new FileInputStream(source);
        try {
            IO.copy(in, target);
        }
        finally {
            in.close();
        }
        target.setLastModified(source.lastModified());
    }

    /**
     * Deletes a file, or a directory with everything below it. Symbolic links are deleted, not
     * followed.
     *
     * @return true when the file is gone afterwards (also when it never existed), false when
     *         something could not be deleted
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        boolean result = file.delete() || !file.exists();
        if (!result) {
            log.debug("Could not delete " + file.getAbsolutePath());
        }
        return result;
    }

    /**
     * The files and directories directly inside the directory, in no set order. An empty iterator
     * when the directory does not exist or cannot be listed.
     */
    public static Iterator<File> getDirectoryFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return Collections.<File>emptyList().iterator();
        }
        return Arrays.asList(files).iterator();
    }

    /**
     * The regular files anywhere below the directory, without the directories themselves.
     * Symbolic links to directories are not followed.
     */
    public static File[] getFilesRecursively(File dir) {
        List<File> result = new ArrayList<File>();
        addFilesRecursively(dir, result);
        return result.toArray(new File[result.size()]);
    }

    private static void addFilesRecursively(File dir, List<File> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (!java.nio.file.Files.isSymbolicLink(child.toPath())) {
                    addFilesRecursively(child, result);
                }
            }
            else if (child.isFile()) {
                result.add(child);
            }
        }
    }

    /**
     * Unpacks a zip archive into the directory, creating it and any directories the entries name.
     *
     * @throws UnsafePathException if an entry name would reach outside the directory; entries
     *         before it have already been written
     */
    public static void expandArchive(File archive, File targetDir) throws IOException {
        assertDirectory(targetDir);
        ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (!Paths.isPathSafe(name)) {
                    throw new UnsafePathException("Archive entry cannot be safely expanded: " + name);
                }
                File target = new File(targetDir, name);
                if (entry.isDirectory()) {
                    assertDirectory(target);
                    continue;
                }
                assertDirectory(target.getAbsoluteFile().getParentFile());
                IO.copy(in, target);
                if (entry.getTime() != -1) {
                    target.setLastModified(entry.getTime());
                }
            }
        }
        finally {
            in.close();
        }
    }
}
