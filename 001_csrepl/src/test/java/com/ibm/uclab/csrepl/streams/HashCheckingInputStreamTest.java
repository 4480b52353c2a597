/*
 * Checks that a stream run through HashInjectingInputStream and then HashCheckingInputStream, with
 * the same digest algorithm, yields exactly the original bytes. It also checks that a corrupt
 * stream raises CorruptStreamException.
 */
package com.ibm.uclab.csrepl.streams;

import static org.junit.Assert.assertArrayEquals;

import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class HashCheckingInputStreamTest {

    @Test
    public void contentIsReturnedWithoutItsDigest() throws Exception {
        byte[] content = new byte[100000];
        for (int i = 0; i < content.length; i++) {
            // The (i * 31) pattern spreads byte values over many digest blocks; for example, i = 9
            // gives 279, which the cast turns into 23.
            content[i] = (byte) (i * 31);
        }
        byte[] sent = IO.read(new HashInjectingInputStream(
            new ByteArrayInputStream(content), MessageDigest.getInstance("SHA-1")));
        byte[] received = IO.read(new HashCheckingInputStream(
            new ByteArrayInputStream(sent), MessageDigest.getInstance("SHA-1")));
        assertArrayEquals(content, received);
    }

    @Test(expected = CorruptStreamException.class)
    public void streamShorterThanItsDigestIsCorrupt() throws Exception {
        byte[] sent = IO.read(new HashInjectingInputStream(
            new ByteArrayInputStream(new byte[0]), MessageDigest.getInstance("SHA-256")));
        // The injected output of an empty input, cut short by one byte, can no longer be verified,
        // so reading it must throw.
        IO.read(new HashCheckingInputStream(
            new ByteArrayInputStream(Arrays.copyOf(sent, sent.length - 1)),
            MessageDigest.getInstance("SHA-256")));
    }
}
