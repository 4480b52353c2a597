package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;

/**
 * A path found by a FileLister: relative to the lister's base, with '/' separators and no
 * leading slash (e.g. "lib/a.jar").
 */
public class TypedFile {

    private final String path;
    private final FileType type;
    private final String linkPath;
    private final UnixPermissions permissions;

    TypedFile(String path, FileType type, String linkPath, UnixPermissions permissions) {
        this.path = path;
        this.type = type;
        this.linkPath = linkPath;
        this.permissions = permissions;
    }

    public String path() {
        return path;
    }

    public FileType type() {
        return type;
    }

    /**
     * The target of a symbolic link as stored in the link; null for other types.
     */
    public String linkPath() {
        return linkPath;
    }

    /**
     * The file at this path under the given base.
     */
    public File translate(File base) {
        return new File(base, path.replace('/', File.separatorChar));
    }

    /**
     * The permissions recorded by the lister in the given form, or null when none were recorded
     * or the form is not supported (UnixPermissions is the one form).
     */
    public <T> T permissionView(Class<T> viewType) {
        if (permissions != null && viewType.isInstance(permissions)) {
            return viewType.cast(permissions);
        }
        return null;
    }
}
