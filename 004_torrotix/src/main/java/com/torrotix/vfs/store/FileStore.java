package com.torrotix.vfs.store;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * File content by its hash: the content with hash SHA-256:9f86... is the file
 * dir/sha-256/9f/9f86.... New content is written to the staging directory while it is hashed and
 * then moved into place.
 */
public class FileStore {

    private static final Logger log = Logger.getLogger(FileStore.class);

    private final File dir;
    private final File stagingDir;

    public FileStore(File dir, StagingDirectoryFactory stagingDirectoryFactory) {
        this.dir = dir.getAbsoluteFile();
        this.stagingDir = stagingDirectoryFactory.getStagingDirectory(this.dir);
    }

    /**
     * The file that holds (or would hold) the content with this hash.
     */
    public File getFile(Hash hash) {
        String hex = Hex.encodeHexString(hash.getBytes());
        File algDir = new File(dir, hash.getAlgorithm().toLowerCase(Locale.ROOT));
        return new File(new File(algDir, hex.substring(0, 2)), hex);
    }

    public boolean contains(Hash hash) {
        return getFile(hash).isFile();
    }

    /**
     * Stores the stream's content (read to its end, not closed) and returns its hash; content
     * already stored is kept once.
     */
    public Hash addFile(InputStream in, String digestAlgorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(digestAlgorithm);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm: " + digestAlgorithm, e);
        }
        IO.mkdirs(stagingDir);
        File staged = File.createTempFile("content", ".tmp", stagingDir);
        try {
            IO.copyAndDigest(in, staged, digest);
            Hash hash = Hash.hashForMessageDigest(digest);
            File target = getFile(hash);
            if (!target.exists()) {
                IO.mkdirs(target.getParentFile());
                Files.move(staged.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (log.isDebugEnabled()) {
                    log.debug("Stored " + hash);
                }
            }
            return hash;
        }
        finally {
            Files.deleteIfExists(staged.toPath());
        }
    }

    /**
     * @return false when the content was not stored
     */
    public boolean delete(Hash hash) throws IOException {
        return Files.deleteIfExists(getFile(hash).toPath());
    }

    public File getDirectory() {
        return dir;
    }
}
