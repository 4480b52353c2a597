package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Versioned configuration kept in the database of a transaction manager. Each thread works
 * through its own {@link Session}; the database transaction must be active while it does.
 */
public class Repository {

    private static final Logger log = Logger.getLogger(Repository.class);

    /** Commits scanned in one background transaction. */
    private static final int SCAN_BATCH_COMMITS = 100;

    private final TxManager txManager;
    private final VCHelperRegistry helperRegistry;
    private final VCConfiguration configuration;
    private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
    private boolean generatorsChecked;

    public Repository(TxManager txManager, VCHelperRegistry helperRegistry,
            VCConfiguration configuration) {
        this.txManager = txManager;
        this.helperRegistry = helperRegistry;
        this.configuration = configuration;
    }

    /**
     * @return the session of the current thread, null if it has none
     */
    public Session getSession() {
        return sessions.get();
    }

    /**
     * Creates a session and makes it the current thread's session.
     */
    public Session createSession() {
        Session result = new Session(this);
        sessions.set(result);
        return result;
    }

    void sessionClosed(Session session) {
        if (sessions.get() == session) {
            sessions.remove();
        }
    }

    /**
     * @return the id of the newest commit, 0 when nothing has been committed
     */
    public long getCurrentCommit() {
        CommitLock lock = (CommitLock) txManager.getSession().get(CommitLock.class,
                Integer.valueOf(CommitLock.ID));
        return lock == null ? 0 : lock.getLastCommit();
    }

    public VCConfiguration getConfiguration() {
        return configuration;
    }

    public VCHelperRegistry getHelperRegistry() {
        return helperRegistry;
    }

    public TxManager getTxManager() {
        return txManager;
    }

    /**
     * On the first transaction: brings the metadata of generators whose version changed up to
     * date, the pre-start ones at once and the others on a background thread once this
     * transaction has committed.
     */
    synchronized void transactionBegun() {
        if (!generatorsChecked) {
            final List<RecordMetadataGenerator> pending =
                    new RecordMetadataService(this).checkGenerators();
            generatorsChecked = true;
            if (!pending.isEmpty()) {
                txManager.queuePostCommitWork(new Runnable() {
                    @Override
                    public void run() {
                        startScan(pending);
                    }
                });
            }
        }
    }

    private void startScan(final List<RecordMetadataGenerator> generators) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan(generators);
            }
        }, "VC metadata scan");
        thread.setDaemon(true);
        thread.start();
    }

    private void scan(List<RecordMetadataGenerator> generators) {
        RecordMetadataService service = new RecordMetadataService(this);
        for (RecordMetadataGenerator generator : generators) {
            log.info("Scanning versioned configuration for " + generator.getClass().getName());
            boolean done = false;
            while (!done) {
                txManager.begin();
                boolean ownSession = false;
                try {
                    configuration.setAdminSecurity();
                    if (getSession() == null) {
                        createSession();
                        ownSession = true;
                    }
                    done = service.scanNextCommits(generator, SCAN_BATCH_COMMITS);
                    txManager.commit();
                }
                catch (RuntimeException e) {
                    log.error("Scan for " + generator.getClass().getName() + " failed", e);
                    done = true;
                }
                finally {
                    try {
                        txManager.end();
                    }
                    finally {
                        if (ownSession && getSession() != null) {
                            getSession().close();
                        }
                    }
                }
            }
        }
    }
}
