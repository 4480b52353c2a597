package com.torrotix.persistence;

import java.util.UUID;

/**
 * A generator whose ids can be made repeatable per thread: after setSeed, the thread's ids are a
 * fixed sequence that depends only on the seed, so two servers handling the same request with the
 * same seed create the same ids. Until reset, every id of the thread comes from that sequence;
 * without a seed the ids are random.
 */
public abstract class IDGeneratorSeeded extends IDGenerator {

    /**
     * The seed of the calling thread and how many ids were made from it.
     */
    protected static class SeedState {
        private final UUID seed;
        private long count;

        SeedState(UUID seed) {
            this.seed = seed;
        }

        public UUID getSeed() {
            return seed;
        }

        /**
         * @return the number of ids made from the seed before this one
         */
        public long next() {
            return count++;
        }
    }

    private final ThreadLocal<SeedState> seedState = new ThreadLocal<SeedState>();

    /**
     * Starts the calling thread's id sequence for the given seed, from its beginning.
     */
    public void setSeed(UUID seed) {
        seedState.set(new SeedState(seed));
    }

    /**
     * Returns the calling thread to random ids.
     */
    public void reset() {
        seedState.remove();
    }

    @Override
    protected UUID nextID() {
        SeedState state = seedState.get();
        if (state == null) {
            return randomID();
        }
        return seededID(state.getSeed(), state.next());
    }

    /**
     * @return a random id, for threads without a seed
     */
    protected abstract UUID randomID();

    /**
     * @param seed the thread's seed
     * @param index how many ids were made from the seed before this one
     * @return the id at that place of the seed's sequence
     */
    protected abstract UUID seededID(UUID seed, long index);
}
