package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;

/**
 * Opens the files of an aggregate by name, for aggregates that are not read from a local
 * directory. The names are those of the table file (Aggregate.FILE_TABLE_NAME) and of the data
 * files recorded in the table.
 */
public interface StreamFactory {

    /**
     * Opens a stream positioned at the start of the named file.
     *
     * @param name
     *            Name of the table file or of a data file
     *
     * @return the open stream; the caller closes it
     *
     * @throws IOException
     *             If the file cannot be opened
     */
    SeekableInputStream openInput(String name)
    throws IOException;
}
