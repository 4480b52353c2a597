/*
 * Streams one file as an HTTP request body in a compact binary frame: the path as modified UTF-8
 * with a two-byte length prefix, the file length as an eight-byte big-endian long, the raw file
 * bytes, and finally the string form of the SHA-256 Hash of those bytes, again as modified UTF-8.
 * Each writeRequest call starts a fresh digest and copies from the File again, which is why the
 * entity reports itself repeatable and its length as unknown.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Helper for writing file request entities using a specific and
 * concise format.
 *
 */
class FileEntity implements RequestEntity {
    //*********************************************************************************************
    //  INSTANCE DATA
    //*********************************************************************************************

    private String path;
    private File file;

    //*********************************************************************************************
    //  CONSTRUCTORS
    //*********************************************************************************************

    /**
     * Constructor.
     * @param path The path written ahead of the file contents.
     * @param file The file whose contents are written.
     */
    FileEntity(String path, File file) {
        // Both arguments go through Check.nonNull before they are stored.
        Check.nonNull(path, "path");
        Check.nonNull(file, "file");

        this.path = path;
        this.file = file;
    }

    //*********************************************************************************************
    //  API METHODS
    //*********************************************************************************************

    /**
     * @see org.apache.commons.httpclient.methods.RequestEntity#getContentLength()
     */
    public long getContentLength() {
        // -1 tells HttpClient the length is unknown; the frame length depends on the encoded path
        // and hash strings, not only on the file size.
        return -1;
    }

    /**
     * @see org.apache.commons.httpclient.methods.RequestEntity#getContentType()
     */
    public String getContentType() {
        return "application/octet-stream";
    }

    /**
     * @see org.apache.commons.httpclient.methods.RequestEntity#isRepeatable()
     */
    public boolean isRepeatable() {
        return true;
    }

    /**
     * @see org.apache.commons.httpclient.methods.RequestEntity#writeRequest(java.io.OutputStream)
     */
    public void writeRequest(OutputStream out) throws IOException {
        MessageDigest digest;

        try {
            // The checked exception is wrapped in an IOException, with the original as its cause,
            // to fit the RequestEntity signature.
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (GeneralSecurityException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }

        // The 64 KiB buffer collects the small header writes and the copied bytes into larger
        // writes to the connection.
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out, 65536));
        dataOut.writeUTF(path);
        dataOut.writeLong(file.length());
        // Copies the file and updates the digest in a single pass, so the trailing hash covers
        // exactly the bytes that were sent.
        IO.copyAndDigest(file, dataOut, digest);
        Hash hash = Hash.hashForMessageDigest(digest);
        dataOut.writeUTF(hash.toString());
        // Flushes but does not close, leaving the connection stream open for HttpClient.
        dataOut.flush();
    }
}
