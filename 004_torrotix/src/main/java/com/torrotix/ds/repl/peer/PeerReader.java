/*
 * Loads the peer list from a UTF-8 text file with one "url,user,password" entry per non-blank,
 * trimmed line. A missing file gives an empty list rather than an error. The open reader is kept
 * in a field shared by open, readOne and close, and read reopens the file on every call.
 */
package com.torrotix.ds.repl.peer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PeerReader {
    private final File file;
    private BufferedReader in;

    public PeerReader(File file) {
        this.file = file;
    }

    /**
     * Returns a new list each call; the file is closed in finally even when a line has a syntax
     * error.
     */
    public List<Peer> read() throws IOException {
        List<Peer> peers = new ArrayList<>();
        open();

        try {
            Peer p;
            while ((p = readOne()) != null) {
                peers.add(p);
            }
        }
        finally {
            close();
        }

        return peers;
    }

    /**
     * A missing file leaves in as null, so readOne returns null at once and read returns an empty
     * list.
     */
    private void open() {
        BufferedReader in;

        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        }
        catch (FileNotFoundException swallow) {
            in = null;
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);  // should just work
        }

        this.in = in;
    }

    private Peer readOne() throws IOException {
        if (in == null) {
            return null;
        }

        String line = readLine();
        if (line == null) {
            return null;
        }

        String[] parts = line.split(",");
        if (parts.length != 3) {
            throw new IOException("Syntax error: " + line);
        }

        String url = parts[0];
        String user = parts[1];
        String pass = parts[2];
        return new Peer(url, user, pass);
    }

    private void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    /**
     * Skips blank and whitespace-only lines, so they never reach the field check.
     */
    private String readLine() throws IOException {
        while (true) {
            String line = in.readLine();
            if (line == null) {
                return null;
            }

            line = line.trim();
            if (line.length() > 0) {
                return line;
            }
        }
    }
}
