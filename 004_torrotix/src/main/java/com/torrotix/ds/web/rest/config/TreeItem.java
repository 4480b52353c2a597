package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

/**
 * One entry of a version's file tree as LazyLoadTreeFilter lists it: a file, or a folder with the
 * number and total size of the files below it. Folders sort before files, then by name.
 */
class TreeItem implements Comparable<TreeItem> {

    String name;
    String path;
    /** Null for a folder that only appears in the paths of its files. */
    FileMetadata meta;
    boolean dir;
    /** True for a folder that has files below it. */
    boolean parent;
    int totalCount;
    long totalSize;

    @Override
    public int compareTo(TreeItem o) {
        if (dir != o.dir) {
            return dir ? -1 : 1;
        }
        return name.compareTo(o.name);
    }
}
