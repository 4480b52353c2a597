/*
 * Sends an HTTP request body framed as an 8-byte length, that many bytes copied from the input
 * stream, then the hash of those bytes as a modified-UTF string, digesting while copying.
 */
package com.torrotix.vfs.client;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.commons.httpclient.methods.RequestEntity;

public class HashingInputStreamRequestEntity implements RequestEntity {

    protected final InputStream input;

    protected final MessageDigest digest;

    protected final long length;

    HashingInputStreamRequestEntity(InputStream input, long length, MessageDigest digest) {
        this.input = input;
        this.digest = digest;
        this.length = length;
    }

    public void writeRequest(OutputStream output) throws IOException {
        DataOutputStream dataOutput = new DataOutputStream(
                new BufferedOutputStream(output, 65536));

        // The length prefix lets the reader tell where the payload ends and the hash begins.
        dataOutput.writeLong(this.length);

        IO.copyAndDigest(this.input, dataOutput, this.length, new MessageDigest[]{this.digest});

        // Read only after the copy, once the digest has seen every payload byte.
        String hash = Hash.hashForMessageDigest(this.digest).toString();
        dataOutput.writeUTF(hash);

        // Pushes out the 64 KiB buffer; the output stream itself is left open.
        dataOutput.flush();
    }

    public long getContentLength() {
        // Reported as unknown.
        return -1;
    }

    public String getContentType() {
        return "application/octet-stream";
    }

    public boolean isRepeatable() {
        // The input stream can be read only once.
        return false;
    }

}
