/*
 * Replicates requests (method, path, headers, body) through a shared sequencer so every server
 * applies them in the same order. replicate() writes a request into the sequencer and blocks until
 * the local apply of that entry completes. sync() first copies new sequencer entries into the
 * replication journal, falling back to peers on a gap. It then replays each journal entry after
 * the last applied result through the request executor, records its status in the apply-result
 * journal and wakes the matching local waiter. A single replication slot guarded by replLock links
 * replicate() to finishReplication(), while sync, retry and apply run under the object's monitor.
 */
package com.torrotix.ds.repl;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.repl.apply.ApplyResult;
import com.torrotix.ds.repl.apply.ApplyResultSink;
import com.torrotix.ds.repl.journal.ApplyResultJournal;
import com.torrotix.ds.repl.journal.ApplyResultJournalReader;
import com.torrotix.ds.repl.journal.ReplicationJournal;
import com.torrotix.ds.repl.peer.PeerClient;
import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqEntryResult;
import com.torrotix.sequencer.SeqEntrySink;
import com.torrotix.sequencer.SeqId;
import com.torrotix.sequencer.SequenceChangeHandler;
import com.torrotix.sequencer.Sequencer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class Replicator implements SequenceChangeHandler {

    private static final Logger log = Logger.getLogger(Replicator.class);

    /**
     * Header names stamped onto each request in applyRequestLocally, replacing any copies the
     * request already carries.
     */
    public static final String X_REPL_ID_SEED = "X-Repl-ID-Seed";
    public static final String X_REPL_SECRET = "X-Repl-Secret";
    public static final String X_REPL_REPLICATED = "X-Repl-Replicated";
    public static final String X_REPL_USER = "X-Repl-User";

    /**
     * One-way flags: start may succeed once and stop acts once, so isRunning is true only between
     * the two.
     */
    private final AtomicBoolean started;
    private final AtomicBoolean stopped;

    private final ReplicationJournal replJournal;
    private final ApplyResultJournal applyJournal;
    private final Sequencer sequencer;
    private final ReplRequestExecutor reqExecutor;
    private final PeerClient peerClient;
    private final Whitelist whitelist;
    private final String secret;

    /**
     * Created in start(); while it is null, scheduleRetry fails with "Retry unavailable".
     */
    private ScheduledExecutorService retryTimer;
    /**
     * The single pending retry, guarded by the object monitor; a scheduled task does work only
     * while it is still this value.
     */
    private Retry retry;

    private final ReentrantLock replLock;
    private final Condition replResultIsNull;
    private final Condition replResultIsDone;
    /**
     * The one in-flight local replication: set in doReplicate and cleared in
     * waitForThisReplicationToFinish, or in doReplicate if the add fails; replResultIsNull is
     * signalled when the slot frees, replResultIsDone when finishReplication completes it.
     */
    private ReplResult replResult;

    public static Replicator create(
            ReplicationJournal replJournal,
            ApplyResultJournal applyJournal,
            Sequencer sequencer,
            ReplRequestExecutor reqExecutor,
            PeerClient peerClient,
            Whitelist whitelist,
            String secret) {
        Replicator r = new Replicator(replJournal, applyJournal, sequencer,
            reqExecutor, peerClient, whitelist, secret);
        // Registering as the handler makes each sequence change call onSeqChange, which runs sync.
        sequencer.setHandler(r);
        return r;
    }

    /**
     * Special exception designed to be thrown to request that a
     * replication be retried.
     *
     * @see Throwable
     */
    private static class RetryException extends IOException {

        private static final long serialVersionUID = 1l;

        static final RetryException instance = new RetryException();

        RetryException() {
        }

        @Override
        public Throwable fillInStackTrace() {
            return this; // faster if we don't fill in the stack trace.
        }

    }

    /**
     * Retry delay bounds in milliseconds: delay = clamp(2 * seed, 250, 32000), so a seed of 0
     * gives 250, then 500, 1000 and onward, capping at 32000 after seven doublings.
     */
    private static final int RETRY_MAX = 32000;
    private static final int RETRY_MIN = 250;

    Replicator(
            ReplicationJournal replJournal,
            ApplyResultJournal applyJournal,
            Sequencer sequencer,
            ReplRequestExecutor reqExecutor,
            PeerClient peerClient,
            Whitelist whitelist,
            String secret) {
        // Surrounding whitespace is stripped before the secret is sent in X_REPL_SECRET; a null
        // secret stays null.
        if (secret != null) {
            secret = secret.trim();
        }
        this.started = new AtomicBoolean();
        this.stopped = new AtomicBoolean();
        this.replJournal = replJournal;
        this.applyJournal = applyJournal;
        this.sequencer = sequencer;
        this.reqExecutor = reqExecutor;
        this.whitelist = whitelist;
        this.peerClient = peerClient;
        this.secret = secret;
        this.replLock = new ReentrantLock();
        this.replResultIsNull = replLock.newCondition();
        this.replResultIsDone = replLock.newCondition();
    }

    public boolean isPathReplicatable(String path) {
        return whitelist.isAccepted(path);
    }

    /**
     * setStarted throws on a second call before any component is touched; the sequencer is started
     * on the retry thread so start() does not wait for it, and a failure there is only logged.
     */
    public void start() {
        setStarted();
        peerClient.start();
        reqExecutor.start();
        applyJournal.start();
        replJournal.start();
        retryTimer = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory(
                "Replicator-retry",
                NamedThreadFactory.ThreadMode.DAEMON));
        retryTimer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sequencer.start();
                }
                catch (Throwable t) {
                    log.error("log start failed", t);
                }
            }
        });
    }

    /**
     * Calling stop before start throws; later calls are no-ops. The timer is shut down first so no
     * retry starts while components are stopping.
     */
    public void stop() {
        if (!started.get()) {
            throw new IllegalStateException();
        }
        if (stopped.compareAndSet(false, true)) {
            retryTimer.shutdownNow();
            reqExecutor.stop();
            peerClient.stop();
            sequencer.stop();
            replJournal.stop();
            applyJournal.stop();
        }
    }

    public boolean isStarted() {
        return started.get();
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public boolean isRunning() {
        return isStarted() && !isStopped();
    }

    /**
     * Reads up to count newest apply results backwards, then reverses them into oldest-first
     * order; with results r1..r5 and count 3 it reads r5, r4, r3 and returns r3, r4, r5, and count
     * 0 gives an empty list.
     */
    public ReplicationStatus getStatus(int count) throws IOException {
        if (count < 0) {
            throw new IllegalArgumentException();
        }
        if (!isRunning()) {
            throw new IllegalStateException("not running");
        }
        SeqId id = replJournal.getLastEntryId();
        List<ApplyResult> results = new ArrayList<ApplyResult>();
        ApplyResultJournalReader rd = applyJournal.getBackwardReader();
        ApplyResult r;
        for (int n = 0; n < count && (r = rd.read()) != null; n++) {
            results.add(r);
        }
        Collections.reverse(results);
        return ReplicationStatus.active(count, id, results);
    }

    /**
     * Waits for any other replication to leave the slot, adds this request to the sequencer, then
     * waits until the apply path completes it; the lock is released in all cases.
     */
    public ReplResponse replicate(ReplRequest request) throws InterruptedException {
        if (!isRunning()) {
            throw new IllegalStateException("not running");
        }
        ReplResult result = new ReplResult(request);
        replLock.lock();
        try {
            // Add request to replication journal.
            // Wait for the entry to be processed.
            waitForConcurrentReplicationsToFinish();
            doReplicate(request, result);
            waitForThisReplicationToFinish();
        }
        finally {
            replLock.unlock();
        }

        // result is this call's own object, so reading it after unlock is unaffected by the slot
        // having been cleared.
        Throwable error = result.getError();
        if (error != null) {
            // An error set on the result is thrown unchanged, including checked exceptions that
            // the method signature does not declare.
            rethrow(error);
        }

        // note: replResult may have been nulled at this point
        return result.getResponse();
    }

    public synchronized void sync() throws IOException {
        if (!isRunning()) {
            throw new IllegalStateException("not running");
        }
        // Cancelling any pending retry first stops it from running a second sync, and seed 0
        // restarts the backoff at RETRY_MIN.
        cancelSyncRetry();
        doSync(0L);
    }

    @Override
    public void onSeqChange() {
        // Errors are logged rather than passed back to the sequencer that signalled the change.
        try {
            sync();
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
        }
    }

    public int getApplyResultJournalSection(
            int offset, int length, ApplyResultSink sink) throws IOException {

        // These three methods pass paged reads straight through to the apply journal, the
        // replication journal and the sequencer.
        return applyJournal.copySection(offset, length, sink);
    }

    public int getReplicationJournalSection(
            int offset, int length, SeqEntrySink sink) throws IOException {

        return replJournal.copySection(offset, length, sink);
    }

    public int getSequencerStateSection(
            int offset, int length, SeqEntrySink sink) throws IOException {

        return sequencer.copySection(offset, length, sink);
    }

    /**
     * Atomic state transition.
     * Used to force idempotence of start() (i.e., to disallow it).
     */
    void setStarted() {
        // compareAndSet makes concurrent start calls race safely: exactly one sees false and
        // proceeds.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException();
        }
    }

    private void waitForConcurrentReplicationsToFinish() throws InterruptedException {
        if (replLock.isHeldByCurrentThread() == false) {
            throw new RuntimeException("not locked");
        }

        // await releases replLock, so finishReplication and the current owner can proceed while
        // this thread waits.
        while (replResult != null) {
            replResultIsNull.await();
        }
    }

    private void doReplicate(ReplRequest request, ReplResult result) throws InterruptedException {
        if (replLock.isHeldByCurrentThread() == false) {
            throw new RuntimeException("not locked");
        }

        if (replResult != null) {
            throw new RuntimeException("another replication in progress");
        }

        // The slot is claimed before the lock is released, so other callers keep waiting for it
        // during the add.
        replResult = result;
        // Releasing replLock around sequencer.add lets finishReplication, which takes replLock,
        // run on another thread while the add is in progress.
        replLock.unlock();
        boolean added = false;
        try {
            sequencer.add(request.toBytes());
            added = true;
        }
        finally {
            // The lock is taken again before returning because replicate's finally block unlocks
            // it.
            replLock.lock();
            // An entry that never reached the sequencer will never finish, so the slot is freed
            // for the next caller.
            if (!added) {
                replResult = null;
                replResultIsNull.signal();
            }
        }
    }

    private void waitForThisReplicationToFinish() throws InterruptedException {
        if (replLock.isHeldByCurrentThread() == false) {
            throw new RuntimeException("not locked");
        }
        if (replResult == null) {
            throw new RuntimeException("no replication in progress");
        }

        if (log.isDebugEnabled()) {
            log.debug("waiting for result to " + replResult.getId());
        }
        try {
            // If finishReplication already ran, isDone is true and no wait occurs.
            while (!replResult.isDone()) {
                replResultIsDone.await();
            }
        }
        finally {
            // Cleared in finally so an interrupted waiter still frees the slot; signal wakes one
            // waiter, which is enough since only one can take the slot.
            replResult = null;
            replResultIsNull.signal();
        }
    }

    private void finishReplication(ReplRequest request, ReplResponse response) {
        replLock.lock();
        try {
            if (log.isDebugEnabled()) {
                log.debug("request complete: " + request.getId());
            }
            // Only the entry matching the waiting request completes it; entries with no local
            // waiter, or for another request, are just recorded by the caller.
            if (replResult != null && replResult.isFor(request)) {
                if (log.isDebugEnabled()) {
                    log.debug("syncing with local waiter");
                }
                replResult.setResult(response, null);
                replResultIsDone.signal();
                // note: this does not wait for the waiting thread to wake
            }
        }
        finally {
            replLock.unlock();
        }
    }

    /**
     * Throws t unchanged. T is inferred as RuntimeException at the call, so a checked t needs no
     * throws clause.
     */
    @SuppressWarnings("unchecked")
    private <T extends Throwable> void rethrow(Throwable t) throws T {
        // The cast is unchecked, so the throwable passes through without wrapping.
        throw (T) t;
    }

    private void doSync(final long timeoutSeed) throws IOException {
        // Brings the replication journal up to the sequencer before applying, so entries the
        // sequencer has are also in the journal that is replayed here.
        updateReplJournal();
        try {
            SeqId id = applyJournal.getLastResultId();
            // Replays journal entries after the last applied result; a RetryException stops at the
            // first failing entry, and because its result was not journaled the next sync starts
            // from that same entry.
            SeqEntryResult r = replJournal.getEntriesSince(id, new SeqEntrySink() {
                @Override
                public void add(SeqEntry e) throws IOException {
                    applyEntryLocally(e);
                }
            });
            if (r.isSequenceGap()) {
                // A gap here is not retried; it escapes as an unchecked exception.
                throw new RuntimeException("Gap in local replication journal");
            }
        }
        catch (RetryException e) {
            // timeoutSeed is the previous delay, so successive retries double: 0 gives 250 ms, 250
            // gives 500 ms.
            scheduleRetry(timeoutSeed);
        }
    }

    private void updateReplJournal() throws IOException {
        while (true) {
            SeqId id = replJournal.getLastEntryId();
            // Copies sequencer entries after the journal's last id into the journal; on a gap,
            // peers fill the hole and the loop asks the sequencer again from the new last id.
            SeqEntryResult r = sequencer.getEntriesSince(id, replJournal);
            if (!r.isSequenceGap()) {
                break;
            }

            // Oops: missing entries.
            updateFromPeers();
        }
    }

    /**
     * Read and apply a journal entry locally.
     * Note that the journal entry may be a replication request
     * that is coming from another server, or one that we sent to
     * another server.
     *
     * @param e the journal entry
     *
     * @throws IOException
     *             If retry is needed,
     *             or a local I/O error occurs,
     *             or an uninterpreted exception was thrown
     *             processing the request.
     */
    private void applyEntryLocally(SeqEntry e) throws IOException {
        byte[] data = e.getData();
        ReplRequest req = ReplRequest.fromBytes(data);
        ApplyRequestLocallyResult r = applyRequestLocally(req);
        if (r.isRetryNeeded()) {
            r.logRetryReason(log);
            // The shared instance skips stack-trace creation; doSync catches it to schedule a
            // retry.
            throw RetryException.instance;
        }
        ReplResponse res = r.getResponse();
        // The status is journaled before the waiter is woken, so a completed replicate() call is
        // already visible in getStatus.
        applyJournal.add(new ApplyResult(e.getId(), res.getStatus()));
        finishReplication(req, res);
    }

    private ApplyRequestLocallyResult applyRequestLocally(ReplRequest req) {
        // Requires the object monitor, held by sync() or the retry task.
        if (!Thread.holdsLock(this)) {
            throw new RuntimeException("not locked");
        }
        ApplyRequestLocallyResult result = new ApplyRequestLocallyResult();

        // Removing first leaves exactly one value for each header: the request id, the secret and
        // the replicated flag.
        req.removeHeader(X_REPL_ID_SEED);
        req.removeHeader(X_REPL_SECRET);
        req.removeHeader(X_REPL_REPLICATED);

        req.addHeader(X_REPL_ID_SEED, req.getId().toString());
        req.addHeader(X_REPL_SECRET, secret);
        req.addHeader(X_REPL_REPLICATED, "true");

        if (log.isDebugEnabled()) {
            log.debug("repl-req: method: " + req.getMethod());
            log.debug("repl-req: path: " + req.getPath());
            for (Header h : req.getHeaders()) {
                // keep the replication secret out of the log
                String value = X_REPL_SECRET.equalsIgnoreCase(h.getName()) ? "********" : h.getValue();
                log.debug("repl-req: header: " + h.getName() + ": " + value);
            }
            byte[] body = req.getBody();
            if (body == null) {
                log.debug("repl-req: body: <null>");
            }
            else {
                log.debug("repl-req: body: " + toAscii(body, 0, body.length));
            }
        }

        try {
            ReplResponse res = reqExecutor.execute(req);
            // Executor exceptions are stored on the result instead of thrown, so applyEntryLocally
            // decides between retry and response.
            result.setResponse(res);

            if (log.isDebugEnabled()) {
                log.debug("repl-res: status: " + res.getStatusCode());
                log.debug("repl-res: reason: " + res.getStatusReason());
                for (Header h : res.getHeaders()) {
                    log.debug("repl-res: header: " + h.getName() + ": " + h.getValue());
                }
                byte[] body = res.getBody();
                if (body == null) {
                    log.debug("repl-res: body: <null>");
                }
                else {
                    log.debug("repl-res: body: " + toAscii(body, 0, body.length));
                }
            }
        }
        catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    private void updateFromPeers() throws IOException {
        SeqId id = replJournal.getLastEntryId();
        SeqEntryResult r = peerClient.getEntriesSince(id, replJournal);
        if (r.isSequenceGap()) {
            // Fail: missing entries could not be obtained.
            throw new IOException("Peers unable to supply missing journal entries");
        }
    }

    private void scheduleRetry(long timeoutSeed) {
        // Requires the object monitor; the retry task needs the same monitor, so it cannot run
        // before retry is set below.
        if (!Thread.holdsLock(this)) {
            throw new RuntimeException("not locked");
        }
        // A null timer means start() never ran, while a shut-down timer means the replicator is
        // stopped.
        if (retryTimer == null) {
            throw new RuntimeException("Retry unavailable");
        }
        else if (retryTimer.isShutdown()) {
            // Replicator is stopped.
            // Do not attempt more work.
            log.info("replicator stopped: skipping retry");
            return;
        }

        long timeout = 2L * timeoutSeed;
        timeout = Math.max(RETRY_MIN, timeout);
        timeout = Math.min(RETRY_MAX, timeout);

        final Retry rt = new Retry();
        final long t = timeout;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (Replicator.this) {
                        // A task that was cancelled or replaced still finds retry != rt and does
                        // nothing, since cancel(false) does not stop a task that is already
                        // running.
                        if (retry == rt) {
                            retry = null;
                            // t becomes the next seed, so a further RetryException doubles the
                            // delay.
                            doSync(t);
                        }
                    }
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        };

        // At most one retry is pending; an earlier one is cancelled before the new one is
        // registered.
        cancelSyncRetry();
        rt.future = retryTimer.schedule(r, timeout, TimeUnit.MILLISECONDS);
        retry = rt;
    }

    private void cancelSyncRetry() {
        if (!Thread.holdsLock(this)) {
            throw new RuntimeException("not locked");
        }
        // retry is cleared before cancelling, so a task already running sees retry != rt.
        Retry r = retry;
        retry = null;
        if (r != null) {
            r.cancel();
        }
    }

    private class Retry {
        /**
         * Set after scheduling, so cancel() checks it for null.
         */
        ScheduledFuture<?> future;
        void cancel() {
            ScheduledFuture<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }
    }

    /**
     * Maps control and non-ASCII bytes to '.', keeping newline, carriage return and tab; Java
     * bytes at or above 0x80 are negative, so b < 0x20 also catches them. For example, {0x41,
     * 0x00, 0x0A, 0xC3} gives "A.\n.". Callers here pass off 0 and the full length.
     */
    private String toAscii(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < len; i++) {
            byte b = data[i];
            if ((b < 0x20 || b >= 0x7f)
                    && (b != '\n')
                    && (b != '\r')
                    && (b != '\t')
            ) {
                sb.append('.');
            }
            else {
                sb.append((char) b);
            }
        }

        return sb.toString();
    }

}
