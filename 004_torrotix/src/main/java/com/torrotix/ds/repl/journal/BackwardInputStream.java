/*
 * Exposes a file channel as a stream whose bytes run from the end of the file toward its start.
 * Each read fills the block just before the bytes already returned, then reverses it in place, so
 * consecutive reads together give the file fully reversed.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.ds.repl.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads an input stream one block at a time, but in reversed order.
 */
class BackwardInputStream extends InputStream {
    private final FileChannel ch;
    /**
     * Channel size captured on the first read; bytes appended later are not seen.
     */
    private long size;
    /**
     * Bytes already returned, counted from the end of the file.
     */
    private long rpos;
    private ByteBuffer bb;
    private byte[] one;
    private byte[] prevB;

    BackwardInputStream(FileChannel ch) {
        this.ch = ch;

        size = -1;
        rpos = 0;
    }

    public synchronized int read() throws IOException {
        if (one == null) {
            one = new byte[1];
        }

        int n = read(one, 0, one.length);

        if (n < 0) {
            return n;
        }

        return one[0] & 0xFF;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        check(b, off, len);

        if (len == 0) {
            return 0;
        }

        ByteBuffer bb = this.bb;

        // The wrapping buffer is kept while the caller passes the same array, as a buffered stream
        // does, and is rebuilt otherwise.
        if (b != prevB || bb == null) {
            this.bb = bb = ByteBuffer.wrap(b);

            prevB = b;
        }

        if (size < 0) {
            size = ch.size();
        }

        long pos = size - rpos;

        if (pos <= 0) {
            return -1;
        }

        if (len > pos) {
            len = (int) pos;
        }

        // For a 3-byte file "abc" and len 2, bytes 1 to 2, "bc", are read and returned as "cb";
        // the next read then gets "a".
        pos -= len;

        ch.position(pos);

        int cnt = 0;

        bb.position(off);
        bb.limit(off + len);

        while (bb.hasRemaining()) {
            int n = ch.read(bb);

            if (n < 0) {
                throw new IOException("file was truncated");
            }

            cnt += n;
        }

        rpos += cnt;

        Bytes.reverse(b, off, cnt);

        return cnt;
    }

    private void check(byte[] b, int off, int len) {
        b.getClass(); // nullcheck

        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
    }
}
