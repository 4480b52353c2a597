package com.torrotix.ds.web.rest.repl;

import com.torrotix.sequencer.SeqEntry;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes entries from the replication sequence as text.
 */
class SeqEntrySinkText implements CloseableSeqEntrySink {
    private final Writer writer;

    /**
     * Creates a new sequence entry sink.
     * @param writer the writer to receive the text for a sequence
     */
    SeqEntrySinkText(Writer writer) {
        this.writer = writer;
    }

    /**
     * Writes toText unchanged with no separator, so entry boundaries are whatever toText emits.
     */
    public void add(SeqEntry entry) throws IOException {
        String rec = entry.toText();
        writer.write(rec);
    }

    /**
     * Closes the wrapped writer, and with it the response stream.
     */
    public void close() throws IOException {
        writer.close();
    }
}
