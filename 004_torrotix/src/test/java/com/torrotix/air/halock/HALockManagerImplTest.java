/*
 * Runs two HALockManagerImpl instances, each with its own random id, over one TxManager on an
 * in-memory Derby database, so they act as two servers contending for one lock. The tests fix the
 * lock rules: only the first createLock succeeds and a plain tryLock is not re-entrant.
 * tryLockIfNotOwner succeeds for the holder, unlock by a non-holder does nothing, a lock never
 * created cannot be taken, and stopping a manager frees what it held.
 */
package com.torrotix.air.halock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two servers sharing one database contend for the same HA lock.
 */
public class HALockManagerImplTest {

    private static final UUID LOCK = UUID.fromString("0b786650-0de7-4d4e-8db1-fe6b93c18e8b");

    private SessionFactory sessionFactory;
    private HALockManagerImpl first;
    private HALockManagerImpl second;

    @Before
    public void start() {
        // Sends Derby's error log to standard error instead of to a log file in the working
        // directory.
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
        Configuration config = new Configuration();
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        // The random suffix gives each test a fresh, empty database, so locks taken in one test
        // never reach the next.
        config.setProperty("hibernate.connection.url", "jdbc:derby:memory:halocktest" + UUID.randomUUID() + ";create=true");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        sessionFactory = config.buildSessionFactory();
        TxManager txman = new TxManager(sessionFactory);
        first = new HALockManagerImpl(UUID.randomUUID(), txman);
        second = new HALockManagerImpl(UUID.randomUUID(), txman);
        first.start();
        second.start();
    }

    @After
    public void stop() {
        // The managers stop before the session factory closes, because stopping releases held
        // locks, and the other manager sees that only through the shared database.
        first.stop();
        second.stop();
        sessionFactory.close();
    }

    @Test
    public void lockHeldByOneServerIsRefusedToTheOtherUntilReleased() {
        assertTrue(first.createLock(LOCK));
        assertFalse(second.createLock(LOCK));

        assertTrue(first.tryLock(LOCK));
        assertFalse(second.tryLock(LOCK));
        assertFalse(second.tryLockIfNotOwner(LOCK));
        // the holder keeps it; a plain tryLock refuses even the holder
        assertTrue(first.tryLockIfNotOwner(LOCK));
        assertFalse(first.tryLock(LOCK));

        // only the holder can release it
        second.unlock(LOCK);
        assertFalse(second.tryLock(LOCK));
        first.unlock(LOCK);
        assertTrue(second.tryLock(LOCK));
    }

    @Test
    public void stoppingReleasesHeldLocksAndMissingLocksCannotBeTaken() {
        UUID missing = UUID.randomUUID();
        assertFalse(first.tryLock(missing));

        first.createLock(LOCK);
        assertTrue(first.tryLockIfNotOwner(LOCK));
        first.stop();
        assertTrue(second.tryLock(LOCK));
    }
}
