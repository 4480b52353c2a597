package com.torrotix.commons.logfile;

import java.io.IOException;

/**
 * Read access to the lines of a text log.
 */
public interface ILogFile {

    /**
     * The number of lines; text after the last line break counts as a line.
     */
    long getLineCount() throws IOException;

    /**
     * The lines from {@code start} (inclusive) to {@code end} (exclusive), counted from 0 and
     * joined with "\n": getLines(0, getLineCount()) is the whole log. The range is cut to the
     * lines that exist.
     */
    String getLines(long start, long end) throws IOException;
}
