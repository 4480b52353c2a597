package com.torrotix.sequencer;

/**
 * The outcome of reading entries from a source: how many were written to the sink, or a sequence
 * gap when the source no longer holds the entries that were asked for.
 */
public class SeqEntryResult {

    private static final SeqEntryResult GAP = new SeqEntryResult(0, true);

    private final int count;
    private final boolean sequenceGap;

    public static SeqEntryResult createWithCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("invalid count: " + count);
        }
        return new SeqEntryResult(count, false);
    }

    public static SeqEntryResult createWithSequenceGap() {
        return GAP;
    }

    private SeqEntryResult(int count, boolean sequenceGap) {
        this.count = count;
        this.sequenceGap = sequenceGap;
    }

    public int getCount() {
        return count;
    }

    public boolean isSequenceGap() {
        return sequenceGap;
    }

    @Override
    public String toString() {
        return sequenceGap ? "sequence gap" : count + " entries";
    }
}
