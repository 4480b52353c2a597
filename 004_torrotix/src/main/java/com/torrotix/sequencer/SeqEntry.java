package com.torrotix.sequencer;

import java.util.Base64;
import java.util.Formatter;

/**
 * One entry of a sequence: its id and its data. The text form, which the replication journal
 * writes and its readers parse, is the line "seq|nodeName", the data in Base64 on lines that start
 * with "|", and the line "END".
 */
public class SeqEntry {

    /**
     * Base64 characters per data line of the text form.
     */
    private static final int B64_LINE_LENGTH = 76;

    private final SeqId id;
    private final byte[] data;

    public SeqEntry(SeqId id, byte[] data) {
        if (id == null) {
            throw new NullPointerException();
        }
        if (data == null) {
            throw new NullPointerException();
        }
        this.id = id;
        this.data = data;
    }

    /**
     * Builds an entry from its data in Base64, as the text form holds it.
     *
     * @throws IllegalArgumentException if b64Data is not Base64
     */
    public SeqEntry(SeqId id, String b64Data) {
        this(id, Base64.getDecoder().decode(b64Data));
    }

    public SeqId getId() {
        return id;
    }

    public int getSeq() {
        return id.getSeq();
    }

    public String getNodeName() {
        return id.getNodeName();
    }

    /**
     * The entry's data; the array is shared, not copied.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * The text form, each line ended by "\n". For example, seq 7 on node "n-7" with the data
     * "AB" gives "0000000007|n-7\n|QUI=\nEND\n".
     */
    public String toText() {
        String b64 = Base64.getEncoder().encodeToString(data);
        Formatter fmt = new Formatter();
        fmt.format("%010d|%s\n", getSeq(), getNodeName());
        for (int i = 0; i < b64.length(); i += B64_LINE_LENGTH) {
            fmt.format("|%s\n", b64.substring(i, Math.min(b64.length(), i + B64_LINE_LENGTH)));
        }
        fmt.format("END\n");
        return fmt.toString();
    }

    @Override
    public String toString() {
        return id + " (" + data.length + " bytes)";
    }
}
