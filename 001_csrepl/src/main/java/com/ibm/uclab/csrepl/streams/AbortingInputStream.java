package com.ibm.uclab.csrepl.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The content of a response. Closing it before the end aborts the request, so the connection is
 * dropped instead of the rest of the body being read; closing it at the end releases the
 * connection as usual.
 */
public class AbortingInputStream extends FilterInputStream {

    private final HttpUriRequest request;
    private boolean eof;

    public AbortingInputStream(HttpUriRequest request, InputStream in) {
        super(in);
        this.request = request;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b < 0) {
            eof = true;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n < 0) {
            eof = true;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (!eof) {
            request.abort();
        }
        super.close();
    }
}
