package com.torrotix.sequencer;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * A sequence shared by all servers: each added entry gets the next seq, and every server reads
 * the same entries in the same order. The handler is told of changes on a thread of the
 * sequencer's own, never on the thread that adds an entry.
 */
public abstract class Sequencer implements SeqEntrySource {

    private static final Logger log = Logger.getLogger(Sequencer.class);

    private volatile SequenceChangeHandler handler;
    private ExecutorService notifier;
    /**
     * Set while a notification is queued and has not begun, so a burst of changes gives one call.
     */
    private final AtomicBoolean notificationPending = new AtomicBoolean();

    public void setHandler(SequenceChangeHandler handler) {
        this.handler = handler;
    }

    public abstract void start();

    public abstract void stop();

    /**
     * Appends the data as the next entry of the sequence.
     */
    public abstract void add(byte[] data);

    /**
     * Copies entries held by the sequencer to the sink, by seq: from seq offset on, at most length
     * of them (-1: all). A negative offset counts from the end (-1: the last entry only, whatever
     * the length; -2: from the second to last). Returns the number of entries copied.
     */
    public abstract int copySection(int offset, int length, SeqEntrySink sink) throws IOException;

    /**
     * The name given to the node that holds the entry with the given seq.
     */
    protected static String nodeNameFor(int seq) {
        return String.format("entry-%010d", seq);
    }

    /**
     * The seq of a node name made by nodeNameFor, or -1 for any other name.
     */
    protected static int seqOfNodeName(String nodeName) {
        if (!nodeName.startsWith("entry-")) {
            return -1;
        }
        try {
            return Integer.parseInt(nodeName.substring("entry-".length()));
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The first seq that copySection copies, given the last seq held; -1 for the last entry only.
     */
    protected static int firstSeqOfSection(int offset, int lastSeq) {
        if (offset == -1) {
            return -1;
        }
        if (offset < 0) {
            return Math.max(lastSeq + offset + 1, 0);
        }
        return offset;
    }

    /**
     * Checks copySection's length and turns -1 into "no limit".
     */
    protected static int sectionLength(int length) {
        if (length < -1) {
            throw new IllegalArgumentException("invalid length: " + length);
        }
        return length == -1 ? Integer.MAX_VALUE : length;
    }

    protected synchronized void startNotifier(String name) {
        if (notifier == null) {
            notifier = Executors.newSingleThreadExecutor(
                new NamedThreadFactory(name, NamedThreadFactory.ThreadMode.DAEMON));
        }
    }

    protected synchronized void stopNotifier() {
        if (notifier != null) {
            notifier.shutdownNow();
        }
    }

    /**
     * Tells the handler, on the notifier thread, that the sequence has changed. Does nothing
     * before startNotifier or after stopNotifier.
     */
    protected synchronized void fireSeqChange() {
        if (notifier == null || notifier.isShutdown()) {
            return;
        }
        if (notificationPending.compareAndSet(false, true)) {
            notifier.execute(new Runnable() {
                @Override
                public void run() {
                    notificationPending.set(false);
                    SequenceChangeHandler h = handler;
                    if (h != null) {
                        try {
                            h.onSeqChange();
                        }
                        catch (Throwable t) {
                            log.error("sequence change handler failed", t);
                        }
                    }
                }
            });
        }
    }
}
