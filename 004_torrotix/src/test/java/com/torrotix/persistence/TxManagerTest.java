/*
 * Builds one in-memory Derby SessionFactory for the class, holding only the HistoryCleanupRecord
 * table, and gives each test instance its own TxManager on it. The tests check how begin, commit
 * and end interact. Work that ends without a commit leaves no rows. Post-commit work runs once
 * end() follows a commit, and finally work runs after a failure as well. A nested begin() returns
 * false, and the inner commit does not commit the outer transaction. countRecords reads in a
 * transaction of its own, and clearTable empties the table after each test, so counts start at
 * zero.
 */
package com.torrotix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.ds.cleanup.HistoryCleanupRecord;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TxManager on an embedded Derby database, with one of the server's entities.
 */
public class TxManagerTest {

    private static SessionFactory sessionFactory;
    private TxManager txman = new TxManager(sessionFactory);

    @BeforeClass
    public static void buildSessionFactory() {
        // keeps Derby's log out of the working folder
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
        Configuration config = new Configuration();
        config.addAnnotatedClass(HistoryCleanupRecord.class);
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        // The in-memory database exists only inside this JVM, and create=true makes it on first
        // connection.
        config.setProperty("hibernate.connection.url", "jdbc:derby:memory:txmanagertest;create=true");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        // "create" builds the table from the annotated class when the factory is built.
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        sessionFactory = config.buildSessionFactory();
    }

    @AfterClass
    public static void closeSessionFactory() {
        sessionFactory.close();
    }

    @After
    public void clearTable() {
        // forceBegin lets cleanup start even when a test has left a transaction on the thread, as
        // the forceBegin test does on purpose.
        txman.forceBegin();
        try {
            txman.getSession().createQuery("delete from HistoryCleanupRecord").executeUpdate();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    @Test
    public void failedTransactionLeavesNothingBehind() {
        final List<String> ran = new ArrayList<String>();
        txman.begin();
        try {
            txman.getSession().save(new HistoryCleanupRecord(3));
            // the insert reaches the database before the failure
            txman.getSession().flush();
            txman.queuePostCommitWork(new Recorder(ran, "postCommit"));
            txman.queueFinallyWork(new Recorder(ran, "finally"));
            // The throw skips any commit, so end() below is reached with the insert flushed but
            // not committed.
            throw new IllegalStateException("failure before commit");
        }
        catch (IllegalStateException expected) {
            // the caller gives up without committing
        }
        finally {
            // end() without a commit: the flushed row is gone, and of the queued work only the
            // finally work runs.
            txman.end();
        }

        assertFalse(txman.isActive());
        assertEquals(0, countRecords());
        assertEquals(1, ran.size());
        assertEquals("finally", ran.get(0));
    }

    @Test
    public void committedTransactionIsKeptAndRunsItsWork() {
        final List<String> ran = new ArrayList<String>();
        txman.begin();
        try {
            txman.getSession().save(new HistoryCleanupRecord(3));
            txman.queuePostCommitWork(new Recorder(ran, "postCommit"));
            txman.commit();
            // post-commit work waits until the transaction has ended
            assertTrue(ran.isEmpty());
        }
        finally {
            txman.end();
        }

        assertEquals(1, countRecords());
        assertEquals(1, ran.size());
    }

    @Test
    public void nestedCommitDoesNotCommitTheOuterTransaction() {
        txman.begin();
        try {
            // begin() returns false when a transaction is already active on the thread, so this
            // level joins the outer one.
            assertFalse(txman.begin());
            try {
                txman.getSession().save(new HistoryCleanupRecord(1));
                txman.commit();
            }
            finally {
                // The inner end() leaves the outer transaction open, and the outer end() has no
                // commit, so the count is 0.
                txman.end();
            }
            assertTrue(txman.isActive());
            // the outer level fails and does not commit
        }
        finally {
            txman.end();
        }

        assertEquals(0, countRecords());
    }

    @Test
    public void commitAndBeginKeepsTheFirstPartWhenTheRestFails() {
        final List<String> ran = new ArrayList<String>();
        txman.begin();
        try {
            txman.getSession().save(new HistoryCleanupRecord(1));
            txman.queuePostCommitWork(new Recorder(ran, "first part committed"));
            // The first record is committed here. The second save falls in the new transaction,
            // which end() closes without a commit, so 1 record stays and the queued work runs
            // once.
            txman.commitAndBegin();
            txman.getSession().save(new HistoryCleanupRecord(2));
            txman.getSession().flush();
        }
        finally {
            txman.end();
        }

        assertEquals(1, countRecords());
        assertEquals(1, ran.size());
    }

    @Test
    public void forceBeginDiscardsWhatAnEarlierTransactionLeftOnTheThread() {
        txman.begin();
        txman.getSession().save(new HistoryCleanupRecord(1));
        txman.getSession().flush();
        // no end: the transaction is left on the thread

        txman.forceBegin();
        try {
            // This commits the fresh transaction that forceBegin opened, which holds nothing, and
            // the abandoned flushed row is not kept.
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        assertEquals(0, countRecords());
    }

    @Test
    public void queueingWorkOutsideATransactionFails() {
        try {
            // No begin() came first, so queuing must throw IllegalStateException.
            txman.queuePostCommitWork(new Recorder(new ArrayList<String>(), "never"));
            fail("work queued without a transaction");
        }
        catch (IllegalStateException expected) {
            // nothing could ever run it
        }
    }

    private long countRecords() {
        // Only reads, so end() closes the transaction without a commit.
        txman.begin();
        try {
            // Casting to Number and taking longValue avoids relying on the exact type that
            // count(*) returns.
            return ((Number) txman.getSession()
                    .createQuery("select count(*) from HistoryCleanupRecord").uniqueResult()).longValue();
        }
        finally {
            txman.end();
        }
    }

    /**
     * Appends its name to a shared list when run, so tests can see which queued work ran and in
     * what order.
     */
    private static class Recorder implements Runnable {
        private final List<String> ran;
        private final String name;

        Recorder(List<String> ran, String name) {
            this.ran = ran;
            this.name = name;
        }

        @Override
        public void run() {
            ran.add(name);
        }
    }
}
