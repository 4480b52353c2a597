package com.torrotix.ds.repl.journal;

import java.io.IOException;

/**
 * Reads text lines on a character stream.
 */
interface LineReader {
    /**
     * Returns a line of text, or null, if no more lines are available.
     */
    String readLine() throws IOException;
}
