/*
 * Overrides PeerClient so that entry fetches report a count of zero, and start and stop do
 * nothing.
 */
package com.torrotix.ds.repl.peer.mock;

import com.torrotix.ds.repl.peer.PeerClient;
import com.torrotix.sequencer.SeqEntryResult;
import com.torrotix.sequencer.SeqEntrySink;
import com.torrotix.sequencer.SeqId;

import java.io.IOException;

public class PeerClientMock extends PeerClient {

    /**
     * Ignores seq and sink, so nothing is written to the sink and null arguments raise no error
     * here.
     */
    public SeqEntryResult getEntriesSince(SeqId seq, SeqEntrySink sink) throws IOException {
        return SeqEntryResult.createWithCount(0);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

}
