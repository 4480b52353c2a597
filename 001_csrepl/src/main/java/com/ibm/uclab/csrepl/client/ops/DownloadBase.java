/*
 * Holds what the download operations share: the client, the destination and artifact set, the
 * include and exclude lists, and a source path offset. toFile maps a stored path to a file under
 * destination after stripping the offset. verify compares what is on disk with the metadata, and
 * the two isSameType methods decide whether the kind of entry matches.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

/**
 * What downloads of an artifact set into a directory share: the target, the path filters, and
 * the checks of files on disk against their metadata.
 */
public abstract class DownloadBase {

    /**
     * The digest that verify computes for a regular file and compares with the hex digest in its
     * metadata.
     */
    static final String DIGEST_ALGORITHM = "SHA-256";

    protected final CodestationClient client;
    protected final File destination;
    protected final UUID artifactSetId;
    protected List<String> includes;
    protected List<String> excludes;
    /** A leading part of the stored paths left out on disk, e.g. "build/" */
    protected String sourcePathOffset;

    protected DownloadBase(CodestationClient client, File destination, UUID artifactSetId) {
        this.client = client;
        this.destination = destination;
        this.artifactSetId = artifactSetId;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach this download; null
     * stays null.
     */
    public void setIncludes(List<String> includes) {
        this.includes = includes == null ? null : new ArrayList<String>(includes);
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes == null ? null : new ArrayList<String>(excludes);
    }

    /**
     * Stored paths under this directory are written relative to it; a null or empty offset
     * keeps the stored paths.
     */
    public void setSourcePathOffset(String sourcePathOffset) {
        // For example, "/build" and "//build/" both become "build/", while "/" becomes "" and so
        // strips nothing.
        if (sourcePathOffset != null) {
            while (sourcePathOffset.startsWith("/")) {
                sourcePathOffset = sourcePathOffset.substring(1);
            }
            if (sourcePathOffset.length() > 0 && !sourcePathOffset.endsWith("/")) {
                sourcePathOffset = sourcePathOffset + "/";
            }
        }
        this.sourcePathOffset = sourcePathOffset;
    }

    public abstract void run() throws IOException;

    protected String stripSourcePathOffset(String path) {
        // Only a whole leading prefix is removed: with offset "build/", "build/a/b.txt" becomes
        // "a/b.txt" and "src/c.txt" stays as it is.
        if (sourcePathOffset != null && sourcePathOffset.length() > 0
                && path.startsWith(sourcePathOffset)) {
            return path.substring(sourcePathOffset.length());
        }
        return path;
    }

    protected File toFile(FileMetadata m) {
        // Stored paths use '/', which is converted here to the platform separator.
        return new File(destination, stripSourcePathOffset(m.getPath()).replace('/', File.separatorChar));
    }

    /**
     * Compares a file on disk with its metadata: existence, type, then for a file its length and
     * digest, for a symbolic link its target's digest.
     */
    protected VerifyResult verify(File f, FileMetadata m) throws IOException {
        String path = m.getPath();
        Path p = f.toPath();
        // NOFOLLOW_LINKS makes a link whose target is missing still count as present.
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return VerifyResult.failed(path, "Missing", null);
        }
        if (!isSameType(f, m)) {
            return VerifyResult.failed(path, "Type differs", "expected " + m.getType());
        }
        switch (m.getType()) {
            case DIRECTORY :
                return VerifyResult.ok(path);
            case SYMLINK : {
                // A link's digest is taken over the UTF-8 bytes of its target text, not over the
                // file it points at, and is compared case-insensitively with the stored hex
                // digest; with no stored hash, any target passes.
                byte[] target = Files.readSymbolicLink(p).toString().getBytes(IO.utf8());
                if (m.getHash() != null
                        && !m.getHash().equalsIgnoreCase(Hex.encodeHexString(IO.sha256Digester().digest(target)))) {
                    return VerifyResult.failed(path, "Link target differs", null);
                }
                return VerifyResult.ok(path);
            }
            case FILE : {
                long length = f.length();
                // Length is compared first, so a size mismatch is reported without reading the
                // content.
                if (length != m.getLength()) {
                    return VerifyResult.failed(path, "Size differs",
                        "expected " + m.getLength() + " bytes, found " + length);
                }
                if (m.getHash() != null) {
                    String actual;
                    try {
                        actual = DigestUtil.getHexDigest(f, DIGEST_ALGORITHM);
                    }
                    catch (NoSuchAlgorithmException e) {
                        // Every Java platform must support SHA-256, so this failure is not
                        // expected.
                        throw new IllegalStateException(e);
                    }
                    if (!m.getHash().equalsIgnoreCase(actual)) {
                        return VerifyResult.failed(path, "Content differs",
                            "expected digest " + m.getHash() + ", found " + actual);
                    }
                }
                return VerifyResult.ok(path);
            }
            default :
                throw new RuntimeException("Missing case: " + m.getType());
        }
    }

    /**
     * Deletes a file, a symbolic link (not its target) or a directory with its content.
     */
    protected void delete(File f) throws IOException {
        IO.delete(f);
    }

    /**
     * Maps the lister's file kinds to metadata types; any other kind matches nothing.
     */
    protected boolean isSameType(TypedFile tf, FileMetadata m) {
        switch (tf.type()) {
            case DIRECTORY :
                return m.getType() == FileMetadata.Type.DIRECTORY;
            case REGULAR :
                return m.getType() == FileMetadata.Type.FILE;
            case SYMLINK :
                return m.getType() == FileMetadata.Type.SYMLINK;
            default :
                return false;
        }
    }

    protected boolean isSameType(File f, FileMetadata m) {
        Path p = f.toPath();
        // Checked before isDirectory and isRegularFile, which follow links; otherwise a link to a
        // directory would match DIRECTORY instead of SYMLINK.
        if (Files.isSymbolicLink(p)) {
            return m.getType() == FileMetadata.Type.SYMLINK;
        }
        if (Files.isDirectory(p)) {
            return m.getType() == FileMetadata.Type.DIRECTORY;
        }
        if (Files.isRegularFile(p)) {
            return m.getType() == FileMetadata.Type.FILE;
        }
        // Other kinds of entry, such as a device file, match no metadata type.
        return false;
    }
}
