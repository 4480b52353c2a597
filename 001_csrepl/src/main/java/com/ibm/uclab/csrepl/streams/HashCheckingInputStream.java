package com.ibm.uclab.csrepl.streams;

import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Reads a stream written by HashInjectingInputStream: returns the content without the trailing
 * digest, and at the end compares the digest of the content with the one sent. A mismatch, or
 * a stream too short to hold a digest, throws CorruptStreamException.
 */
public class HashCheckingInputStream extends FilterInputStream {

    private final MessageDigest digest;
    /** The last bytes read, which may turn out to be the digest. */
    private final byte[] held;
    private int heldCount;
    private byte[] buf = new byte[8192];
    private boolean done;

    public HashCheckingInputStream(InputStream in, MessageDigest digest) {
        super(in);
        int n = digest.getDigestLength();
        if (n <= 0) {
            throw new IllegalArgumentException("Digest length unknown: " + digest.getAlgorithm());
        }
        this.digest = digest;
        this.held = new byte[n];
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        do {
            n = read(b, 0, 1);
        } while (n == 0);
        return n < 0 ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (done) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        while (heldCount < held.length) {
            int r = in.read(held, heldCount, held.length - heldCount);
            if (r < 0) {
                done = true;
                throw new CorruptStreamException("Stream ended before its digest");
            }
            heldCount += r;
        }
        if (buf.length < len) {
            buf = new byte[len];
        }
        int r = in.read(buf, 0, len);
        if (r < 0) {
            done = true;
            if (!MessageDigest.isEqual(digest.digest(), held)) {
                throw new CorruptStreamException("Digest mismatch (" + digest.getAlgorithm() + ")");
            }
            return -1;
        }
        // The r oldest bytes of held + buf[0..r) are content; the last held.length stay held.
        int n = held.length;
        if (r <= n) {
            System.arraycopy(held, 0, b, off, r);
            System.arraycopy(held, r, held, 0, n - r);
            System.arraycopy(buf, 0, held, n - r, r);
        }
        else {
            System.arraycopy(held, 0, b, off, n);
            System.arraycopy(buf, 0, b, off + n, r - n);
            System.arraycopy(buf, r - n, held, 0, n);
        }
        digest.update(b, off, r);
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] skipBuf = new byte[(int) Math.min(Math.max(n, 1), 8192)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(skipBuf, 0, (int) Math.min(skipBuf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return 0;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
