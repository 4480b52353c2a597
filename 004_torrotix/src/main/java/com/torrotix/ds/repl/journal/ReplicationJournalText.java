/*
 * Keeps an append-only text journal in one file. start creates parent directories, opens the file
 * for read and write, and recovers the last entry by reading one record backward from the end.
 * Each added entry's text is written at the current end of the file, flushed and, when sync is on,
 * forced to disk. Each reader opens its own read-only channel and uses this object as its lock, so
 * its line reads never overlap an append. A non-null writer marks the journal as started and is
 * never cleared after a successful start, so start can succeed only once per instance; stop closes
 * the file once.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.sequencer.SeqEntry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * Writes journal entries to a text file with Base64 encoded data.
 */
public class ReplicationJournalText extends ReplicationJournal {
    private static final Logger log = Logger.getLogger(ReplicationJournalText.class);

    private final File path;
    private final boolean sync;
    /**
     * Set in stop and never reset, so later stop calls do nothing.
     */
    private boolean stopped;
    private FileChannel ch;
    /**
     * Wraps the same channel as ch; a non-null value is what isStarted reports.
     */
    private Writer out;
    private SeqEntry lastEntry;

    /**
     * Defaults to syncing each append to disk.
     */
    public ReplicationJournalText(File path) {
        this(path, true);
    }

    public ReplicationJournalText(File path, boolean sync) {
        this(path, sync, 100);
    }

    /**
     * Stores the path as absolute so start gets a parent directory even for a bare file name.
     */
    ReplicationJournalText(File path, boolean sync, int cacheSize) {
        super(cacheSize);
        this.path = path.getAbsoluteFile();
        this.sync = sync;
    }

    @Override
    public synchronized void start() {
        if (isStarted()) {
            throw new IllegalStateException("already started");
        }

        try {
            if (log.isDebugEnabled()) {
                log.debug("opening log: " + path);
            }

            File parent = path.getParentFile();
            // The result of mkdirs is ignored; if creation fails, the error surfaces when the file
            // is opened.
            parent.mkdirs();

            ch = new RandomAccessFile(path, "rw").getChannel();
            out = new OutputStreamWriter(Channels.newOutputStream(ch), "UTF-8");
            // If recovering the last entry fails, the channel is closed and out is cleared, so
            // isStarted stays false and start can be tried again.
            boolean ok = false;
            try {
                initLastEntry();
                ok = true;
            }
            finally {
                if (!ok) {
                    out = null;
                    ch.close();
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

    @Override
    public synchronized void stop() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }

        if (!isStopped()) {
            stopped = true;

            try {
                if (log.isDebugEnabled()) {
                    log.debug("closing log: " + path);
                }

                // Flushes the writer before force so its buffered characters reach the channel;
                // force(true) also syncs file metadata, and the channel is closed in finally even
                // if flush or force throws.
                try {
                    out.flush();
                    if (sync) {
                        ch.force(true);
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
    }

    @Override
    public synchronized boolean isStarted() {
        return out != null;
    }

    @Override
    public synchronized boolean isStopped() {
        return stopped;
    }

    @Override
    protected void doAdd(SeqEntry entry) throws IOException {
        String rec = entry.toText();
        append(rec);

        lastEntry = entry;
    }

    @Override
    public synchronized SeqEntry getLastEntry() {
        return lastEntry;
    }

    @Override
    public ReplicationJournalReaderText getForwardReader() throws IOException {
        return openReader(false);
    }

    @Override
    public ReplicationJournalReaderText getBackwardReader() throws IOException {
        return openReader(true);
    }

    private synchronized void append(String rec) throws IOException {
        // Moves to the current end before each write, wherever an earlier read on the same
        // channel, such as the one in initLastEntry, may have left the position.
        ch.position(ch.size());
        out.write(rec);
        out.flush();
        if (sync) {
            // force(false) syncs file content only, once per appended record.
            ch.force(false);
        }
    }

    private ReplicationJournalReaderText openReader(boolean backward) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("opening log: " + path);
        }

        // A separate read-only channel, handed to the reader as its resource, so the reader's
        // close() closes it without touching the journal's channel.
        FileChannel ch = new RandomAccessFile(path, "r").getChannel();

        LineReader rd;
        if (backward) {
            rd = new BackwardLineReader(ch);
        }
        else {
            rd = new ForwardLineReader(ch);
        }

        return new ReplicationJournalReaderText(this, ch, rd, backward);
    }

    private void initLastEntry() throws IOException {
        // Reads backward from the end of the journal's own channel, so an empty file gives a null
        // last entry. The resource is null, so the journal's channel stays open.
        BackwardLineReader rd = new BackwardLineReader(ch);
        lastEntry = new ReplicationJournalReaderText(this, null, rd, true).read();
    }
}
