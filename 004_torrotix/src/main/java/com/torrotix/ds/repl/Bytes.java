package com.torrotix.ds.repl;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Byte array helpers for replication requests and the journals.
 */
public class Bytes {

    private Bytes() {
    }

    /**
     * Reverses len bytes of b in place, starting at off.
     */
    public static void reverse(byte[] b, int off, int len) {
        for (int i = off, j = off + len - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }

    /**
     * The data compressed in gzip format.
     */
    public static byte[] zip(byte[] data) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(bout);
            out.write(data);
            out.close();
            return bout.toByteArray();
        }
        catch (IOException e) {
            // not thrown by in-memory streams
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses zip.
     *
     * @throws IOException if the data is not in gzip format or is cut short
     */
    public static byte[] unzip(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return IO.read(in);
        }
        finally {
            in.close();
        }
    }
}
