/*
 * Base for a journal of apply results that also accepts results as a sink. Subclasses supply
 * storage, lifecycle and readers, while the shared code derives the last ID and copies a slice of
 * entries by scanning a forward reader.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.ds.repl.apply.ApplyResult;
import com.torrotix.ds.repl.apply.ApplyResultSink;
import com.torrotix.sequencer.SeqId;

import java.io.IOException;

public abstract class ApplyResultJournal implements ApplyResultSink {
    public abstract boolean isStarted();
    public abstract boolean isStopped();
    public abstract void start();
    public abstract void stop();
    public abstract ApplyResult getLastResult();
    public abstract ApplyResultJournalReader getForwardReader() throws IOException;
    public abstract ApplyResultJournalReader getBackwardReader() throws IOException;

    /**
     * Returns the ID of the last entry in this journal, or null if this journal is empty.
     */
    public SeqId getLastResultId() {
        ApplyResult r = getLastResult();

        if (r == null) {
            return null;
        }

        return r.getId();
    }

    /**
     * Copies up to length results, starting at the first entry whose sequence is at least offset,
     * and returns how many were copied; -1 means no limit and 0 copies nothing. An offset of -1
     * copies only the last result. Other negative offsets count back from the last entry's
     * sequence: with last seq 9 and offset -3, the start becomes 9-3+1=7, giving 7, 8 and 9.
     * Offsets reaching below zero clamp to 0.
     */
    public int copySection(int offset, int length, ApplyResultSink sink) throws IOException {
        if (length < -1) {
            throw new IllegalArgumentException();
        }

        if (length == 0) {
            return 0;
        }

        if (length == -1) {
            length = Integer.MAX_VALUE;
        }

        ApplyResult last = getLastResult();

        if (last == null) {
            return 0;
        }

        if (offset == -1) {
            sink.add(last);

            return 1;
        }

        if (offset < 0) {
            offset = Math.max(last.getSeq() + offset + 1, 0);
        }

        ApplyResultJournalReader rd = getForwardReader();

        try {
            ApplyResult r;

            while ((r = rd.read()) != null && r.getSeq() < offset) {
                // Keep skipping.
            }

            if (r == null) {
                return 0;
            }

            sink.add(r);

            int count = 1;
            length--;

            while (length > 0 && (r = rd.read()) != null) {
                sink.add(r);

                count++;
                length--;
            }

            return count;
        }
        finally {
            // The reader is closed even when the sink throws partway through the copy.
            rd.close();
        }
    }
}
