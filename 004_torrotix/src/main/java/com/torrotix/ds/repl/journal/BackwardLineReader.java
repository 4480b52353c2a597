/*
 * Yields a file's lines from last to first by reading reversed bytes. It collects each line's
 * bytes until a line break, then reverses them back before decoding as UTF-8. A one-character
 * pushback lets a line break be seen but left for the next call to consume.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.ds.repl.Bytes;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Reads the lines of a file one at a time, but in reversed order.
 */
class BackwardLineReader implements LineReader {
    /**
     * Lies outside both the byte range 0-255 and -1, so it marks an empty pushback slot.
     */
    private static final int NO_CHAR = 0x100;

    private final BufferedInputStream in;
    private int prevChar;
    private byte[] buffer;
    private int length;

    BackwardLineReader(FileChannel ch) {
        in = new BufferedInputStream(new BackwardInputStream(ch));
        prevChar = NO_CHAR;
    }

    /**
     * Returns null only when the file start is reached without consuming anything; a break just
     * before the file start yields an empty string.
     */
    public synchronized String readLine() throws IOException {
        boolean consumedChar = consumeEndOfLine();
        int n;

        while ((n = read()) != -1) {
            if (isEndOfLine(n)) {
                unread(n);

                break;
            }

            consumedChar = true;

            write(n);
        }

        if (!consumedChar) {
            return null;
        }

        return getString();
    }

    private boolean consumeEndOfLine() throws IOException {
        int n = read();

        if (n == '\r') {
            return true;
        }

        // Read in reverse, a CRLF pair arrives as '\n' then '\r', so both are taken as one break;
        // a lone '\r' or '\n' is a break on its own.
        if (n == '\n') {
            n = read();

            if (n != '\r') {
                unread(n);
            }

            return true;
        }

        // n must not be an EOL char.
        // n can be EOF.
        unread(n);

        return false;
    }

    private boolean isEndOfLine(int n) {
        return n == '\r' || n == '\n';
    }

    private int read() throws IOException {
        int c = prevChar;
        prevChar = NO_CHAR;

        if (c == NO_CHAR) {
            c = in.read();
        }

        return c;
    }

    private void unread(int n) {
        if (prevChar != NO_CHAR) {
            throw new IllegalStateException(String.format("n=0x%02X, prevChar=0x%02X", n, prevChar));
        }

        prevChar = n;
    }

    private void write(int n) {
        if (buffer == null) {
            buffer = new byte[1024 * 4];
        }

        if (length + 1 > buffer.length) {
            int len = Math.max(2 * buffer.length, length + 1);
            buffer = Arrays.copyOf(buffer, len);
        }

        buffer[length] = (byte) n;

        length++;
    }

    private String getString() throws UnsupportedEncodingException {
        if (buffer == null) {
            return "";
        }

        int len = length;
        length = 0;

        // Bytes were stored in reverse order, so they are flipped back before decoding; length is
        // reset for the next line.
        Bytes.reverse(buffer, 0, len);

        return new String(buffer, 0, len, "UTF-8");
    }
}
