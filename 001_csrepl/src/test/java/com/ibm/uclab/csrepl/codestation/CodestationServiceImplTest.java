/*
 * Runs the artifact store service on a real blob store, a file pointer store and a staging
 * directory, all in a fresh temporary folder for each test. Every test works on one artifact set
 * ID, versionId, and adds items through the add helper, which makes a builder, adds one item,
 * commits and then aborts. The tests check reading back by path with length and SHA-256 digest,
 * filtering, ordering, that uncommitted and deleted sets are not found, and that paths climbing
 * above the set are refused.
 */
package com.ibm.uclab.csrepl.codestation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreLockManager;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodestationServiceImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CodestationService cs;
    private final UUID versionId = UUID.randomUUID();

    /** One lock for all IDs, enough for a single process. */
    private static class SingleLockManager implements PtrStoreLockManager {
        /**
         * Every ID and page shares this one lock, so all pointer changes in the test run one at a
         * time; being reentrant, a thread may take it again while holding it.
         */
        private final ReentrantLock lock = new ReentrantLock();
        public void lockById(UUID id) { lock.lock(); }
        public void unlockById(UUID id) { lock.unlock(); }
        public void lockByPage(int page) { lock.lock(); }
        public void unlockByPage(int page) { lock.unlock(); }
        public void start() { }
        public void stop() { }
    }

    @Before
    public void setUp() throws Exception {
        // The blob manager and the artifact set manager share the same node ID.
        UUID node = UUID.randomUUID();
        BlobManager bm = new BlobManagerImpl(node, new BlobStoreImpl(tmp.newFolder("blob")));
        ArtifactSetManagerImpl asm = new ArtifactSetManagerImpl(node,
            new PtrStoreFS(tmp.newFolder("ptr"), new SingleLockManager()), bm);
        cs = new CodestationServiceImpl(asm, bm, tmp.newFolder("stage"));
        // Started before every test and stopped in tearDown, so each test sees a running service.
        cs.start();
    }

    @After
    public void tearDown() {
        cs.stop();
    }

    @Test
    public void filesAreStoredAndReadBackByPathWithTheirDigests() throws Exception {
        byte[] a = "first\n".getBytes("UTF-8");
        byte[] b = "second\n".getBytes("UTF-8");
        // A directory entry has no content, so the helper passes a null stream for it.
        add(new FileMetadata(FileMetadata.Type.DIRECTORY, "lib", 0L), null);
        add(new FileMetadata(FileMetadata.Type.FILE, "lib/a.txt", 0L), a);
        // a second builder adds to the set
        add(new FileMetadata(FileMetadata.Type.FILE, "/lib//b.txt", 0L), b);

        List<FileMetadata> meta = cs.getMetadata(versionId, null);
        // Three entries from three separate commits show that each builder adds to the set rather
        // than replacing it.
        assertEquals(3, meta.size());
        // The path was added as "/lib//b.txt"; reading it as "lib/b.txt" expects the service to
        // drop the leading slash and the doubled one.
        CodestationInputStream in = cs.openFile(versionId, "lib/b.txt");
        try {
            assertArrayEquals(b, IO.read(in));
            assertEquals(b.length, in.getMeta().getLength());
            // The stored hash is expected as lowercase hex of the content's SHA-256.
            assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(b)), in.getMeta().getHash());
        }
        finally {
            in.close();
        }
        // Index 1 expects the file "lib/a.txt" to come right after the "lib" directory.
        assertEquals("lib/a.txt", meta.get(1).getPath());
        assertEquals(1, cs.getMetadata(versionId, Filter.compile(Arrays.asList("**/a.*"), null)).size());
    }

    @Test
    public void uncommittedAndDeletedSetsAreNotFound() throws Exception {
        ArtifactSetBuilder builder = cs.createBuilder(versionId);
        builder.addItem(new FileMetadata(FileMetadata.Type.FILE, "a.txt", 0L), new ByteArrayInputStream(new byte[1]));
        // Aborting without a commit must leave no set behind under this ID.
        builder.abort();
        assertNotFound();

        add(new FileMetadata(FileMetadata.Type.FILE, "a.txt", 0L), new byte[1]);
        cs.deleteArtifactSet(versionId);
        assertNotFound();
        // After deletion no disk usage is expected to be counted for the set.
        assertEquals(0L, cs.estimateDiskUsage(versionId));
    }

    @Test
    public void pathsOutsideTheSetAreRejected() throws Exception {
        add(new FileMetadata(FileMetadata.Type.FILE, "a.txt", 0L), new byte[1]);
        try {
            // From "lib", the first ".." reaches the set's root and the second would go above it,
            // so the call must fail.
            cs.openFile(versionId, "lib/../../a.txt");
            fail("path outside the set accepted");
        }
        catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains(".."));
        }
    }

    /**
     * abort runs even after a successful commit; the other tests read the data back afterwards, so
     * they expect abort after commit to leave the committed set in place.
     */
    private void add(FileMetadata meta, byte[] content) throws Exception {
        ArtifactSetBuilder builder = cs.createBuilder(versionId);
        try {
            builder.addItem(meta, content == null ? null : new ByteArrayInputStream(content));
            builder.commit();
        }
        finally {
            builder.abort();
        }
    }

    private void assertNotFound() throws Exception {
        // A missing or deleted set is expected to show as FileNotFoundException from getMetadata.
        try {
            cs.getMetadata(versionId, null);
            fail("artifact set found");
        }
        catch (FileNotFoundException e) {
            // expected
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            // Masking with 0xff turns a negative byte into 0..255, so byte -1 gives "ff" and byte
            // 10 gives "0a".
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
