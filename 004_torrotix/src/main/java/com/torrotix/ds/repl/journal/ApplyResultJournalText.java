/*
 * Appends apply results as text records to one file and reads them back through separate readers.
 * start opens the file for reading and writing and recovers the last result by reading the final
 * line backward. add appends under the journal's monitor and, when sync is on, forces the data to
 * disk before returning. stop flushes, optionally forces, and closes. Readers open their own
 * read-only channel but lock on this journal, so their line reads never overlap an append. A
 * stopped journal cannot be started again, since started is judged by the writer being set.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.ds.repl.apply.ApplyResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * Stores apply results in a text-based format.
 */
public class ApplyResultJournalText extends ApplyResultJournal {
    private static final Logger log = Logger.getLogger(ApplyResultJournalText.class);

    private final File path;
    private final boolean sync;

    /**
     * Set once by stop; isStarted stays true afterwards because out is left in place.
     */
    private boolean stopped;
    private Writer out;
    private FileChannel ch;
    private ApplyResult lastResult;

    public ApplyResultJournalText(File path) {
        this(path, /*sync*/true);
    }

    public ApplyResultJournalText(File path, boolean sync) {
        this.path = path.getAbsoluteFile();
        this.sync = sync;
    }

    public synchronized void start() {
        if (isStarted()) {
            throw new IllegalStateException("already started");
        }

        try {
            if (log.isDebugEnabled()) {
                log.debug("opening log: " + path);
            }

            File parent = path.getParentFile();
            parent.mkdirs();

            ch = new RandomAccessFile(path, "rw").getChannel();
            out = new OutputStreamWriter(Channels.newOutputStream(ch), "UTF-8");

            // If recovering the last result fails, the channel is closed and out is cleared, so
            // the journal reads as not started and start can be retried.
            boolean ok = false;
            try {
                initLastResult();
                ok = true;
            }
            finally {
                if (!ok) {
                    out = null;
                    try {
                        ch.close();
                    }
                    catch (IOException ignored) {
                    }
                    ch = null;
                }
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void stop() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }

        if (isStopped()) {
            // Already stopped.
            return;
        }

        stopped = true;

        try {
            if (log.isDebugEnabled()) {
                log.debug("closing log: " + path);
            }

            try {
                // The writer is flushed first so its buffered characters reach the channel before
                // force writes them and the file metadata to disk.
                out.flush();

                if (sync) {
                    ch.force(/*metadata*/true);
                }

                out.close();
            }
            finally {
                ch.close();
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean isStarted() {
        return out != null;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized ApplyResult getLastResult() {
        return lastResult;
    }

    /**
     * Adds the given apply result to this journal.
     * When sync is enabled, returns when the result is ensured to be durable on disk.
     */
    public void add(ApplyResult result) throws IOException {
        // The record text is built before taking the monitor; lastResult changes only when append
        // completes without throwing.
        String rec = result.toText();

        synchronized (this) {
            append(rec);
            lastResult = result;
        }
    }

    /**
     * {@inheritDoc}
     */
    public ApplyResultJournalReaderText getForwardReader() throws IOException {
        return openReader(/*backward*/false);
    }

    /**
     * {@inheritDoc}
     */
    public ApplyResultJournalReaderText getBackwardReader() throws IOException {
        return openReader(/*backward*/true);
    }

    void append(String rec) throws IOException {
        // Moves to the end before each write because the backward scan in initLastResult moves
        // this same channel's position.
        ch.position(ch.size());
        out.write(rec);
        out.flush();

        if (sync) {
            // Each append forces content but not metadata; stop forces metadata when it closes.
            ch.force(/*metadata*/false);
        }
    }

    void initLastResult() throws IOException {
        BackwardLineReader rd = new BackwardLineReader(ch);
        // Passes this journal as the lock and no resource, so the reader never closes the
        // journal's own channel; an empty file yields null.
        lastResult = new ApplyResultJournalReaderText(this, null, rd).read();
    }

    ApplyResultJournalReaderText openReader(boolean backward) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("opening log: " + path);
        }

        // Each reader gets its own read-only channel, handed over as the resource the reader
        // closes.
        FileChannel ch = new RandomAccessFile(path, "r").getChannel();

        LineReader rd;

        if (backward) {
            rd = new BackwardLineReader(ch);
        }
        else {
            rd = new ForwardLineReader(ch);
        }

        return new ApplyResultJournalReaderText(this, ch, rd);
    }
}
