package com.torrotix.ds.util.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name starts with the given prefix (case-sensitive).
 */
public class FileNamePrefixFilter implements FilenameFilter {

    private final String prefix;

    public FileNamePrefixFilter(String prefix) {
        if (prefix == null) {
            throw new NullPointerException();
        }
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
