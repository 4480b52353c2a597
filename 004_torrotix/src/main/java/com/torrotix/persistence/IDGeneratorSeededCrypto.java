package com.torrotix.persistence;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Seeded ids made with SHA-256: the id at place n of a seed's sequence is the SHA-256 digest of
 * the seed and n, cut to a version 4 UUID, so the sequence cannot be told from random ids nor run
 * backwards to the seed. Threads without a seed get UUID.randomUUID().
 */
public class IDGeneratorSeededCrypto extends IDGeneratorSeeded {

    @Override
    protected UUID randomID() {
        return UUID.randomUUID();
    }

    @Override
    protected UUID seededID(UUID seed, long index) {
        ByteBuffer input = ByteBuffer.allocate(24);
        input.putLong(seed.getMostSignificantBits());
        input.putLong(seed.getLeastSignificantBits());
        input.putLong(index);

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            // every Java platform must provide SHA-256
            throw new IllegalStateException(e);
        }
        return toRandomUUID(digest.digest(input.array()));
    }
}
