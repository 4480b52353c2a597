package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configures a FileLister. Include and exclude patterns are Ant-style paths relative to the
 * base: '*' and '?' match within one path segment, "**" matches any number of segments, and a
 * pattern ending in '/' means everything below that directory. With no include pattern every
 * path is included; an exclude pattern removes a path that an include pattern matched.
 * Defaults: no directories, no symbolic links, no permissions.
 */
public class FileListerBuilder {

    /** Whether directories are listed (their content is walked either way). */
    public enum Directories {
        EXCLUDE,
        /** Every directory that the patterns select, empty ones too. */
        INCLUDE_ALL
    }

    /** How symbolic links are listed. They are never followed. */
    public enum Symlinks {
        EXCLUDE,
        /** Listed as SYMLINK with the link's target. */
        AS_LINK
    }

    /** Which permissions are recorded with each path. */
    public enum Permissions {
        NONE,
        /** Only whether a regular file is executable. */
        FILE_EXECUTE_ONLY
    }

    private final File base;
    private final List<String> includes = new ArrayList<String>();
    private final List<String> excludes = new ArrayList<String>();
    private Directories directories = Directories.EXCLUDE;
    private Symlinks symlinks = Symlinks.EXCLUDE;
    private Permissions permissions = Permissions.NONE;

    public FileListerBuilder(File base) {
        this.base = base;
    }

    /** The live list of include patterns. */
    public List<String> includes() {
        return includes;
    }

    /** The live list of exclude patterns. */
    public List<String> excludes() {
        return excludes;
    }

    /** Adds include patterns; null adds nothing. */
    public FileListerBuilder include(String... patterns) {
        if (patterns != null) {
            includes.addAll(Arrays.asList(patterns));
        }
        return this;
    }

    /** Adds exclude patterns; null adds nothing. */
    public FileListerBuilder exclude(String... patterns) {
        if (patterns != null) {
            excludes.addAll(Arrays.asList(patterns));
        }
        return this;
    }

    public FileListerBuilder directories(Directories directories) {
        this.directories = directories;
        return this;
    }

    public FileListerBuilder symlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    public FileListerBuilder permissions(Permissions permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * The lister takes copies of the patterns, so later changes to this builder do not affect it.
     */
    public FileLister build() {
        return new FileLister(base, new ArrayList<String>(includes), new ArrayList<String>(excludes),
                directories, symlinks, permissions);
    }
}
