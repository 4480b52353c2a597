package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts regular files whose name ends with "." and the given extension, ignoring case: with
 * "zip", "a.zip" and "B.ZIP" pass, while "zip", "a.zip.bak" and directories do not.
 */
public class FileExtensionFilter implements FileFilter {

    private final String suffix;

    public FileExtensionFilter(String extension) {
        this.suffix = "." + extension.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(suffix);
    }
}
