package com.torrotix.sequencer;

import java.io.IOException;

/**
 * Supplies the entries of a sequence.
 */
public interface SeqEntrySource {

    /**
     * Writes the entries that follow the given id, in order, to the sink. A null id asks for the
     * whole sequence from seq 0. When the entries that directly follow the id are no longer held,
     * nothing is written and the result reports a sequence gap.
     */
    SeqEntryResult getEntriesSince(SeqId id, SeqEntrySink sink) throws IOException;
}
