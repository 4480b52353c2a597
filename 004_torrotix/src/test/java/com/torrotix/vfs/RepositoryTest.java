/*
 * Each test registers a VFS repository named "test" on a new temporary folder and takes its
 * FileStore and RepositoryFactory from VFSHelper. A FileDeletionReferenceListener on the factory
 * lets the store drop content once no change set refers to it. Content is added to the store first
 * and yields its Hash. Change sets are then committed under a label as lists of PathEntry and read
 * back by label. The tests check round-tripping, deletion of content no longer referenced, and
 * refusal of a commit whose content is not in the store.
 */
package com.torrotix.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.TransactionException;
import com.torrotix.vfs.util.FileDeletionReferenceListener;
import com.torrotix.vfs.util.VFSHelper;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileStore store;
    private RepositoryFactory factory;

    @Before
    public void setUp() throws Exception {
        VFSHelper helper = VFSHelper.getInstance();
        // The TemporaryFolder rule gives each test a new empty root, so no store content carries
        // over between tests.
        helper.registerVFSRepository(tmp.getRoot(), "test", new NonCopyingStagingDirectoryFactory(), false);
        store = helper.getFileStore("test");
        factory = helper.getRepositoryFactory("test");
        // Without this listener, losing the last reference would not delete content, and the
        // deletion test depends on it.
        factory.addReferenceListener(new FileDeletionReferenceListener(store));
    }

    @Test
    public void versionFilesAreStoredAndReadBackByPathWithTheirDigests() throws Exception {
        byte[] content = "echo hello\n".getBytes("UTF-8");
        Hash hash = store.addFile(new ByteArrayInputStream(content), "SHA-256");
        // The returned Hash equals the SHA-256 digest of the bytes, so content is identified by
        // its digest.
        assertEquals(new Hash("SHA-256", MessageDigest.getInstance("SHA-256").digest(content)), hash);

        Repository repo = factory.createRepository();
        // The directory entry carries no hash; the file entry carries its length, a value of 1000
        // and the content hash.
        repo.commit("1.0", Arrays.asList(
            new PathEntry("bin", FileType.DIRECTORY, 0L, null, null, null, null, null),
            new PathEntry("bin/run.sh", FileType.REGULAR, content.length, 1000L, hash, null, null, null)));

        // The change set is fetched again through the factory by repository id, so the check reads
        // what was committed.
        ChangeSet cs = factory.getRepository(repo.getId()).getChangeSetByLabel("1.0");
        PathEntry entry = cs.getEntry("bin/run.sh");
        assertEquals("run.sh", entry.getName());
        assertEquals(hash, entry.getContentHash());
        assertArrayEquals(content, IO.readFile(store.getFile(entry.getContentHash())));
        // A label that was never committed gives null rather than an error.
        assertNull(repo.getChangeSetByLabel("2.0"));
    }

    @Test
    public void contentNoLongerReferencedIsDeleted() throws Exception {
        Hash old = store.addFile(new ByteArrayInputStream(new byte[] { 1 }), "SHA-256");
        Hash kept = store.addFile(new ByteArrayInputStream(new byte[] { 2 }), "SHA-256");
        Repository repo = factory.createRepository();
        repo.commit("1.0", Arrays.asList(file("a", old), file("b", kept)));
        repo.commit("1.1", Arrays.asList(file("b", kept)));

        // 1.0 replaced: its content "a" is used by no change set any more, "b" still by 1.1
        repo.commit("1.0", Collections.<PathEntry>emptyList());
        assertFalse(store.contains(old));
        assertTrue(store.contains(kept));
        // After the replacement, "b" is referenced only by 1.1, so its count is 1.
        assertEquals(1, factory.getReferenceCount(kept));
    }

    @Test
    public void commitWithoutStoredContentIsRefused() throws Exception {
        // This hash names content that was never added to the store.
        Hash missing = new Hash("SHA-256", new byte[32]);
        Repository repo = factory.createRepository();
        try {
            repo.commit("1.0", Arrays.asList(file("a", missing)));
            fail("commit without content accepted");
        }
        catch (TransactionException e) {
            // The refused commit leaves no change set under the label.
            assertNull(repo.getChangeSetByLabel("1.0"));
        }
    }

    private static PathEntry file(String path, Hash hash) {
        // A length of 1 matches the single-byte contents that the deletion test stores.
        return new PathEntry(path, FileType.REGULAR, 1L, null, hash, null, null, null);
    }
}
