/*
 * Writes replication sequence entries as a readable debug listing with CRLF line ends. Each add
 * prints the sequence number and node name, then tries to parse the entry data as a replication
 * request. On success it lists the method, path, parameters, headers and body; otherwise it prints
 * a hex-and-ASCII dump. Names, values, body and dump text pass through the replace helpers, which
 * turn non-printable characters into '.'.
 */
package com.torrotix.ds.web.rest.repl;

import com.torrotix.ds.repl.Header;
import com.torrotix.ds.repl.Param;
import com.torrotix.ds.repl.ReplRequest;
import com.torrotix.sequencer.SeqEntry;

import java.io.IOException;
import java.io.Writer;
import java.util.Formatter;
import java.util.List;

/**
 * Handles decoding entries from the replication sequence.
 */
class SeqEntrySinkDebug implements CloseableSeqEntrySink {
    private final Writer writer;

    /**
     * Creates a new sequence entry sink.
     * @param writer the writer to receive the text for a sequence
     */
    SeqEntrySinkDebug(Writer writer) {
        this.writer = writer;
    }

    public void add(SeqEntry entry) throws IOException {
        // Formatter appends straight to the writer with no buffer of its own, so its output and
        // the direct sanitize writes stay in order.
        Formatter fmt = new Formatter(writer);
        fmt.format("Sequence entry %d:\r\n", entry.getSeq());
        fmt.format("Node: ");
        sanitize(writer, entry.getNodeName(), false);
        fmt.format("\r\n");

        decode(fmt, entry.getData());
    }

    public void close() throws IOException {
        writer.close();
    }

    private void decode(Formatter fmt, byte[] data) throws IOException {
        ReplRequest req = null;
        try {
            // A parse exception, or a null result, falls through to the binary dump.
            req = ReplRequest.fromBytes(data);
        }
        catch (Exception swallow) {
            // Data that isn't a replication request is dumped as binary.
        }

        if (req != null) {
            fmt.format("Replication Request: ");
            asciify(fmt, req);
        }
        else {
            fmt.format("Binary Data:\r\n");
            asciify(fmt, data);
        }
    }

    private void asciify(Formatter fmt, ReplRequest req)
            throws IOException {
        fmt.format("%s %s\r\n", req.getMethod(), req.getPath());

        List<Param> params = req.getParams();
        // %,d groups digits by the default locale; for example, 1234 prints as 1,234 in an English
        // locale.
        fmt.format("Parameters: %,d\r\n", params.size());
        for (Param p : params) {
            fmt.out().append("|");
            sanitize(fmt.out(), p.getName(), false);
            fmt.out().append("=");
            sanitize(fmt.out(), p.getValue(), false);
            fmt.out().append("\r\n");
        }

        List<Header> headers = req.getHeaders();
        fmt.format("Headers: %,d\r\n", headers.size());
        for (Header h : headers) {
            fmt.out().append("|");
            sanitize(fmt.out(), h.getName(), false);
            fmt.out().append(": ");
            sanitize(fmt.out(), h.getValue(), false);
            fmt.out().append("\r\n");
        }

        byte[] body = req.getBody();
        if (body == null || body.length == 0) {
            fmt.format("Body: (0 bytes)\r\n");
        }
        else {
            fmt.format("Body: (%,d bytes)\r\n", body.length);
            sanitizeBody(fmt.out(), body);
        }
        fmt.format("\r\n");
    }

    private void asciify(Formatter fmt, byte[] data)
            throws IOException {
        if (data == null || data.length == 0) {
            fmt.format("0 bytes\r\n");
            return;
        }

        fmt.format("%,d bytes\r\n", data.length);

        // Each row covers 16 bytes, and len is the row's end index, so 20 bytes give rows 0..15
        // and 16..19.
        for (int i = 0; i < data.length; i += 16) {
            int len = Math.min(data.length, i + 16);
            fmt.format("%08x  ", i);

            int end = Math.min(len, i + 8);
            Formatter line = new Formatter();
            for (int j = i; j < end; ++j) {
                // %02x on a byte prints its unsigned value, so -1 shows as ff.
                line.format("%02x ", data[j]);
            }
            line.format(" ");
            for (int j = i + 8; j < len; ++j) {
                line.format("%02x ", data[j]);
            }
            
            // Padding to 49 columns (16 three-character hex fields plus the middle space) keeps
            // the ASCII column aligned on a short last row: four bytes give 13 characters and get
            // 36 spaces.
            fmt.format("%-49s", line);

            fmt.format(" |");
            for (int j = i; j < len; ++j) {
                char c = (char)(data[j] & 0xff);
                fmt.out().append(replace(c, false));
            }
            fmt.format("|\r\n");
        }
    }

    private void sanitizeBody(Appendable app, byte[] body)
            throws IOException {
        if (body == null) {
            app.append("<null>\r\n");
            return;
        }
        boolean lastIsEol = false;
        for (byte b : body) {
            char c = (char)(b & 0xff);
            c = replace(c, true);
            app.append(c);
            lastIsEol = (c == '\r' || c == '\n');
        }
        // A CRLF is added only when the body does not already end in CR or LF, so the next line
        // starts fresh; an empty array also gets one.
        if (!lastIsEol) {
            app.append("\r\n");
        }
    }

    private void sanitize(Appendable app, String s, boolean keepNewLine)
            throws IOException {
        if (s == null) {
            app.append("<null>");
            return;
        }
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Fast path: a string of plain printable ASCII is appended whole, while the first
            // character outside it sends the entire string to per-character replacement.
            if (c < ' ' || c > '~' ||
                    (!keepNewLine && (c == '\r' || c == '\n'))) {
                replace(app, s, keepNewLine);
                return;
            }
        }
        app.append(s);
    }

    private void replace(Appendable app, String s, boolean keepNewLine)
            throws IOException {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            c = replace(c, keepNewLine);
            app.append(c);
        }
    }

    /**
     * Printable ASCII 0x20 to 0x7E passes, as do CR and LF when keepNewLine is set; everything
     * else, including tab and non-ASCII letters, becomes '.'.
     */
    private char replace(char c, boolean keepNewLine) {
        if (keepNewLine && (c == '\r' || c == '\n')) {
            return c;
        }
        if (c >= ' ' && c <= '~') {
            return c;
        }
        return '.';
    }
}
