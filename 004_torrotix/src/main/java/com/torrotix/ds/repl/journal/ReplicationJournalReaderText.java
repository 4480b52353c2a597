/*
 * Reads journal records from a line source. Each record is a header line "seq|name", one or more
 * data lines that start with "|", and a closing "END" line. A forward reader collects lines in
 * file order until END. A backward reader gets the lines in reverse order: it expects END first,
 * collects "|" lines until the first line without that prefix, which it takes as the header, and
 * then reverses the list. Both directions then share one parser that rebuilds the SeqId and joins
 * the base64 text. Blank lines are skipped and each line is trimmed.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqId;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReplicationJournalReaderText implements ReplicationJournalReader {
    /**
     * Caps the lines gathered after the first one. In forward mode, 10,000 data lines with no END
     * leave a "|" line last, so parse fails with "no end marker". In backward mode the reversed
     * first line then starts with "|", so the seq text is empty and parseInt fails.
     */
    private static final int B64_LINE_LIMIT = 10_000;
    private static final String END = "END";

    /**
     * Monitor held around each single reader call; when the caller passes null, a private object
     * is used instead.
     */
    private final Object lock;
    /**
     * Closed by close(); when null, close() does nothing, so the underlying source stays open for
     * its owner to close.
     */
    private final Closeable resource;
    private final LineReader reader;
    private final boolean backward;

    /**
     * Forward reader over a plain Reader with no lock; because the resource is null, the caller
     * must close the Reader itself.
     */
    public ReplicationJournalReaderText(Reader in) {
        this(null, in, new LineReaderAdapter(in), false);
    }

    ReplicationJournalReaderText(Object lock, Closeable resource, LineReader reader, boolean backward) {
        if (lock == null) {
            lock = new Object();
        }

        this.lock = lock;
        this.resource = resource;
        this.reader = reader;
        this.backward = backward;
    }

    public SeqEntry read() throws IOException {
        if (backward) {
            return readBackward();
        }
        else {
            return readForward();
        }
    }

    public void close() throws IOException {
        if (resource != null) {
            resource.close();
        }
    }

    /**
     * Returns null only if the input ends before a header line; once a header has been read,
     * reaching the end of input throws.
     */
    private SeqEntry readForward() throws IOException {
        List<String> lines = new ArrayList<>();

        String line = readLine();
        if (line == null) {
            return null;
        }
        lines.add(line);

        for (int i = 0; i < B64_LINE_LIMIT; i++) {
            line = readLine();
            lines.add(line);
            if (line == null) {
                throw new ParseException("no end marker found");
            }
            if (line.equals(END)) {
                break;
            }
            // Any line after the header that is neither END nor "|"-prefixed ends the record with
            // an error.
            if (!line.startsWith("|")) {
                throw new ParseException("no end marker found: " + line + "\n" + lines.get(lines.size() - 1));
            }
        }

        return parse(lines);
    }

    /**
     * The first non-blank line seen must be END; end of input here returns null.
     */
    private SeqEntry readBackward() throws IOException {
        List<String> lines = new ArrayList<>();

        String line = readLine();
        if (line == null) {
            return null;
        }
        if (!line.equals(END)) {
            throw new ParseException("no end marker found: " + line);
        }
        lines.add(line);

        for (int i = 0; i < B64_LINE_LIMIT; i++) {
            line = readLine();
            lines.add(line);
            if (line == null) {
                throw new ParseException("no seq record found");
            }
            // The first line without the "|" prefix is kept in the list and treated as the header.
            if (!line.startsWith("|")) {
                break;
            }
        }

        // Puts the lines back in file order (header, data, END), which parse relies on.
        Collections.reverse(lines);

        return parse(lines);
    }

    /**
     * Holds the lock only for one underlying read, so trimming and skipping blank lines happen
     * outside it.
     */
    private String readLine() throws IOException {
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

    /**
     * Example: ["7|users", "|QUJD", "|REVG", "END"] gives SeqId(7, "users") and data "QUJDREVG".
     * The name is everything after the first "|", so it may itself contain "|".
     */
    private SeqEntry parse(List<String> lines) throws IOException {
        if (lines.size() < 2) {
            throw new ParseException("log entry incomplete");
        }

        String seqLine = lines.get(0);
        int seqFldEnd = seqLine.indexOf('|');
        if (seqFldEnd == -1) {
            throw new ParseException("no seq field: " + seqLine);
        }

        int seq = parseInt("seq", seqLine.substring(0, seqFldEnd));
        String name = seqLine.substring(seqFldEnd + 1);
        SeqId id = new SeqId(seq, name);
        List<String> b64Lines = lines.subList(1, lines.size() - 1);

        // estimate the required string builder size
        int len = 0;
        for (String s : b64Lines) {
            len += s.length() - 1;  // minus 1 to drop the line prefix
        }
        // A negative capacity would make the StringBuilder constructor throw, so the sum is
        // checked first.
        if (len < 0) {
            throw new ParseException("invalid base64 field: missing line prefix");
        }
        StringBuilder b64Data = new StringBuilder(len);
        for (String s : b64Lines) {
            if (!s.startsWith("|")) {
                throw new ParseException("invalid base64 field: " + s);
            }
            b64Data.append(s, 1, s.length());  // start from 1 to drop line prefix
        }

        String endLine = lines.get(lines.size() - 1);
        if (!endLine.equals(END)) {
            throw new ParseException("no end marker: " + endLine);
        }

        return new SeqEntry(id, b64Data.toString());
    }

    /**
     * Wraps NumberFormatException in ParseException, naming the field and keeping the cause.
     */
    private int parseInt(String type, String s) throws ParseException {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            throw new ParseException("invalid " + type + ": " + s, e);
        }
    }
}
