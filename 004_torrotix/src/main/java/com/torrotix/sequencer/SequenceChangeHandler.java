package com.torrotix.sequencer;

/**
 * Told by a sequencer that its sequence has changed (or may have: after a start or reconnect).
 * The handler reads the new entries itself.
 */
public interface SequenceChangeHandler {

    void onSeqChange();
}
