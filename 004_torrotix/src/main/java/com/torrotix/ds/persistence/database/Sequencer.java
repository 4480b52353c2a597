/*
 * Tasks that share a key run one at a time in the order they were submitted, while tasks with
 * different keys may run in parallel on the wrapped executor. A keyed task goes onto its key's
 * queue. If the key is idle, it is marked active and a KeyRunnable is submitted. That runner takes
 * one task and runs it, then either resubmits itself when more are queued or clears the active
 * mark. The queue map and the active set are only touched under this object's monitor.
 */
package com.torrotix.ds.persistence.database;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * An {@link Executor} that sequences operations of the same key.
 *
 * @param <K> the sequencing key type.
 */
public class Sequencer<K> implements Executor {
    private final Executor executor;
    /**
     * Holds the waiting tasks per key. A key's entry is removed as soon as its queue drains, so
     * the map holds only keys with pending work.
     */
    private final Map<K, Queue<Runnable>> id2op;
    /**
     * Holds the keys that have a runner submitted or running, at most one per key; that single
     * runner is what serializes the key.
     */
    private final Set<K> active;

    public Sequencer(Executor executor) {
        this.executor = executor;
        this.id2op = new HashMap<>();
        this.active = new HashSet<>();
    }

    @Override
    public void execute(Runnable command) {
        // Unkeyed commands go straight to the executor with no ordering.
        this.executor.execute(Objects.requireNonNull(command));
    }

    /**
     * Queues the operation for sequential execution on the {@code key}.
     *
     * @param key the execution key.
     * @param command the operation to execute.
     */
    public synchronized void execute(K key, Runnable command) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(command);

        queue(key, command);
        activate(key);
    }

    private void queue(K key, Runnable command) {
        assert Thread.holdsLock(this);

        id2op.computeIfAbsent(key, k -> new ArrayDeque<>(1))
                .add(command);
    }

    private void activate(K key) {
        assert Thread.holdsLock(this);

        // add returns false when a runner already exists; the command just queued will then be
        // found by that runner's complete call.
        if (active.add(key)) {
            // task wasn't active and is now marked active
            try {
                this.executor.execute(new KeyRunnable(key));
            } catch (Throwable t) {
                // Clearing the mark after a rejection lets a later execute for this key submit a
                // new runner instead of waiting on one that never starts.
                this.active.remove(key);
                throw t;
            }
        }
    }

    /**
     * Example: tasks A and B are queued for key k. Runner 1 takes A, runs it, and complete sees B,
     * so it submits runner 2. Runner 2 takes B, which empties the queue, so take drops the entry;
     * complete then finds no queue and clears k from active.
     */
    private synchronized void complete(K key) {
        Queue<Runnable> q = this.id2op.get(key);

        // This check holds the same lock as execute, so a task queued after take but before this
        // point is picked up here rather than stranded.
        if (q != null && !q.isEmpty()) {
            this.executor.execute(new KeyRunnable(key));
        } else {
            if (q != null) {
                id2op.remove(key);
            }
            this.active.remove(key);
        }
    }

    /**
     * Polls one task and drops the map entry when that empties the queue.
     */
    private synchronized Runnable take(K key) {
        Queue<Runnable> q = this.id2op.get(key);

        if (q == null) {
            return null;
        } else {
            Runnable r = q.poll();

            if (q.isEmpty()) {
                this.id2op.remove(key);
            }

            return r;
        }
    }

    class KeyRunnable implements Runnable {
        private final K key;

        KeyRunnable(K key) {
            this.key = Objects.requireNonNull(key);
        }

        K getKey() {
            return key;
        }

        @Override
        public void run() {
            // Running complete in finally means a throwing task still hands the key on or releases
            // it; the exception then propagates to the executor.
            try {
                Runnable r = take(this.key);

                if (r != null) {
                    r.run();
                }
            } finally {
                complete(this.key);
            }
        }
    }
}
