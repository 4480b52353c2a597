package com.torrotix.air.halock;

import com.torrotix.persistence.hibernate.TxManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.jdbc.Work;

/**
 * HA locks kept in the table ha_lock (id, owner, heartbeat). The holder's id is in owner, and
 * heartbeat is the last time the holder renewed its hold; the manager renews all its holds every
 * {@link #HEARTBEAT_MILLIS}. A lock whose heartbeat is older than {@link #LEASE_MILLIS} is free,
 * so the locks of a server that died are taken over. Each change is one conditional UPDATE, so two
 * servers cannot both take a lock.
 * <p>
 * All database work runs on the manager's own thread, in transactions of its own, so a lock is
 * taken or released at once whatever transaction the caller's thread is in.
 */
public class HALockManagerImpl implements HALockManager {

    private static final Logger log = Logger.getLogger(HALockManagerImpl.class);

    static final String TABLE = "ha_lock";
    static final long HEARTBEAT_MILLIS = 15 * 1000L;
    static final long LEASE_MILLIS = 60 * 1000L;

    private final String owner;
    private final TxManager txman;
    private final ScheduledExecutorService executor;

    /**
     * @param owner the id this server holds its locks under
     * @param txman the transactions the lock table is read and written in
     */
    public HALockManagerImpl(UUID owner, TxManager txman) {
        this.owner = owner.toString();
        this.txman = txman;
        this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ha-lock-manager");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Creates the lock table if it is missing and starts renewing this server's holds.
     */
    public void start() {
        call(new Callable<Void>() {
            public Void call() {
                txman.getSession().doWork(new Work() {
                    public void execute(Connection connection) throws SQLException {
                        createTableIfMissing(connection);
                    }
                });
                return null;
            }
        });
        executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    inTx(new Callable<Integer>() {
                        public Integer call() {
                            return txman.getSession().createSQLQuery(
                                "update " + TABLE + " set heartbeat = :now where owner = :owner")
                                .setParameter("now", Long.valueOf(System.currentTimeMillis()))
                                .setParameter("owner", owner)
                                .executeUpdate();
                        }
                    });
                }
                catch (Exception e) {
                    log.error("Renewing HA locks failed", e);
                }
            }
        }, HEARTBEAT_MILLIS, HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
        log.info("HA lock manager started as " + owner);
    }

    public boolean createLock(final UUID lockId) {
        final Callable<Boolean> exists = new Callable<Boolean>() {
            public Boolean call() {
                Number count = (Number) txman.getSession().createSQLQuery(
                    "select count(*) from " + TABLE + " where id = :id")
                    .setParameter("id", lockId.toString())
                    .uniqueResult();
                return Boolean.valueOf(count.intValue() > 0);
            }
        };
        try {
            return call(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    if (exists.call().booleanValue()) {
                        return Boolean.FALSE;
                    }
                    txman.getSession().createSQLQuery(
                        "insert into " + TABLE + " (id, owner, heartbeat) values (:id, null, 0)")
                        .setParameter("id", lockId.toString())
                        .executeUpdate();
                    return Boolean.TRUE;
                }
            });
        }
        catch (IllegalStateException e) {
            // another server may have inserted the same row at the same time
            if (call(exists).booleanValue()) {
                return false;
            }
            throw e;
        }
    }

    public boolean tryLock(UUID lockId) {
        return take(lockId, "owner is null or heartbeat < :expired");
    }

    public boolean tryLockIfNotOwner(UUID lockId) {
        return take(lockId, "owner is null or owner = :owner or heartbeat < :expired");
    }

    public void unlock(final UUID lockId) {
        call(new Callable<Integer>() {
            public Integer call() {
                return txman.getSession().createSQLQuery(
                    "update " + TABLE + " set owner = null where id = :id and owner = :owner")
                    .setParameter("id", lockId.toString())
                    .setParameter("owner", owner)
                    .executeUpdate();
            }
        });
    }

    public void stop() {
        if (executor.isShutdown()) {
            return;
        }
        try {
            call(new Callable<Integer>() {
                public Integer call() {
                    return txman.getSession().createSQLQuery(
                        "update " + TABLE + " set owner = null where owner = :owner")
                        .setParameter("owner", owner)
                        .executeUpdate();
                }
            });
        }
        finally {
            executor.shutdownNow();
        }
    }

    private boolean take(final UUID lockId, final String freeCondition) {
        int updated = call(new Callable<Integer>() {
            public Integer call() {
                long now = System.currentTimeMillis();
                SQLQuery query = txman.getSession().createSQLQuery(
                    "update " + TABLE + " set owner = :owner, heartbeat = :now "
                    + "where id = :id and (" + freeCondition + ")");
                query.setParameter("owner", owner);
                query.setParameter("now", Long.valueOf(now));
                query.setParameter("id", lockId.toString());
                query.setParameter("expired", Long.valueOf(now - LEASE_MILLIS));
                return query.executeUpdate();
            }
        });
        return updated == 1;
    }

    /**
     * Runs the work in a transaction on the manager's thread and waits for it.
     */
    private <T> T call(final Callable<T> work) {
        try {
            return executor.submit(new Callable<T>() {
                public T call() throws Exception {
                    return inTx(work);
                }
            }).get();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted waiting for the HA lock manager", e);
        }
        catch (ExecutionException e) {
            throw new IllegalStateException("HA lock operation failed", e.getCause());
        }
    }

    private <T> T inTx(Callable<T> work) throws Exception {
        txman.forceBegin();
        try {
            T result = work.call();
            txman.commit();
            return result;
        }
        finally {
            txman.forceEnd();
        }
    }

    private void createTableIfMissing(Connection connection) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        for (String name : new String[] { TABLE, TABLE.toUpperCase() }) {
            ResultSet tables = meta.getTables(null, null, name, new String[] { "TABLE" });
            try {
                if (tables.next()) {
                    return;
                }
            }
            finally {
                tables.close();
            }
        }
        Dialect dialect = ((SessionFactoryImplementor) txman.getSession().getSessionFactory()).getDialect();
        String varchar = dialect.getTypeName(Types.VARCHAR, 36, 0, 0);
        String bigint = dialect.getTypeName(Types.BIGINT);
        txman.getSession().createSQLQuery(
            "create table " + TABLE + " (id " + varchar + " not null primary key, owner " + varchar
            + ", heartbeat " + bigint + " not null)").executeUpdate();
        log.info("Created table " + TABLE);
    }
}
