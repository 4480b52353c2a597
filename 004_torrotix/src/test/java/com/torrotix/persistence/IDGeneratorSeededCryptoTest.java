/*
 * Two IDGeneratorSeededCrypto instances given the same seed must produce the same ids in the same
 * order, and successive ids from one generator must differ. reset() leaves the seeded sequence,
 * and setting the seed again restarts it from its first id.
 */
package com.torrotix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.UUID;

import org.junit.Test;

/**
 * Seeded ids let servers that apply the same replicated request create the same ids.
 */
public class IDGeneratorSeededCryptoTest {

    @Test
    public void sameSeedGivesTheSameSequenceOnAnotherGenerator() {
        UUID seed = UUID.randomUUID();
        IDGeneratorSeededCrypto first = new IDGeneratorSeededCrypto();
        IDGeneratorSeededCrypto second = new IDGeneratorSeededCrypto();

        first.setSeed(seed);
        UUID a1 = first.nextID();
        UUID a2 = first.nextID();
        second.setSeed(seed);
        UUID b1 = second.nextID();
        UUID b2 = second.nextID();

        assertEquals(a1, b1);
        assertEquals(a2, b2);
        assertFalse(a1.equals(a2));
        // Seeded ids still report UUID version 4.
        assertEquals(4, a1.version());
    }

    @Test
    public void resetEndsTheSeededSequence() {
        UUID seed = UUID.randomUUID();
        IDGeneratorSeededCrypto generator = new IDGeneratorSeededCrypto();
        generator.setSeed(seed);
        UUID seeded = generator.nextID();

        generator.reset();
        UUID afterReset = generator.nextID();
        // Re-seeding with the same seed restarts the sequence, so the next id equals the first
        // seeded id.
        generator.setSeed(seed);

        assertFalse(seeded.equals(afterReset));
        assertEquals(seeded, generator.nextID());
    }
}
