package com.torrotix.ds.repl.journal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * Reads the lines of a file one at a time from beginning to end.
 */
class ForwardLineReader implements LineReader {
    private final FileChannel ch;
    private BufferedReader in;

    ForwardLineReader(FileChannel ch) {
        this.ch = ch;
    }

    public synchronized String readLine() throws IOException {
        // The reader is built on first use from the channel's current position. UTF-8 matches how
        // the journal writes.
        if (in == null) {
            in = new BufferedReader(new InputStreamReader(Channels.newInputStream(ch), "UTF-8"));
        }

        return in.readLine();
    }
}
