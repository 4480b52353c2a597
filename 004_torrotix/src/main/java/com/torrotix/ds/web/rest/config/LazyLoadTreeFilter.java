package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Lists the direct children of one directory from a flat list of file metadata, with per-directory
 * entry counts and sizes. Directory keys end with "/" so prefix tests match whole names only:
 * "a/b/" matches "a/b/c" but not "a/bc".
 */
class LazyLoadTreeFilter {
    private static final int DIR = 0, FILE = 1;

    private List<FileMetadata> meta;
    private String path;
    private List<TreeItem> items;
    // assume we want only directories for zOS components
    private boolean isZosComponent = false;

    LazyLoadTreeFilter(List<FileMetadata> meta, String path) {
        // A non-empty path gets a trailing slash to match splitPath's directory part. For example,
        // "a/b" becomes "a/b/", and "a/b/c.txt" splits into "a/b/" and "c.txt".
        if (path.length() != 0) {
            path = path + "/";
        }
        this.meta = meta;
        this.path = path;
    }

    LazyLoadTreeFilter(List<FileMetadata> meta, String path, boolean isZosComponent) {
        this(meta, path);
        this.isZosComponent = isZosComponent;
    }

    /**
     * Built once; later calls return the same list.
     */
    List<TreeItem> getItems() {
        if (items != null) {
            return items;
        }

        items = new ArrayList<TreeItem>();
        TreeMap<String, TreeItem> dirItems = new TreeMap<String, TreeItem>();
        Set<String> dirs = new HashSet<String>();

        for (FileMetadata m : meta) {
            String[] parts = splitPath(m);
            boolean shouldIncludeMeta = parts[DIR].equals(path);

            // if this is a zOS component, then only include the child directories
            if (isZosComponent
                && m.getType() == FileMetadata.Type.DIRECTORY
                && StringUtils.equalsIgnoreCase(m.getZosContainerType(), "directory")) {

                // Such zOS directories are listed at any depth when the path is the root, and
                // never below it.
                if (StringUtils.isEmpty(path)) {

                    shouldIncludeMeta = true;
                }
                else {
                    shouldIncludeMeta = false;
                }
            }

            if (shouldIncludeMeta) {
                TreeItem i = new TreeItem();
                i.name = parts[FILE];
                i.path = m.getPath();
                i.meta = m;
                if (m.getType() == FileMetadata.Type.DIRECTORY) {
                    i.dir = true;
                    dirItems.put(i.path + "/", i);
                }
                items.add(i);
            }

            // For path "a/", "a/b/c.txt" yields "a/b/", while the direct child "a/c.txt" yields
            // null.
            String dir = getIntermediateDir(m);
            if (dir != null) {
                dirs.add(dir);
            }
        }
        // remove directories already accounted for
        dirs.removeAll(dirItems.keySet());
        // add synthesized directories for directories not explicitly spec'd in metadata
        for (String d : dirs) {
            TreeItem i = new TreeItem();
            i.name = d.substring(path.length(), d.length() - 1);
            i.path = path + i.name;
            i.dir = true;
            dirItems.put(i.path + "/", i);
            // For zOS components, synthesized directories are kept for totals but not listed.
            if (!isZosComponent) {
                items.add(i);
            }
        }

        // accumulate dir totals

        /* iterating a sorted directory tree descending by paths, find any entry
         * that is a prefix of the given file (say a/b/c.file is child of/in
         * a/b/): guaranteed to find the first entry that is prefix before the
         * returned entry is not a prefix */
        Set<Map.Entry<String, TreeItem>> descSortedPathSet
                = dirItems.descendingMap().entrySet();

        for (FileMetadata m : meta) {
            // for each entry in the directory map descending by path name
            for (Map.Entry<String, TreeItem> e : descSortedPathSet) {
                // Descending order puts a deeper key before its ancestors, so each entry is
                // counted once, in the first matching directory.
                if (m.getPath().startsWith(e.getKey())) {
                    // is a file in this directory
                    TreeItem i = e.getValue();
                    i.parent = true;
                    ++i.totalCount;
                    i.totalSize += m.getLength();
                    break;
                }
            }
        }

        Collections.sort(items);

        return items;
    }

    private String[] splitPath(FileMetadata m) {
        String metaPath = m.getPath();
        int slashIndex = metaPath.lastIndexOf('/');
        if (slashIndex == -1) {
            return new String[] { "", metaPath };
        }
        else {
            return new String[] { metaPath.substring(0, slashIndex + 1),
                                  metaPath.substring(slashIndex + 1) };
        }
    }

    private String getIntermediateDir(FileMetadata m) {
        String metaPath = m.getPath();
        if (!metaPath.startsWith(path)) {
            return null;
        }
        int slashIndex = metaPath.indexOf('/', path.length());
        if (slashIndex == -1) {
            return null;
        }
        int end = slashIndex + 1;
        return metaPath.substring(0, end);
    }
}
