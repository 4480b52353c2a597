/*
 * Tests an Aggregate end to end on temporary folders: batch and single writes, deletes and aborts
 * through a read-write instance, then reads through separate read-only, streaming and filtered
 * views of the same perm folder. The helpers at the end turn streams into strings, tables into
 * path lists and digests into hex, so results compare with assertEquals.
 */
package com.torrotix.codestation2.common.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AggregateTest {

    /**
     * JUnit makes a fresh temporary root before each test and deletes it afterwards, so each test
     * can create its own "perm" and "temp" folders without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenItemsReadBackByPath()
    throws Exception {
        File perm = tmp.newFolder("perm");
        Aggregate agg = Aggregate.createReadWrite(perm, tmp.newFolder("temp"));

        AggregateWriter w = agg.openWriter();
        try {
            w.write(new AggregateItemMeta("a", Aggregate.DIR, 1000L), null, sha256());
            // The path is written with a leading slash and a backslash, and it is read below
            // through "a//b.txt", so the test expects all of these forms to become "a/b.txt".
            w.write(new AggregateItemMeta("/a\\b.txt", Aggregate.FILE, 2000L), bytes("hello"), sha256());
            w.write(new AggregateItemMeta("x/y.bin", Aggregate.FILE, 3000L), bytes("0123456789"), sha256());
            w.close();
        }
        finally {
            // abort also runs after a successful close, so the test expects abort on a closed
            // writer to do no harm; if a write fails, it drops the batch instead.
            w.abort();
        }
        // Replacing one item and deleting the other leaves the first data file unused.
        agg.write(new AggregateItemMeta("a/b.txt", Aggregate.FILE, 4000L), bytes("hello again"), sha256());
        assertEquals("x/y.bin", agg.delete("x/y.bin").getPath());

        // A second, read-only instance on the same perm folder shows that the writes were stored
        // on disk, not only held by the read-write instance.
        Aggregate ro = Aggregate.createReadOnly(perm);
        AggregateInputStream in = ro.read("a//b.txt");
        AggregateItem item = in.getItem();
        assertEquals("hello again", content(in));
        assertEquals("a/b.txt", item.getPath());
        assertEquals(Aggregate.FILE, item.getType());
        assertEquals(4000L, item.getLastModified());
        assertEquals(11L, item.getLength());
        assertEquals(hex(sha256().digest("hello again".getBytes(StandardCharsets.UTF_8))), item.getHash());

        AggregateInputStream dir = ro.read("a");
        assertEquals(Aggregate.DIR, dir.getItem().getType());
        assertEquals("", content(dir));
        assertNull(ro.read("x/y.bin"));
        assertEquals(Arrays.asList("a", "a/b.txt"), paths(ro.getTable(null)));
        // One data file is expected to remain once the first one has become unused.
        assertEquals(1, ro.getDataFiles().size());
    }

    @Test
    public void filteredStreamingReadSeesOnlyAcceptedItems()
    throws Exception {
        final File perm = tmp.newFolder("perm");
        Aggregate agg = Aggregate.createReadWrite(perm, tmp.newFolder("temp"));
        agg.write(new AggregateItemMeta("lib/one.jar", Aggregate.FILE, 1L), bytes("one"), sha256());
        agg.write(new AggregateItemMeta("doc/readme", Aggregate.FILE, 2L), bytes("read me"), sha256());
        agg.write(new AggregateItemMeta("lib/two.jar", Aggregate.FILE, 3L), bytes("two"), sha256());

        // The streaming aggregate gets no folder of its own; it opens each named file under perm
        // through the factory, as a FileStream.
        Aggregate streaming = Aggregate.createReadOnlyStreaming(new StreamFactory() {
            @Override
            public SeekableInputStream openInput(String name)
            throws IOException {
                return new FileStream(new File(perm, name));
            }
        });
        AggregateReader r = streaming.openReader(new PathFilter() {
            @Override
            public boolean accept(String path) {
                return path.startsWith("lib/");
            }
        });
        try {
            assertEquals(Arrays.asList("lib/one.jar", "lib/two.jar"), paths(r.getTable()));
            assertEquals("two", content(r.read("lib/two.jar")));
            assertNull(r.read("doc/readme"));
        }
        finally {
            r.close();
        }
        // The path filter belongs only to the closed reader: the aggregate itself still returns
        // the item that the filter rejected.
        assertEquals("read me", content(streaming.read("doc/readme")));
    }

    @Test
    public void abortedWriterLeavesAggregateUnchanged()
    throws Exception {
        File perm = tmp.newFolder("perm");
        File temp = tmp.newFolder("temp");
        Aggregate agg = Aggregate.createReadWrite(perm, temp);
        agg.write(new AggregateItemMeta("kept", Aggregate.FILE, 1L), bytes("kept"), sha256());

        AggregateWriter w = agg.openWriter();
        w.write(new AggregateItemMeta("dropped", Aggregate.FILE, 2L), bytes("dropped"), sha256());
        w.delete("kept");
        w.abort();

        assertNull(agg.read("dropped"));
        assertEquals("kept", content(agg.read("kept")));
        // The aborted writer must leave nothing behind in the temp folder.
        assertEquals(0, temp.list().length);
        // Only the earlier single write's data file is counted; the aborted batch added none.
        assertEquals(1, agg.getDataFiles().size());
        agg.openWriter().abort();   // the writer slot was released
    }

    @Test
    public void metaOnlyAggregateStoresNoContent()
    throws Exception {
        File perm = tmp.newFolder("perm");
        Aggregate agg = Aggregate.createReadWrite(perm, tmp.newFolder("temp"));
        agg.setMetaOnly(true);
        AggregateItem item = agg.write(new AggregateItemMeta("f", Aggregate.FILE, 1L), bytes("abc"), sha256());

        assertTrue(agg.isMetaOnly());
        // The item's type is expected to carry a meta-only mark that typeToString shows, while the
        // length still counts the 3 bytes written.
        assertEquals("file [meta-only]", Aggregate.typeToString(item.getType()));
        assertEquals(3L, item.getLength());
        assertEquals(0, agg.getDataFiles().size());
        // Reading a meta-only item must throw IOException; the AssertionError is not an
        // IOException, so the catch does not swallow it and it fails the test.
        try {
            agg.read("f");
            throw new AssertionError("content of a meta-only item was read");
        }
        catch (IOException expected) {
        }
    }

    private static MessageDigest sha256()
    throws Exception {
        return MessageDigest.getInstance("SHA-256");
    }

    private static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] b) {
        // BigInteger with signum 1 reads the bytes as a non-negative number, and a width of two
        // digits per byte restores the leading zeros it drops: a digest starting with byte 0x0a
        // still gives "0a…", 64 characters for 32 bytes.
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    private static String content(AggregateInputStream in)
    throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A 4-byte buffer makes the content arrive over several reads, e.g. 11 bytes as 4, 4
            // and 3 before -1.
            byte[] buf = new byte[4];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> paths(ItemTable table) {
        List<String> paths = new ArrayList<String>();
        for (AggregateItem item : table) {
            paths.add(item.getPath());
        }
        return paths;
    }

    /**
     * Adapts a RandomAccessFile to SeekableInputStream for the streaming test; seek moves the file
     * pointer that the following reads continue from.
     */
    private static class FileStream extends SeekableInputStream {
        private final RandomAccessFile f;

        FileStream(File file)
        throws IOException {
            f = new RandomAccessFile(file, "r");
        }

        @Override
        public void seek(long pos)
        throws IOException {
            f.seek(pos);
        }

        @Override
        public int read()
        throws IOException {
            return f.read();
        }

        @Override
        public void close()
        throws IOException {
            f.close();
        }
    }
}
