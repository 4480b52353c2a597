package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

/**
 * Opens readers on an aggregate's item table.
 */
public interface AggregateReaderFactory {

    AggregateReader openReader(ItemTable table)
    throws IOException;
}
