package com.ibm.uclab.csrepl.blobstore;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Blobs as files under a directory. The ID of a blob is the first 128 bits of the SHA-256 digest
 * of its content; the blob with ID 0a1b...-... lives in dir/0a/0a1b...-.... Content is first
 * written to dir/tmp and moved into place once the stream has been read to its end.
 */
public class BlobStoreImpl implements BlobStore {

    private static final Logger log = Logger.getLogger(BlobStoreImpl.class);

    private final File dir;
    private final File tmpDir;

    public BlobStoreImpl(File dir) {
        this.dir = dir.getAbsoluteFile();
        this.tmpDir = new File(this.dir, "tmp");
    }

    @Override
    public UUID add(InputStream in) throws IOException {
        IO.mkdirs(tmpDir);
        MessageDigest digest = IO.sha256Digester();
        File tmp = File.createTempFile("blob", ".tmp", tmpDir);
        boolean moved = false;
        try {
            IO.copyAndDigest(in, tmp, digest);

            UUID id = toId(digest.digest());
            File target = getFile(id);
            if (target.exists()) {
                // same content is already stored
                return id;
            }
            IO.mkdirs(target.getParentFile());
            try {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e) {
                try {
                    Files.move(tmp.toPath(), target.toPath());
                }
                catch (FileAlreadyExistsException e2) {
                    // stored by another thread in the meantime
                    return id;
                }
            }
            catch (FileAlreadyExistsException e) {
                // stored by another thread in the meantime
                return id;
            }
            moved = true;
            if (log.isDebugEnabled()) {
                log.debug("Stored blob " + id + " (" + target.length() + " bytes)");
            }
            return id;
        }
        finally {
            if (!moved && !tmp.delete() && tmp.exists()) {
                log.warn("Cannot delete temporary file " + tmp);
            }
        }
    }

    @Override
    public InputStream open(UUID blobId) throws IOException {
        try {
            return new FileInputStream(getFile(blobId));
        }
        catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean contains(UUID blobId) {
        return getFile(blobId).isFile();
    }

    @Override
    public long length(UUID blobId) {
        File f = getFile(blobId);
        return f.isFile() ? f.length() : -1;
    }

    File getFile(UUID blobId) {
        String name = blobId.toString();
        return new File(new File(dir, name.substring(0, 2)), name);
    }

    static UUID toId(byte[] digest) {
        ByteBuffer bb = ByteBuffer.wrap(digest, 0, 16);
        return new UUID(bb.getLong(), bb.getLong());
    }

}
