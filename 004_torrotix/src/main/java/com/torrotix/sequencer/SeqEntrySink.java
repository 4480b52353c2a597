package com.torrotix.sequencer;

import java.io.IOException;

/**
 * Receives sequence entries, in sequence order.
 */
public interface SeqEntrySink {

    void add(SeqEntry entry) throws IOException;
}
