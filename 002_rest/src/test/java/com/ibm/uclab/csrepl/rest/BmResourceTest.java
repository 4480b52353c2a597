/*
 * Exercises BmResource directly, without a container, over a BlobManagerImpl that stores into a
 * fresh temporary folder. Uploads are wrapped in HashInjectingInputStream so the resource can
 * verify them, and downloads are verified with HashCheckingInputStream. setUp builds a new folder,
 * manager and resource before each test, so no test sees another's blobs.
 */
package com.ibm.uclab.csrepl.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BmResourceTest {

    /** The request's URIs as the container gives them, for an application at http://localhost/rest/. */
    private static final UriInfo URI_INFO = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(),
        new Class<?>[] {UriInfo.class}, (proxy, method, args) -> UriBuilder.fromUri("http://localhost/rest/"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File blobDir;
    private BlobManager bm;
    private BmResource resource;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so that the corrupt-upload test can count the files written beneath it.
        blobDir = tmp.newFolder("blob");
        bm = new BlobManagerImpl(UUID.randomUUID(), new BlobStoreImpl(blobDir));
        resource = new BmResource(bm);
    }

    @Test
    public void blobIsWrittenAndReadBackWithItsDigest() throws Exception {
        byte[] content = "artifact content\n".getBytes("UTF-8");
        InputStream upload = new HashInjectingInputStream(
            new ByteArrayInputStream(content), MessageDigest.getInstance("SHA-256"));

        Response created = resource.addBlob(upload, new DigestParam("SHA-256"), URI_INFO);
        assertEquals(201, created.getStatus());
        // The new blob's id comes back in the BID header, and Location must be the base URI plus
        // bm/blob/ and that id.
        String id = (String) created.getMetadata().getFirst(Headers.BID_HEADER);
        assertEquals("http://localhost/rest/bm/blob/" + id, created.getMetadata().getFirst("Location").toString());

        Response got = resource.getBlob(new UUIDParam(id), new DigestParam("SHA-256"));
        assertEquals(200, got.getStatus());
        // The response names the algorithm in its digest header, and its entity still carries the
        // digest, so a checking stream over it must give back exactly the uploaded bytes.
        assertEquals("SHA-256", got.getMetadata().getFirst(Headers.DIGEST_HEADER));
        InputStream download = new HashCheckingInputStream(
            (InputStream) got.getEntity(), MessageDigest.getInstance("SHA-256"));
        assertArrayEquals(content, IO.read(download));
    }

    @Test
    public void corruptStreamIsRefusedAndNothingIsStored() throws Exception {
        byte[] sent = IO.read(new HashInjectingInputStream(
            new ByteArrayInputStream("artifact content\n".getBytes("UTF-8")),
            MessageDigest.getInstance("SHA-256")));
        // Flipping the lowest bit of the first byte keeps the length unchanged, so only the digest
        // comparison can reject it.
        sent[0] ^= 1;

        try {
            resource.addBlob(new ByteArrayInputStream(sent), new DigestParam("SHA-256"), URI_INFO);
            fail("corrupt stream accepted");
        }
        catch (WebApplicationException e) {
            assertEquals(400, e.getResponse().getStatus());
        }
        // No files anywhere under the blob folder, counted recursively, shows that the refused
        // upload left nothing behind.
        assertEquals(0, countFiles(blobDir));
    }

    @Test
    public void unknownBlobIsNotFound() throws Exception {
        try {
            // The digest parameter is null here, and the unknown id must still give 404.
            resource.getBlob(new UUIDParam(UUID.randomUUID().toString()), null);
            fail("unknown blob found");
        }
        catch (WebApplicationException e) {
            assertEquals(404, e.getResponse().getStatus());
        }
        // openBlobLocal answers null for an id it does not hold rather than throwing.
        assertNull(bm.openBlobLocal(UUID.randomUUID()));
    }

    /**
     * Counts regular files at any depth; a null listing counts as zero.
     */
    private static int countFiles(File dir) {
        int n = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                n += f.isDirectory() ? countFiles(f) : 1;
            }
        }
        return n;
    }
}
