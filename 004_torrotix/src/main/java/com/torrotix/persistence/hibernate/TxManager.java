package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;

/**
 * Runs one Hibernate session and transaction per thread.
 * <p>
 * begin/commit/end nest: a begin inside an active transaction joins it, and only the outermost
 * commit commits and only the outermost end closes the session. An outermost end that was not
 * preceded by a commit rolls the transaction back. forceBegin and forceEnd ignore the nesting:
 * forceBegin always starts a fresh transaction and forceEnd always ends the thread's transaction.
 * <p>
 * Queued work: pre-commit work runs in the outermost commit before the database commit;
 * post-commit work runs once the transaction has ended, only if it committed; finally work runs
 * once the transaction has ended, whatever the outcome. Post-commit and finally work run after the
 * session is closed and the thread is free, so they may begin transactions of their own.
 */
public class TxManager {

    private static final Logger log = Logger.getLogger(TxManager.class);

    private final SessionFactory sessionFactory;

    private final ThreadLocal<TxState> txState = new ThreadLocal<TxState>();

    /**
     * The session of the transaction the calling thread began last, of whichever manager.
     */
    private static final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();

    /**
     * The state of one thread's transaction.
     */
    private static class TxState {
        private final Session session;
        private Transaction tx;
        private int depth = 1;
        private boolean committed;
        private final List<Runnable> preCommitWork = new ArrayList<Runnable>();
        private final List<Runnable> postCommitWork = new ArrayList<Runnable>();
        /** post-commit work whose changes commitAndBegin already committed */
        private final List<Runnable> committedWork = new ArrayList<Runnable>();
        private final List<Runnable> finallyWork = new ArrayList<Runnable>();
        private final Map<SessionLocal<?>, Object> sessionLocals = new HashMap<SessionLocal<?>, Object>();
        /** the thread's session before this transaction began, given back when it ends */
        private final Session outerSession;

        private TxState(Session session, Transaction tx, Session outerSession) {
            this.session = session;
            this.tx = tx;
            this.outerSession = outerSession;
        }
    }

    public TxManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Begins a transaction on the calling thread, or joins the one already active.
     *
     * @return true if a new transaction was started, false if an active one was joined
     */
    public boolean begin() {
        TxState state = txState.get();
        if (state != null) {
            state.depth++;
            return false;
        }

        Session session = sessionFactory.openSession();
        boolean ok = false;
        try {
            Transaction tx = session.beginTransaction();
            txState.set(new TxState(session, tx, threadSession.get()));
            threadSession.set(session);
            ok = true;
        }
        finally {
            if (!ok) {
                session.close();
            }
        }
        return true;
    }

    /**
     * Begins a new transaction whatever the thread holds. A transaction left active on the thread
     * is ended first, without being committed.
     */
    public void forceBegin() {
        if (isActive()) {
            log.warn("A transaction was still active on thread " + Thread.currentThread().getName()
                    + " at forceBegin; ending it without commit");
            forceEnd();
        }
        begin();
    }

    /**
     * Commits the transaction if this is the outermost level; inside a joined transaction it does
     * nothing. Pre-commit work runs first, including work queued while it runs.
     *
     * @throws IllegalStateException if the thread has no transaction
     */
    public void commit() {
        TxState state = getState();
        if (state.depth > 1) {
            return;
        }

        runPreCommitWork(state);
        doFinalCommit();
        state.committed = true;
    }

    /**
     * Commits the database transaction of the calling thread. Subclasses that commit other
     * resources with it override this and call it.
     */
    protected void doFinalCommit() {
        getState().tx.commit();
    }

    /**
     * Commits the current database transaction now, whatever the nesting, and begins a new one on
     * the same session. Post-commit work queued so far runs when the thread's transaction ends,
     * even if the later part does not commit.
     *
     * @throws IllegalStateException if the thread has no transaction
     */
    public void commitAndBegin() {
        TxState state = getState();
        runPreCommitWork(state);
        state.tx.commit();
        state.committedWork.addAll(state.postCommitWork);
        state.postCommitWork.clear();
        state.tx = state.session.beginTransaction();
    }

    /**
     * Leaves one level of the transaction. The outermost end rolls back what was not committed,
     * closes the session and then runs the queued post-commit and finally work.
     */
    public void end() {
        TxState state = txState.get();
        if (state == null) {
            return;
        }
        if (state.depth > 1) {
            state.depth--;
            return;
        }
        finish(state);
    }

    /**
     * Ends the thread's transaction whatever the nesting, as the outermost end would.
     */
    public void forceEnd() {
        TxState state = txState.get();
        if (state != null) {
            finish(state);
        }
    }

    /**
     * Releases what the calling thread holds: its transaction, if any, is ended as by forceEnd.
     */
    public void close() {
        forceEnd();
    }

    /**
     * @return true while the calling thread has a transaction that has begun and not ended
     */
    public boolean isActive() {
        return txState.get() != null;
    }

    /**
     * @return the session of the calling thread's transaction
     * @throws IllegalStateException if the thread has no transaction
     */
    public Session getSession() {
        return getState().session;
    }

    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        return detachedCriteria.getExecutableCriteria(getSession());
    }

    /**
     * Queues work to run in the outermost commit, before the database commit.
     *
     * @throws IllegalStateException if the thread has no transaction
     */
    public void queuePreCommitWork(Runnable r) {
        getState().preCommitWork.add(r);
    }

    /**
     * Queues work to run after the thread's transaction has committed and ended. It never runs if
     * the transaction does not commit.
     *
     * @throws IllegalStateException if the thread has no transaction
     */
    public void queuePostCommitWork(Runnable r) {
        getState().postCommitWork.add(r);
    }

    /**
     * Queues work to run when the thread's transaction ends, committed or not.
     *
     * @throws IllegalStateException if the thread has no transaction
     */
    public void queueFinallyWork(Runnable r) {
        getState().finallyWork.add(r);
    }

    /**
     * The values of the SessionLocals for the calling thread's session.
     */
    Map<SessionLocal<?>, Object> getSessionLocals() {
        return getState().sessionLocals;
    }

    /**
     * @return the session of the transaction the calling thread began last and has not ended, of
     *         any TxManager; null if there is none
     */
    static Session getThreadSession() {
        return threadSession.get();
    }

    private TxState getState() {
        TxState state = txState.get();
        if (state == null) {
            throw new IllegalStateException("No transaction is active on this thread");
        }
        return state;
    }

    private void runPreCommitWork(TxState state) {
        // Work may queue more work while it runs; that work runs in this same pass.
        while (!state.preCommitWork.isEmpty()) {
            state.preCommitWork.remove(0).run();
        }
    }

    private void finish(TxState state) {
        try {
            try {
                if (state.tx.isActive()) {
                    state.tx.rollback();
                }
            }
            finally {
                state.session.close();
            }
        }
        finally {
            txState.remove();
            if (state.outerSession == null) {
                threadSession.remove();
            }
            else {
                threadSession.set(state.outerSession);
            }

            List<Runnable> afterWork = new ArrayList<Runnable>(state.committedWork);
            if (state.committed) {
                afterWork.addAll(state.postCommitWork);
            }
            afterWork.addAll(state.finallyWork);
            for (Runnable r : afterWork) {
                try {
                    r.run();
                }
                catch (RuntimeException e) {
                    log.error("Error running work queued on a transaction: " + e.getMessage(), e);
                }
            }
        }
    }
}
