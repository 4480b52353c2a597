package com.torrotix.sequencer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * A sequencer kept in ZooKeeper and shared by every server that uses the same node path. Each
 * entry is a persistent child of that path named after its seq ("entry-0000000042"); a server
 * adds the next entry by creating the child after the highest one, and tries the following seq
 * when another server created that child first. Only the newest trimLimit entries are kept; a
 * server that falls further behind reads the missing ones from its peers.
 */
public class SequencerZK extends Sequencer {

    private static final Logger log = Logger.getLogger(SequencerZK.class);

    private final CuratorFramework client;
    private final String path;
    private final int trimLimit;
    private boolean started;
    private volatile boolean stopped;

    private final CuratorWatcher childWatcher = new CuratorWatcher() {
        @Override
        public void process(WatchedEvent event) throws Exception {
            if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged && !stopped) {
                watchAndNotify();
            }
        }
    };

    private final ConnectionStateListener connectionListener = new ConnectionStateListener() {
        @Override
        public void stateChanged(CuratorFramework c, ConnectionState state) {
            // A new session has lost the old watch, and entries may have been added meanwhile.
            if ((state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED)
                    && !stopped) {
                try {
                    ensurePath();
                    watchAndNotify();
                }
                catch (Exception e) {
                    log.error("cannot watch sequence at " + path, e);
                }
            }
        }
    };

    /**
     * @param client not yet started; start() starts it and stop() closes it
     * @param path the node whose children are the entries
     * @param trimLimit how many of the newest entries to keep (at least 1)
     */
    public SequencerZK(CuratorFramework client, String path, int trimLimit) {
        if (client == null || path == null) {
            throw new NullPointerException();
        }
        if (trimLimit < 1) {
            throw new IllegalArgumentException("invalid trim limit: " + trimLimit);
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.client = client;
        this.path = path;
        this.trimLimit = trimLimit;
    }

    @Override
    public synchronized void start() {
        if (started) {
            throw new IllegalStateException("already started");
        }
        started = true;
        startNotifier("SequencerZK-notify");
        client.getConnectionStateListenable().addListener(connectionListener);
        client.start();
        try {
            ensurePath();
            watchAndNotify();
        }
        catch (Exception e) {
            // The connection listener tries again once ZooKeeper can be reached.
            throw new RuntimeException("cannot open sequence at " + path, e);
        }
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            throw new IllegalStateException("not started");
        }
        if (!stopped) {
            stopped = true;
            stopNotifier();
            client.close();
        }
    }

    @Override
    public void add(byte[] data) {
        try {
            int seq = lastSeq(listSeqs()) + 1;
            while (true) {
                try {
                    client.create().withMode(CreateMode.PERSISTENT)
                        .forPath(childPath(seq), data);
                    break;
                }
                catch (KeeperException.NodeExistsException e) {
                    // Another server took this seq.
                    seq++;
                }
            }
            trim();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException("cannot add to sequence at " + path, e);
        }
    }

    /**
     * Entries already written to the sink stay written when a gap is found after them.
     */
    @Override
    public SeqEntryResult getEntriesSince(SeqId id, SeqEntrySink sink) throws IOException {
        List<Integer> seqs = listSeqs();
        int want = (id == null) ? 0 : id.getSeq() + 1;
        if (seqs.isEmpty() || lastSeq(seqs) < want) {
            return SeqEntryResult.createWithCount(0);
        }
        if (seqs.get(0) > want) {
            return SeqEntryResult.createWithSequenceGap();
        }
        int n = 0;
        for (int seq : seqs) {
            if (seq < want) {
                continue;
            }
            SeqEntry e = readEntry(seq);
            if (e == null) {
                // Trimmed away by another server while being read.
                return SeqEntryResult.createWithSequenceGap();
            }
            sink.add(e);
            n++;
        }
        return SeqEntryResult.createWithCount(n);
    }

    @Override
    public int copySection(int offset, int length, SeqEntrySink sink) throws IOException {
        length = sectionLength(length);
        List<Integer> seqs = listSeqs();
        if (length == 0 || seqs.isEmpty()) {
            return 0;
        }
        int first = firstSeqOfSection(offset, lastSeq(seqs));
        if (first == -1) {
            first = lastSeq(seqs);
            length = 1;
        }
        int n = 0;
        for (int seq : seqs) {
            if (n >= length) {
                break;
            }
            if (seq < first) {
                continue;
            }
            SeqEntry e = readEntry(seq);
            if (e != null) {
                sink.add(e);
                n++;
            }
        }
        return n;
    }

    private void ensurePath() throws Exception {
        try {
            client.create().creatingParentsIfNeeded().forPath(path);
        }
        catch (KeeperException.NodeExistsException e) {
            // already there
        }
    }

    private void watchAndNotify() throws Exception {
        client.getChildren().usingWatcher(childWatcher).forPath(path);
        fireSeqChange();
    }

    /**
     * Deletes the oldest entries beyond the trim limit. Another server may be deleting the same
     * ones.
     */
    private void trim() throws Exception {
        List<Integer> seqs = listSeqs();
        for (int i = 0; i < seqs.size() - trimLimit; i++) {
            try {
                client.delete().forPath(childPath(seqs.get(i)));
            }
            catch (KeeperException.NoNodeException e) {
                // already deleted
            }
        }
    }

    /**
     * The seqs of the entries held, in ascending order.
     */
    private List<Integer> listSeqs() throws IOException {
        List<String> names;
        try {
            names = client.getChildren().forPath(path);
        }
        catch (KeeperException.NoNodeException e) {
            names = Collections.emptyList();
        }
        catch (Exception e) {
            throw new IOException("cannot list sequence at " + path, e);
        }
        List<Integer> seqs = new ArrayList<Integer>();
        for (String name : names) {
            int seq = seqOfNodeName(name);
            if (seq >= 0) {
                seqs.add(seq);
            }
        }
        Collections.sort(seqs);
        return seqs;
    }

    private int lastSeq(List<Integer> seqs) {
        return seqs.isEmpty() ? -1 : seqs.get(seqs.size() - 1);
    }

    /**
     * Returns null when the entry is no longer held.
     */
    private SeqEntry readEntry(int seq) throws IOException {
        try {
            byte[] data = client.getData().forPath(childPath(seq));
            return new SeqEntry(new SeqId(seq, nodeNameFor(seq)), data == null ? new byte[0] : data);
        }
        catch (KeeperException.NoNodeException e) {
            return null;
        }
        catch (Exception e) {
            throw new IOException("cannot read sequence entry " + seq + " at " + path, e);
        }
    }

    private String childPath(int seq) {
        return (path.equals("/") ? "" : path) + "/" + nodeNameFor(seq);
    }
}
