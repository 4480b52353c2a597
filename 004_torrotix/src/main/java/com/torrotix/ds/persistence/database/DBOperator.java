package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.log4j.Logger;

/**
 * This class wraps the {@link UDTxManagerWrapper} to provide a simple interface for executing database operations on dedicated transaction threads.
 * <p>
 * The user should use the {@link #run(EventExecutor, DBOperation)} and {@link #runSync(EventExecutor, DBOperation)} methods to run database operations.
 * <p>
 * Failed transactions are retried with an exponential backoff when the operation allows it.
 */
public class DBOperator {

    private static final Logger log = Logger.getLogger(DBOperator.class);

    /**
     * The maximum number of attempts for a transaction. This includes the initial attempt plus all retries.
     */
    static final int maxTries = 10;

    /**
     * The amount of millis to sleep after the first transaction failure. Increases exponentially as further attempts
     * fail.
     */
    static final long initSleepSeed = 100;

    /**
     * The maximum amount of time to sleep between transaction retries.
     */
    static final long maxSleep = 4000;

    /**
     * The underlying "transaction manager" instance that will drive the database connections
     */
    private final UDTxManagerWrapper txman;

    /**
     * The executor that will execute database operations. Work submitted with a concurrency key is sequenced by that
     * key.
     */
    private final Sequencer<Object> executor;

    /**
     * The exponential "sleeper" for when a transaction needs to be retried.
     */
    private final ExponentialBackoffWithJitterSleeper sleeper;

    /**
     * The factory used to create new {@link Promise} instances.
     */
    private final PromiseFactory promiseFactory;

    /**
     * The factory used for creating {@link DBOperation.TxContext} instances.
     */
    private final TxContextFactory txContextFactory;

    /**
     * Implements a sleep based on an exponential backoff strategy.
     */
    static class ExponentialBackoffWithJitterSleeper {

        /**
         * Perform the next sleep based on the provided "sleep seed".
         * <p>
         * The method generates a randomized sleep time based on the provided sleep seed and returns the seed for the
         * next sleep.
         *
         * @param sleepSeed The seed the next sleep
         *
         * @return the seed for the next sleep
         */
        long sleep(long sleepSeed) {
            // ThreadLocalRandom.nextLong(bound) throws for a bound of 0 or less. A seed of 1
            // always yields a 0 ms sleep.
            if (sleepSeed <= 0) {
                sleepSeed = 1;
            }

            // Full jitter: the sleep is uniform in [0, sleepSeed), so concurrent retries spread
            // out instead of colliding again.
            long sleep = ThreadLocalRandom.current().nextLong(sleepSeed);

            // double the sleep seed, up to the max, for the next iteration
            sleepSeed = Math.min(maxSleep, 2 * sleepSeed);

            // perform the current sleep
            try {
                // nextLong can return 0. In that case no sleep happens.
                if (sleep > 0) {
                    // An interrupt only ends this sleep early. The caller still goes on to the
                    // next attempt.
                    Thread.sleep(sleep);
                }
            } catch (InterruptedException e) {}

            // return the seed for the next sleep
            return sleepSeed;
        }

    }

    /**
     * Factory used to create new results promise instances.
     */
    static class PromiseFactory {

        /**
         * Create a new, empty promise.
         *
         * @param executor The executor that should be used to handle the set of the promise state and the notification
         *        of any resulting listeners.
         *
         * @return a new empty promise.
         */
        Promise<Void> create(EventExecutor executor) {
            return new DefaultPromise<>(executor);
        }

    }

    /**
     * Factory used create new DBOperation TxContext instances.
     */
    static class TxContextFactory {

        /**
         * Create a new TxContext for a transaction attempt.
         *
         * @return the newly created transaction context
         */
        DBOperation.TxContext create() {
            return new DBOperation.TxContext();
        }

    }

    /**
     * Create a new DBOperator instance
     *
     * @param txman The underlying transaction manager that this wrapper will use
     */
    public DBOperator(UDTxManagerWrapper txman) {
        // The pool is sized at twice the processor count (4 cores gives 8 threads). Daemon threads
        // do not keep the JVM alive at shutdown.
        this(txman, new Sequencer<>(Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors(), new NamedThreadFactory("db-operator", NamedThreadFactory.ThreadMode.DAEMON))), new ExponentialBackoffWithJitterSleeper(), new PromiseFactory(), new TxContextFactory());
    }

    /**
     * Constructs a new instance with the given components.
     */
    DBOperator(UDTxManagerWrapper txman, Sequencer<Object> executor, ExponentialBackoffWithJitterSleeper sleeper, PromiseFactory promiseFactory, TxContextFactory txContextFactory) {
        // Fail at construction rather than on the first run.
        Objects.requireNonNull(txman);
        Objects.requireNonNull(executor);
        Objects.requireNonNull(sleeper);
        Objects.requireNonNull(promiseFactory);
        Objects.requireNonNull(txContextFactory);

        this.txman = txman;
        this.executor = executor;
        this.sleeper = sleeper;
        this.promiseFactory = promiseFactory;
        this.txContextFactory = txContextFactory;
    }

    /**
     * Run the provided database operation asynchronously on the operator's executor.
     *
     * @param resultExecutor The result executor the the returned promise will use for its state updates and listener
     *        notifications.
     * @param op The database operation to run in an isolated transaction
     *
     * @return the promise that the database operation has completed and the changes are commited.
     */
    public Promise<Void> run(EventExecutor resultExecutor, DBOperation op) {
        // A null key means no ordering relative to any other submitted operation.
        return run0(null, resultExecutor, op, true);
    }

    /**
     * Run the provided database operation asynchronously with an associated concurrency constraint.
     *
     * @param concurrencyKey The concurrency key that should be associated with the operation.
     * @param resultExecutor The result executor the the returned promise will use for its state updates and listener
     *        notifications.
     * @param op The database operation to run in an isolated transaction
     *
     * @return the promise that the database operation has completed and the changes are commited.
     *
     * @see #run(EventExecutor, DBOperation)
     */
    public Promise<Void> runWithConcurrencyConstraint(Object concurrencyKey, EventExecutor resultExecutor, DBOperation op) {
        // Rejected here because run0 reads a null key as "unsequenced".
        Objects.requireNonNull(concurrencyKey);

        return run0(concurrencyKey, resultExecutor, op, true);
    }

    /**
     * Runs the database operation synchronously. All of the state change performed by the transaction will be complete
     * by the time the returned promise is completed.
     *
     * @param resultExecutor The result executor the the returned promise will use for its state updates and listener
     *        notifications.
     * @param op The database operation to run in an isolated transaction
     *
     * @return the (already completed) promise that the database operation has completed and the changes are commited.
     *
     * @see #run(EventExecutor, DBOperation)
     */
    public Promise<Void> runSync(EventExecutor resultExecutor, DBOperation op) {
        // The transaction runs on the calling thread, including any retries and backoff sleeps.
        // The listener callbacks go through resultExecutor, so they may still be pending on return
        // if that executor is not the caller's thread.
        return run0(null, resultExecutor, op, false);
    }

    private Promise<Void> run0(Object concurrencyKey, EventExecutor resultExecutor, DBOperation op, boolean async) {
        Objects.requireNonNull(op);

        // With the immediate executor, listeners run on whichever thread completes the promise.
        // For async runs that is a db-operator pool thread.
        if (resultExecutor == null) {
            resultExecutor = ImmediateEventExecutor.INSTANCE;
        }
        Promise<Void> promise = promiseFactory.create(resultExecutor);

        // A failure to submit the work fails the promise instead of throwing to the caller.
        try {
            if (async) {
                if (concurrencyKey != null) {
                    executor.execute(concurrencyKey, () -> runOperationInTx(op, promise));
                } else {
                    executor.execute(() -> runOperationInTx(op, promise));
                }
            } else {
                runOperationInTx(op, promise);
            }
        } catch (Throwable t) {
            // False means the promise was already completed. The result is kept and the late
            // exception is only logged.
            if (!promise.tryFailure(t)) {
                log.error("Exception thrown after promise completed: success=" + promise.isSuccess(), t);
            }
        }

        return promise;
    }

    private void runOperationInTx(DBOperation op, Promise<Void> promise) {
        // invoke our additional operations callbacks when the operation is complete
        promise.addListener(future -> {
            if (future.isSuccess()) {
                try {
                    op.transactionSuccess();
                } catch (Throwable t) {
                    op.transactionFailure(t);
                }
            } else {
                op.transactionFailure(future.cause());
            }
        });

        // Backoff starts fresh for every operation.
        long sleepSeed = initSleepSeed;
        Throwable lastCause = null;

        // i counts attempts from 1. The loop ends only through the return statements below.
        for (int i = 1; true; ++i) {
            if (i > 1) {
                if (lastCause != null) {
                    log.info(String.format("TX attempt %d: cause=%s msg={%s}", i, lastCause.getClass().getName(), lastCause.getMessage()));
                } else {
                    log.info("TX attempt " + i);
                }
            }
            lastCause = null;

            try {
                // forceEnd in the finally block closes out every attempt, even when transaction()
                // or commit() throws. A commit failure therefore takes the same retry path as a
                // failure in the operation.
                txman.forceBegin();
                try {
                    op.transaction(txContextFactory.create());
                    txman.commit();
                } finally {
                    txman.forceEnd();
                }

                // The promise completes only after forceEnd, so listeners run after this attempt's
                // transaction has been ended.
                if (!promise.trySuccess(null) && log.isDebugEnabled()) {
                    log.debug("Cannot set success on completed promise: success=" + promise.isSuccess());
                }

                // we succeeded, we can stop execution here
                return;
            } catch (Throwable cause) {
                lastCause = cause;

                // With maxTries 10, failures on attempts 1 to 9 may be retried. The 10th failure
                // is always terminal. The sleep below blocks this pool thread for the whole
                // backoff.
                if (i < maxTries && op.retryOnFailure(cause)) {
                    // we can simply try again - the transaction is undone and nothing has taken affect
                    sleepSeed = sleeper.sleep(sleepSeed);
                } else {
                    // this is terminal and we need to fail the transaction
                    if (!promise.tryFailure(cause)) {
                        log.error("Exception thrown after promise completed: success=" + promise.isSuccess(), cause);
                    }

                    // we failed, we can stop execution here
                    return;
                }
            }
        }
    }

}
