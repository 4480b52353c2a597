package com.torrotix.sequencer.sim;

import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqEntryResult;
import com.torrotix.sequencer.SeqEntrySink;
import com.torrotix.sequencer.SeqId;
import com.torrotix.sequencer.Sequencer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequencer held in this process's memory, for a single server: entries are numbered in the
 * order add is called and kept until the process ends. Nothing is shared with other servers.
 */
public class SequencerSim extends Sequencer {

    private final List<SeqEntry> entries = new ArrayList<SeqEntry>();
    private boolean started;
    private boolean stopped;

    public static SequencerSim create() {
        return new SequencerSim();
    }

    private SequencerSim() {
    }

    /**
     * Starts telling the handler of changes, beginning with one call for the entries added so far.
     */
    @Override
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("already started");
        }
        started = true;
        startNotifier("SequencerSim-notify");
        fireSeqChange();
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            throw new IllegalStateException("not started");
        }
        stopped = true;
        stopNotifier();
    }

    @Override
    public synchronized void add(byte[] data) {
        if (stopped) {
            throw new IllegalStateException("stopped");
        }
        int seq = entries.size();
        entries.add(new SeqEntry(new SeqId(seq, nodeNameFor(seq)), data));
        fireSeqChange();
    }

    /**
     * Every entry is kept, so there is never a sequence gap. The entries are handed to the sink
     * outside this object's lock.
     */
    @Override
    public SeqEntryResult getEntriesSince(SeqId id, SeqEntrySink sink) throws IOException {
        int first = (id == null) ? 0 : id.getSeq() + 1;
        List<SeqEntry> since;
        synchronized (this) {
            since = (first < entries.size())
                ? new ArrayList<SeqEntry>(entries.subList(first, entries.size()))
                : new ArrayList<SeqEntry>();
        }
        for (SeqEntry e : since) {
            sink.add(e);
        }
        return SeqEntryResult.createWithCount(since.size());
    }

    @Override
    public int copySection(int offset, int length, SeqEntrySink sink) throws IOException {
        length = sectionLength(length);
        List<SeqEntry> section;
        synchronized (this) {
            if (length == 0 || entries.isEmpty()) {
                return 0;
            }
            int first = firstSeqOfSection(offset, entries.size() - 1);
            if (first == -1) {
                first = entries.size() - 1;
                length = 1;
            }
            if (first >= entries.size()) {
                return 0;
            }
            int end = (int) Math.min((long) first + length, entries.size());
            section = new ArrayList<SeqEntry>(entries.subList(first, end));
        }
        for (SeqEntry e : section) {
            sink.add(e);
        }
        return section.size();
    }
}
