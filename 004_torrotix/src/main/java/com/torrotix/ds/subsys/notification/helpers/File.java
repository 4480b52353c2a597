/*
 * Wraps a filename in a java.io.File and reads that file's whole text through IO.readTextFile.
 */
package com.torrotix.ds.subsys.notification.helpers;

import com.torrotix.commons.util.IO;

import java.io.IOException;

public class File {
    public java.io.File getFile(String filename) throws IOException {
        return new java.io.File(filename);
    }

    public String getText(String filename) throws IOException {
        return IO.readTextFile(getFile(filename));
    }
}
