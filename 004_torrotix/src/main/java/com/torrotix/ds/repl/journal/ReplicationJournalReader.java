package com.torrotix.ds.repl.journal;

import com.torrotix.sequencer.SeqEntry;

import java.io.Closeable;
import java.io.IOException;

/**
 * Callers close each reader when done, as the journal does in finally.
 */
public interface ReplicationJournalReader extends Closeable {
    /**
     * Reads the next entry. Returns null if there are no more entries to read.
     */
    SeqEntry read() throws IOException;
}
