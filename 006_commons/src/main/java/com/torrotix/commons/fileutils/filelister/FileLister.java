package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the paths below a base directory as its FileListerBuilder configured it. Each call of
 * list() walks the file system again. Paths come in name order, a directory before its content.
 */
public class FileLister {

    private final File base;
    private final List<String> includes;
    private final List<String> excludes;
    private final FileListerBuilder.Directories directories;
    private final FileListerBuilder.Symlinks symlinks;
    private final FileListerBuilder.Permissions permissions;

    FileLister(File base, List<String> includes, List<String> excludes,
            FileListerBuilder.Directories directories, FileListerBuilder.Symlinks symlinks,
            FileListerBuilder.Permissions permissions) {
        this.base = base;
        this.includes = includes;
        this.excludes = excludes;
        this.directories = directories;
        this.symlinks = symlinks;
        this.permissions = permissions;
    }

    public File base() {
        return base;
    }

    /**
     * @throws IOException when the base is not a directory or a symbolic link cannot be read
     */
    public List<TypedFile> list() throws IOException {
        if (!base.isDirectory()) {
            throw new IOException("Not a directory: " + base);
        }
        List<TypedFile> result = new ArrayList<TypedFile>();
        walk(base, "", result);
        return result;
    }

    private void walk(File dir, String prefix, List<TypedFile> result) throws IOException {
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("Could not list directory " + dir);
        }
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            String path = prefix + name;
            boolean wanted = isWanted(path);
            if (Files.isSymbolicLink(file.toPath())) {
                if (symlinks == FileListerBuilder.Symlinks.AS_LINK && wanted) {
                    String target = Files.readSymbolicLink(file.toPath()).toString();
                    result.add(new TypedFile(path, FileType.SYMLINK, target, null));
                }
            }
            else if (file.isDirectory()) {
                if (directories == FileListerBuilder.Directories.INCLUDE_ALL && wanted) {
                    result.add(new TypedFile(path, FileType.DIRECTORY, null, null));
                }
                // Children are matched on their own, so "a/**" finds a/b even if "a" is excluded.
                walk(file, path + "/", result);
            }
            else if (wanted) {
                result.add(new TypedFile(path, FileType.REGULAR, null, permissionsOf(file)));
            }
        }
    }

    private boolean isWanted(String path) {
        boolean included = includes.isEmpty();
        for (String pattern : includes) {
            if (PathPattern.matches(pattern, path)) {
                included = true;
                break;
            }
        }
        if (included) {
            for (String pattern : excludes) {
                if (PathPattern.matches(pattern, path)) {
                    return false;
                }
            }
        }
        return included;
    }

    /**
     * FILE_EXECUTE_ONLY records only whether a regular file is executable: mode 0755 or 0644,
     * without user or group.
     */
    private UnixPermissions permissionsOf(File file) {
        if (permissions == FileListerBuilder.Permissions.FILE_EXECUTE_ONLY) {
            return new UnixPermissions(null, null, file.canExecute() ? 0755 : 0644);
        }
        return null;
    }
}
