package com.torrotix.ds.repl.journal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the lines of a character stream as a LineReader. Closing is left to the owner of the
 * stream.
 */
class LineReaderAdapter implements LineReader {

    private final BufferedReader in;

    LineReaderAdapter(Reader in) {
        this.in = (in instanceof BufferedReader) ? (BufferedReader) in : new BufferedReader(in);
    }

    public String readLine() throws IOException {
        return in.readLine();
    }
}
