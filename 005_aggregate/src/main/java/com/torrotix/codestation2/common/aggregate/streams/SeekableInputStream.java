package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over one data file of an aggregate that can be positioned at any byte offset,
 * so that an item's content can be read from the middle of the file.
 */
public abstract class SeekableInputStream extends InputStream {

    /**
     * Moves the read position to the given byte offset from the start of the data.
     *
     * @param pos
     *            Offset from the start of the data
     *
     * @throws IOException
     *             If the position cannot be set
     */
    public abstract void seek(long pos)
    throws IOException;
}
