/*
 * Writes each apply result to a Writer as its toText() form, adding no separator between records;
 * close() closes the wrapped writer.
 */
package com.torrotix.ds.web.rest.repl;

import com.torrotix.ds.repl.apply.ApplyResult;
import com.torrotix.ds.repl.apply.ApplyResultSink;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

public class ApplyResultSinkText implements ApplyResultSink, Closeable {
    private final Writer writer;

    ApplyResultSinkText(Writer writer) {
        this.writer = writer;
    }

    public void add(ApplyResult result) throws IOException {
        String rec = result.toText();
        writer.write(rec);
    }

    public void close() throws IOException {
        writer.close();
    }
}
