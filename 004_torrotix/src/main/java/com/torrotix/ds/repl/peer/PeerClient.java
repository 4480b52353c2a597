package com.torrotix.ds.repl.peer;

import com.torrotix.sequencer.SeqEntrySource;

/**
 * Sequenced-entry source that adds start and stop lifecycle hooks for subclasses.
 */
public abstract class PeerClient implements SeqEntrySource {
    public abstract void start();

    public abstract void stop();
}
