package com.torrotix.sequencer;

/**
 * Identifies one entry of a sequence: its position (seq, counted from 0) and the name of the node
 * that holds it in the sequencer. Two ids are equal when both parts are equal.
 */
public class SeqId {

    private final int seq;
    private final String nodeName;

    /**
     * @throws IllegalArgumentException if seq is negative
     * @throws NullPointerException if nodeName is null
     */
    public SeqId(int seq, String nodeName) {
        if (seq < 0) {
            throw new IllegalArgumentException("invalid seq: " + seq);
        }
        if (nodeName == null) {
            throw new NullPointerException();
        }
        this.seq = seq;
        this.nodeName = nodeName;
    }

    public int getSeq() {
        return seq;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * True when this id directly follows the given one in the sequence (seq one higher).
     */
    public boolean isSuccessorTo(SeqId id) {
        return seq == id.seq + 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SeqId) {
            SeqId rhs = (SeqId) obj;
            return seq == rhs.seq && nodeName.equals(rhs.nodeName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 31;
        hash = 13 * hash + seq;
        hash = 13 * hash + nodeName.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return seq + "[" + nodeName + "]";
    }
}
