package com.torrotix.ds.repl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.ds.repl.apply.ApplyResult;
import com.torrotix.ds.repl.apply.Status;
import com.torrotix.ds.repl.journal.ApplyResultJournalText;
import com.torrotix.ds.repl.journal.ReplicationJournalReader;
import com.torrotix.ds.repl.journal.ReplicationJournalText;
import com.torrotix.ds.repl.peer.mock.PeerClientMock;
import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqEntrySink;
import com.torrotix.sequencer.sim.SequencerSim;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A single server replicates through the simulated sequencer: requests are applied in the order
 * the sequencer gives them, and the journals keep that order.
 */
public class ReplicatorSequencerSimTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An executor of the requests that has nothing to start or stop. */
    private abstract static class RequestExecutor extends ReplRequestExecutor {
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }

    /** A started replicator over the simulated sequencer that lets every path through. */
    private Replicator startReplicator(ReplRequestExecutor executor, ReplicationJournalText replJournal)
        throws Exception {
        Whitelist all = new Whitelist(Collections.singletonList(Pattern.compile(".*")),
            Collections.<Pattern>emptyList());
        Replicator replicator = Replicator.create(replJournal,
            new ApplyResultJournalText(tmp.newFile("applied.journal")), SequencerSim.create(),
            executor, new PeerClientMock(), all, "secret");
        replicator.start();
        return replicator;
    }

    /** The status of a PUT to path that another thread replicates, waited for at most seconds. */
    private static int replicateOnAnotherThread(final Replicator replicator, final String path, int seconds)
        throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            return pool.submit(new Callable<ReplResponse>() {
                @Override
                public ReplResponse call() throws Exception {
                    return replicator.replicate(new ReplRequest(UUID.randomUUID(), "PUT", path));
                }
            }).get(seconds, TimeUnit.SECONDS).getStatusCode();
        }
        finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void concurrentRequestsAreAppliedOnceEachInSequenceOrder() throws Exception {
        final List<String> executed = Collections.synchronizedList(new ArrayList<String>());
        ReplRequestExecutor executor = new RequestExecutor() {
            @Override
            public ReplResponse execute(ReplRequest req) {
                executed.add(req.getPath());
                return new ReplResponse(new Status(200, "OK"));
            }
        };
        ReplicationJournalText replJournal = new ReplicationJournalText(tmp.newFile("repl.journal"));
        final Replicator replicator = startReplicator(executor, replJournal);

        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<ReplResponse>> responses = new ArrayList<Future<ReplResponse>>();
        for (int i = 0; i < 8; i++) {
            final String path = "/rest/item/" + i;
            responses.add(pool.submit(new Callable<ReplResponse>() {
                @Override
                public ReplResponse call() throws Exception {
                    return replicator.replicate(new ReplRequest(UUID.randomUUID(), "PUT", path));
                }
            }));
        }
        for (Future<ReplResponse> f : responses) {
            assertEquals(200, f.get(30, TimeUnit.SECONDS).getStatusCode());
        }
        pool.shutdown();

        List<String> journaled = new ArrayList<String>();
        ReplicationJournalReader rd = replJournal.getForwardReader();
        SeqEntry e;
        while ((e = rd.read()) != null) {
            assertEquals(journaled.size(), e.getSeq());
            journaled.add(ReplRequest.fromBytes(e.getData()).getPath());
        }
        rd.close();
        assertEquals(8, journaled.size());
        assertEquals(journaled, executed);

        List<ApplyResult> applied = replicator.getStatus(8).getLatestApplyResults();
        assertEquals(8, applied.size());
        for (int i = 0; i < 8; i++) {
            assertEquals(i, applied.get(i).getSeq());
            assertEquals(200, applied.get(i).getCode());
        }
        replicator.stop();
    }

    @Test
    public void aRequestTheSequencerNeverTakesDoesNotBlockTheNext() throws Exception {
        ReplRequestExecutor executor = new RequestExecutor() {
            @Override
            public ReplResponse execute(ReplRequest req) {
                return new ReplResponse(new Status(200, "OK"));
            }
        };
        final Replicator replicator = startReplicator(executor,
            new ReplicationJournalText(tmp.newFile("repl.journal")));
        try {
            replicator.replicate(new ReplRequest(UUID.randomUUID(), "PUT", "/rest/item/bad") {
                @Override
                public byte[] toBytes() {
                    throw new IllegalStateException("cannot be written");
                }
            });
            fail("the failed add should reach the caller");
        }
        catch (IllegalStateException expected) {
        }

        assertEquals(200, replicateOnAnotherThread(replicator, "/rest/item/good", 30));
        replicator.stop();
    }

    @Test
    public void aCallerInterruptedWhileWaitingDoesNotBlockTheNext() throws Exception {
        final CountDownLatch applying = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        ReplRequestExecutor executor = new RequestExecutor() {
            @Override
            public ReplResponse execute(ReplRequest req) throws IOException {
                if (req.getPath().endsWith("slow")) {
                    applying.countDown();
                    try {
                        release.await();
                    }
                    catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return new ReplResponse(new Status(200, "OK"));
            }
        };
        final Replicator replicator = startReplicator(executor,
            new ReplicationJournalText(tmp.newFile("repl.journal")));

        final CountDownLatch interrupted = new CountDownLatch(1);
        Thread slow = new Thread() {
            @Override
            public void run() {
                try {
                    replicator.replicate(new ReplRequest(UUID.randomUUID(), "PUT", "/rest/item/slow"));
                }
                catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        };
        slow.start();
        assertTrue(applying.await(30, TimeUnit.SECONDS));
        slow.interrupt();
        assertTrue(interrupted.await(30, TimeUnit.SECONDS));
        release.countDown();

        assertEquals(200, replicateOnAnotherThread(replicator, "/rest/item/next", 10));
        replicator.stop();
    }

    @Test
    public void journalReadsBackTheSequencerEntriesAfterReopening() throws Exception {
        byte[] large = new byte[1000];
        new Random(1).nextBytes(large);
        SequencerSim sequencer = SequencerSim.create();
        sequencer.add(new byte[0]);
        sequencer.add(large);
        sequencer.add("last".getBytes("UTF-8"));
        List<SeqEntry> sequenced = collect(sequencer);

        File file = tmp.newFile("repl.journal");
        ReplicationJournalText journal = new ReplicationJournalText(file);
        journal.start();
        assertEquals(3, sequencer.getEntriesSince(null, journal).getCount());
        journal.stop();

        ReplicationJournalText reopened = new ReplicationJournalText(file);
        reopened.start();
        assertEquals(sequenced.get(2).getId(), reopened.getLastEntryId());
        ReplicationJournalReader rd = reopened.getForwardReader();
        for (SeqEntry expected : sequenced) {
            SeqEntry read = rd.read();
            assertEquals(expected.getId(), read.getId());
            assertArrayEquals(expected.getData(), read.getData());
        }
        rd.close();
        ReplicationJournalReader back = reopened.getBackwardReader();
        assertEquals(2, back.read().getSeq());
        assertArrayEquals(large, back.read().getData());
        back.close();
        reopened.stop();
    }

    private static List<SeqEntry> collect(SequencerSim sequencer) throws Exception {
        final List<SeqEntry> entries = new ArrayList<SeqEntry>();
        sequencer.copySection(0, -1, new SeqEntrySink() {
            @Override
            public void add(SeqEntry entry) {
                entries.add(entry);
            }
        });
        return entries;
    }
}
