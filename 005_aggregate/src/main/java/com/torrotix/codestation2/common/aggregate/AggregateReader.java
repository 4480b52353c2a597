package com.torrotix.codestation2.common.aggregate;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads item content from an aggregate, through the item table it was opened on. Streams it
 * returns stay usable after the reader is closed.
 */
public interface AggregateReader extends Closeable {

    /**
     * @return the table this reader reads from; if the reader was opened with a filter, only the
     *         items the filter accepts
     */
    ItemTable getTable();

    /**
     * Opens the content of the item at a path.
     *
     * @param path
     *            Item path; it is sanitized first
     *
     * @return a stream over the content, or null if the table has no item at that path
     *
     * @throws IOException
     *             If the data cannot be opened, or the item is recorded without its content
     */
    AggregateInputStream read(String path)
    throws IOException;

    /**
     * Opens the content of an item of this reader's table.
     *
     * @throws IOException
     *             If the data cannot be opened, or the item is recorded without its content
     */
    AggregateInputStream read(AggregateItem item)
    throws IOException;
}
