/*
 * Hands the wrapped stream's bytes through unchanged while feeding them to the digest, then, once
 * the stream ends, serves the digest bytes as a trailer before reporting end of stream. Reading,
 * skipping and available all go through the same state: trailer is null until the content has
 * ended, and trailerPos counts the trailer bytes already handed out.
 */
package com.ibm.uclab.csrepl.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Passes a stream through and appends the digest of its content at the end, for a receiver
 * that reads it with HashCheckingInputStream.
 */
public class HashInjectingInputStream extends FilterInputStream {

    private final MessageDigest digest;
    private byte[] trailer;
    private int trailerPos;

    public HashInjectingInputStream(InputStream in, MessageDigest digest) {
        super(in);
        this.digest = digest;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // While trailer is null the content has not yet ended, so every byte read is both returned
        // and digested.
        if (trailer == null) {
            int n = in.read(b, off, len);
            if (n >= 0) {
                digest.update(b, off, n);
                return n;
            }
            // Computed once, at the first end of the wrapped stream; the -1 is not passed on, and
            // this same call starts serving the trailer.
            trailer = digest.digest();
        }
        if (trailerPos >= trailer.length) {
            return -1;
        }
        // With a 32-byte digest and len 20, calls return 20 bytes, then 12, then -1.
        int n = Math.min(len, trailer.length - trailerPos);
        System.arraycopy(trailer, trailerPos, b, off, n);
        trailerPos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // skipped content must still be digested
        byte[] buf = new byte[(int) Math.min(n, 8192)];
        long done = 0;
        while (done < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - done));
            if (r < 0) {
                break;
            }
            done += r;
        }
        return done;
    }

    @Override
    public int available() throws IOException {
        // Once the trailer exists, the bytes left in it are known exactly; before that, only the
        // wrapped stream can tell.
        return trailer == null ? in.available() : trailer.length - trailerPos;
    }

    @Override
    public boolean markSupported() {
        // Mark and reset are not offered, so bytes that were already digested are never read
        // again.
        return false;
    }
}
