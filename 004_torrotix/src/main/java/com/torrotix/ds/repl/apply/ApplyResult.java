/*
 * Pairs a sequence id with an apply status, rejecting null for either, and derives equality,
 * hashing and text from both values. toString gives a readable form; toText gives one
 * pipe-separated record line.
 */
package com.torrotix.ds.repl.apply;

import com.torrotix.sequencer.SeqId;

import java.util.Formatter;

public class ApplyResult {
    public static final int STATUS_UNKNOWN = 999;

    private final SeqId id;
    private final Status status;

    public ApplyResult(SeqId id, Status status) {
        if (id == null) {
            throw new NullPointerException();
        }
        if (status == null) {
            throw new NullPointerException();
        }
        this.id = id;
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ApplyResult) {
            ApplyResult rhs = (ApplyResult) obj;
            return id.equals(rhs.id)
                && status.equals(rhs.status);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 31;
        hash = 13 * hash + id.hashCode();
        hash = 13 * hash + status.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // With seq 42, node "n1", code 200 and reason "ok", this yields "42[n1] 200 ok".
        return getSeq() + "[" + getNodeName() + "] "
            + getCode() + " " + getReason();
    }

    public SeqId getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public int getSeq() {
        return getId().getSeq();
    }

    public String getNodeName() {
        return getId().getNodeName();
    }

    public int getCode() {
        return getStatus().getCode();
    }

    public String getReason() {
        return getStatus().getReason();
    }

    public String toText() {
        Formatter fmt = new Formatter();
        // Zero-pads to ten digits, so seq 42 prints as 0000000042; the same example record is
        // "0000000042|n1|200|ok" plus the platform line separator.
        fmt.format("%010d|", getSeq());
        fmt.format("%s|", getNodeName());
        // Status keeps codes within 100..999, so this always prints exactly three digits.
        fmt.format("%03d|", getCode());
        fmt.format("%s%n", getReason());
        return fmt.toString();
    }
}
