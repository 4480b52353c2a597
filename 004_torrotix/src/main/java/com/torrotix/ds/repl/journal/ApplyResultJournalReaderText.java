/*
 * Turns text lines into apply results, where each non-blank line holds seq, name and code
 * separated by '|', followed by a free-text reason. Lines come from a pluggable line reader, so
 * the same parser serves forward and backward reads. Each line is read under a lock that a journal
 * can share, which keeps reads from interleaving with its writes.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.ds.repl.apply.ApplyResult;
import com.torrotix.ds.repl.apply.Status;
import com.torrotix.sequencer.SeqId;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public class ApplyResultJournalReaderText extends ApplyResultJournalReader {
    /**
     * Monitor held around every underlying line read; a private object when the caller gives none.
     */
    private final Object lock;
    /**
     * Closed by close(); null when the caller keeps ownership of the stream, as when
     * initLastResult reads through the live journal's channel.
     */
    private final Closeable resource;
    private final LineReader reader;

    public ApplyResultJournalReaderText(Reader in) {
        this(null, in, new LineReaderAdapter(in));
    }

    ApplyResultJournalReaderText(Object lock, Closeable resource, LineReader reader) {
        if (lock == null) {
            lock = new Object();
        }

        this.lock = lock;
        this.resource = resource;
        this.reader = reader;
    }

    /**
     * Reads the next record. Returns null if there are no more records to read.
     */
    public ApplyResult read() throws IOException {
        ApplyResult result = null;
        String line = readLine();

        if (line != null) {
            result = parse(line);
        }

        return result;
    }

    public void close() throws IOException {
        if (resource != null) {
            resource.close();
        }
    }

    /**
     * Splits on the first three '|' characters, so the reason may itself contain '|':
     * "5|alpha|200|OK" gives seq 5, name alpha, code 200 and reason OK. IllegalArgumentException
     * from building the ID or status is rethrown as ParseException.
     */
    ApplyResult parse(String rec) throws IOException {
        rec = rec.trim();

        int seqFldEnd = rec.indexOf('|');

        if (seqFldEnd == -1) {
            throw new ParseException("no seq field: " + rec);
        }

        int nameFldEnd = rec.indexOf('|', seqFldEnd + 1);

        if (nameFldEnd == -1) {
            throw new ParseException("no name field: " + rec);
        }

        int codeFldEnd = rec.indexOf('|', nameFldEnd + 1);

        if (codeFldEnd == -1) {
            throw new ParseException("no code field: " + rec);
        }

        String seqFld = rec.substring(0, seqFldEnd).trim();
        String nameFld = rec.substring(seqFldEnd + 1, nameFldEnd).trim();
        String codeFld = rec.substring(nameFldEnd + 1, codeFldEnd).trim();
        String reasonFld = rec.substring(codeFldEnd + 1).trim();

        int seq = parseInt("seq", seqFld);
        int code = parseInt("code", codeFld);

        try {
            SeqId id = new SeqId(seq, nameFld);
            Status status = new Status(code, reasonFld);

            return new ApplyResult(id, status);
        }
        catch (IllegalArgumentException e) {
            throw new ParseException(e.getMessage(), e);
        }
    }

    int parseInt(String type, String s) throws ParseException {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            throw new ParseException("invalid " + type + ": " + s, e);
        }
    }

    /**
     * Reads the next non-empty line. Returns null if there are no more lines to read.
     */
    String readLine() throws IOException {
        // Blank or whitespace-only lines are skipped rather than returned, which hides the empty
        // piece that a trailing line break produces.
        while (true) {
            String line;

            synchronized (lock) {
                line = reader.readLine();
            }

            if (line == null) {
                return line;
            }

            line = line.trim();

            if (line.length() != 0) {
                return line;
            }
        }
    }
}
