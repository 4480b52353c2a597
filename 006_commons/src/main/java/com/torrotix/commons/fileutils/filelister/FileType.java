package com.torrotix.commons.fileutils.filelister;

/**
 * The kind of a listed path.
 */
public enum FileType {
    REGULAR,
    DIRECTORY,
    SYMLINK
}
