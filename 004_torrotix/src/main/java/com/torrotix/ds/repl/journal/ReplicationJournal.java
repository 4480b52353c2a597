package com.torrotix.ds.repl.journal;

import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqEntryResult;
import com.torrotix.sequencer.SeqEntrySink;
import com.torrotix.sequencer.SeqEntrySource;
import com.torrotix.sequencer.SeqId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ReplicationJournal implements SeqEntrySink, SeqEntrySource {
    /**
     * Holds up to cacheCapacity of the newest entries, so getEntriesSince can often skip reading
     * the journal. A capacity of 0 disables the cache and leaves it null.
     */
    private int cacheCapacity;
    private LinkedList<SeqEntry> cache;

    protected ReplicationJournal(int cacheCapacity) {
        // Zero is allowed and means no cache.
        if (cacheCapacity < 0) {
            throw new IllegalArgumentException("invalid cache size: " + cacheCapacity);
        }

        this.cacheCapacity = cacheCapacity;

        if (cacheCapacity > 0) {
            cache = new LinkedList<SeqEntry>();
        }
    }

    public abstract boolean isStarted();
    public abstract boolean isStopped();
    public abstract void start();
    public abstract void stop();
    public abstract SeqEntry getLastEntry();
    public abstract ReplicationJournalReader getForwardReader() throws IOException;
    public abstract ReplicationJournalReader getBackwardReader() throws IOException;

    /**
     * Adds the given replication journal entry.
     */
    protected abstract void doAdd(SeqEntry entry) throws IOException;

    /**
     * Returns the ID of the last entry in this journal, or null if this journal is empty.
     */
    public SeqId getLastEntryId() {
        SeqEntry e = getLastEntry();

        if (e == null) {
            return null;
        }

        return e.getId();
    }

    /**
     * Entries must form a chain: the first has seq 0 and each later one must be the successor of
     * the last. DoAdd runs before cache, so a failed write leaves the cache unchanged.
     */
    public synchronized void add(SeqEntry entry) throws IOException {
        SeqId lastId = getLastEntryId();

        if (lastId != null) {
            if (!entry.getId().isSuccessorTo(lastId)) {
                throw new RuntimeException("new entry not successor to last entry: "
                    + "newId=" + entry.getId() + ", "
                    + "lastId=" + lastId);
            }
        }
        else {
            if (entry.getSeq() != 0) {
                throw new RuntimeException("new entry not beginning of sequence: " + entry.getId());
            }
        }

        doAdd(entry);
        cache(entry);
    }

    /**
     * Reads replication journal entries following the given ID's sequence.
     * If the ID is null, replays from the sequence 0.
     * Writes the read replication journal entries to the sink.
     */
    public SeqEntryResult getEntriesSince(SeqId id, SeqEntrySink sink)
            throws IOException {
        // Try getting entries directly from the cache.
        SeqEntryResult r = tryGetFromCache(id, sink);

        if (r != null) {
            return r;
        }

        ReplicationJournalReader rd = getForwardReader();

        try {
            int n = 0;
            SeqEntry e;

            while ((e = rd.read()) != null) {
                // Filters by seq: a null id sends everything from seq 0, otherwise only seqs after
                // id's. The whole journal is scanned either way.
                if (id == null || e.getSeq() > id.getSeq()) {
                    sink.add(e);

                    n++;
                }
            }

            return SeqEntryResult.createWithCount(n);
        }
        finally {
            rd.close();
        }
    }

    /**
     * Returns a subset of this journal starting from the given zero-based offset,
     * and with at most the given length of entries. If length is -1, returns all entries starting
     * from the offset.
     *
     * If offset is between zero and the index of last entry, returns at most
     * length-many entries, starting from the given offset, and proceeding from the oldest to
     * the newest entry. If length is -1, returns as many entries as possible.
     *
     * If offset is negative, then it is interpreted as an index from the end of this journal.
     * If offset is -1, returns the last entry. If offset is -2, returns the second to the last entry,
     * and so on. If offset exceeds the negated index of the last entry, it is interpreted as zero.
     *
     * If offset is -1, the length is ignored, and returns the last entry (if possible).
     *
     * @return The number of entries returned.
     */
    public int copySection(int offset, int length, SeqEntrySink sink)
            throws IOException {
        if (length < -1) {
            throw new IllegalArgumentException();
        }

        if (length == 0) {
            return 0;
        }

        if (length == -1) {
            length = Integer.MAX_VALUE;
        }

        SeqEntry last = getLastEntry();

        if (last == null) {
            return 0;
        }

        if (offset == -1) {
            sink.add(last);

            return 1;
        }

        if (offset < 0) {
            // Example: with last seq 9, offset -2 gives 8, the second to last entry. Any offset of
            // -11 or lower clamps to 0.
            offset = Math.max(last.getSeq() + offset + 1, 0);
        }

        ReplicationJournalReader rd = getForwardReader();

        try {
            SeqEntry e;

            // Entries are located by seq value, so an offset past the last seq copies nothing.
            while ((e = rd.read()) != null && e.getSeq() < offset) {
                // Keep skipping entries.
            }

            if (e == null) {
                return 0;
            }

            sink.add(e);

            int count = 1;
            length--;

            while (length > 0 && (e = rd.read()) != null) {
                sink.add(e);

                count++;
                length--;
            }

            return count;
        }
        finally {
            rd.close();
        }
    }

    /**
     * Callers hold this object's lock, as add does. Once the size passes cacheCapacity, the oldest
     * entries are evicted first.
     */
    protected void cache(SeqEntry e) {
        if (cache != null) {
            cache.add(e);

            trimCache();
        }
    }

    /**
     * Returns -1 when caching is disabled, which is distinct from an empty cache (0).
     */
    synchronized int getCacheSize() {
        if (cache == null) {
            return -1;
        }

        return cache.size();
    }

    private void trimCache() {
        while (cache.size() > cacheCapacity) {
            cache.remove();
        }
    }

    private SeqEntryResult tryGetFromCache(SeqId id, SeqEntrySink sink) throws IOException {
        // The checks below need only the last entry and touch neither the cache nor the file.
        SeqEntry lastEntry = getLastEntry();

        if (lastEntry == null) {
            return SeqEntryResult.createWithCount(0);
        }

        if (id != null && id.equals(lastEntry.getId())) {
            // No new entries after the given ID's entry.
            return SeqEntryResult.createWithCount(0);
        }

        if (id == null && lastEntry.getSeq() == 0) {
            // The journal holds only the first entry.
            sink.add(lastEntry);

            return SeqEntryResult.createWithCount(1);
        }

        // Exactly one entry follows id, and it is the last one.
        if (id != null && lastEntry.getSeq() == id.getSeq() + 1) {
            sink.add(lastEntry);

            return SeqEntryResult.createWithCount(1);
        }

        // From here on the answer needs more than the last entry, which requires the cache.
        if (cache == null) {
            return null;
        }

        List<SeqEntry> fromCache = null;

        synchronized (this) {
            // If the cache holds the entries following the given ID's entry,
            // then get those entries from the cache instead of the journal.
            SeqEntry first = cache.peek();

            if (first == null) {
                // Nothing available in the cache.
                return null;
            }

            int firstSeq = first.getSeq();

            // A null id asks for everything from seq 0, which the cache can serve only while it
            // still holds seq 0.
            if (id == null && firstSeq == 0) {
                fromCache = new ArrayList<SeqEntry>(cache);
            }
            else if (id != null && id.getSeq() + 1 >= firstSeq) {
                // The cache covers the request when its oldest seq is at or before id's successor.
                // Example: cache holds seqs 5..9 and id has seq 6, so the start is 7 and n = 2
                // entries are skipped. If no seq matches, n reaches the size and nothing is sent.
                int seq = id.getSeq() + 1;
                int n = 0;

                for (SeqEntry e : cache) {
                    if (e.getSeq() == seq) {
                        break;
                    }

                    n++;
                }

                // The list is copied under the lock so the sink runs after the lock is released,
                // while add keeps trimming the cache.
                fromCache = new ArrayList<SeqEntry>(cache.subList(n, cache.size()));
            }
        }

        if (fromCache != null) {
            for (SeqEntry e : fromCache) {
                sink.add(e);
            }

            return SeqEntryResult.createWithCount(fromCache.size());
        }

        // The cache starts after the requested point, so the caller falls back to reading the
        // journal file.
        return null;
    }
}
