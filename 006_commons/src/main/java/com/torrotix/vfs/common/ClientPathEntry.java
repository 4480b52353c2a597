/*
 * Builds the per-path records a client uploads and moves them to and from JSON.
 * createPathEntriesFromFileSystem lists a base directory through FileListerBuilder and digests
 * each regular file's content, or each symbolic link's target text, with a fresh MessageDigest.
 * toJSON writes an entry, and fromJSON reads one back. Last-modified time, hash and mode are
 * optional in both directions: they are written only when non-null and come back as null when
 * their key is absent. Length is always written, and is read as 0 when missing.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.io.output.NullOutputStream;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One path of a client's upload, as sent to the server in JSON: the relative path ('/'
 * separators), its type, length, last-modified time, content hash (none for directories) and,
 * when recorded, its Unix mode. A symbolic link's content is its target path in UTF-8.
 */
public class ClientPathEntry {

    /**
     * toJSON and fromJSON must use these same key names, or a round trip silently drops the field.
     */
    private static final String PATH = "path";
    private static final String TYPE = "type";
    private static final String LENGTH = "length";
    private static final String LAST_MODIFIED = "lastModified";
    private static final String CONTENT_HASH = "contentHash";
    private static final String MODE = "mode";

    private final String path;
    private final FileType type;
    private final long length;
    /**
     * Boxed so that an entry read from JSON without "lastModified" can hold null; toJSON then
     * leaves the key out.
     */
    private final Long lastModified;
    private final Hash contentHash;
    private final UnixPermissions permissions;

    public ClientPathEntry(String path, FileType type, long length, Long lastModified,
            Hash contentHash, UnixPermissions permissions) {
        this.path = path;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.contentHash = contentHash;
        this.permissions = permissions;
    }

    /**
     * Lists the base directory with the given options and makes one entry per path, hashing
     * each file's content with digestAlgorithm (e.g. "SHA-256").
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystem(File base, String[] includes,
            String[] excludes, FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions, FileListerBuilder.Symlinks symlinks,
            String digestAlgorithm) throws IOException, NoSuchAlgorithmException {
        // Each option array and mode is handed to the lister unchanged, and result[i] is built
        // from the i-th listed file, so the output keeps the lister's order.
        FileListerBuilder builder = new FileListerBuilder(base);
        builder.include(includes);
        builder.exclude(excludes);
        builder.directories(directories);
        builder.permissions(permissions);
        builder.symlinks(symlinks);
        List<TypedFile> files = builder.build().list();

        ClientPathEntry[] result = new ClientPathEntry[files.size()];
        for (int i = 0; i < result.length; i++) {
            TypedFile typedFile = files.get(i);
            File file = typedFile.translate(base);
            UnixPermissions perms = typedFile.permissionView(UnixPermissions.class);
            long length = 0;
            Hash hash = null;
            // A new digest for each path keeps one path's bytes out of the next hash. With an
            // empty listing the loop never runs, so an unknown algorithm name raises no
            // NoSuchAlgorithmException.
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            switch (typedFile.type()) {
                case REGULAR:
                    length = file.length();
                    // The whole file is read into the digest and the copied bytes are discarded.
                    // The length comes from File.length() before the read, not from the number of
                    // bytes digested.
                    IO.copyAndDigest(file, NullOutputStream.NULL_OUTPUT_STREAM, digest);
                    hash = Hash.hashForMessageDigest(digest);
                    break;
                case SYMLINK:
                    // The length is the UTF-8 byte count of the target, so "a/é" gives 4 (é takes
                    // two bytes). The Hash is labelled with the digestAlgorithm string as passed,
                    // not with digest.getAlgorithm().
                    byte[] target = typedFile.linkPath().getBytes(IO.utf8());
                    length = target.length;
                    hash = new Hash(digestAlgorithm, digest.digest(target));
                    break;
                // Directories and any other type keep length 0 and a null hash, which is what
                // toJSON relies on to omit "contentHash".
                default:
                    break;
            }
            // File.lastModified() returns 0 when the time cannot be read. Because it is autoboxed,
            // entries built here never have a null lastModified.
            result[i] = new ClientPathEntry(typedFile.path(), typedFile.type(), length,
                    file.lastModified(), hash, perms);
        }
        return result;
    }

    public static ClientPathEntry fromJSON(JSONObject json) throws JSONException {
        // Malformed hash text throws IllegalArgumentException from Hash.hashForString. A missing
        // "path" or "type" throws JSONException, and an unknown type name throws
        // IllegalArgumentException from FileType.valueOf.
        Long lastModified = json.has(LAST_MODIFIED) ? json.getLong(LAST_MODIFIED) : null;
        Hash hash = json.has(CONTENT_HASH) ? Hash.hashForString(json.getString(CONTENT_HASH)) : null;
        // Only the numeric mode travels in JSON, so the two other constructor arguments are null
        // in any UnixPermissions read back here.
        UnixPermissions perms = json.has(MODE)
                ? new UnixPermissions(null, null, json.getInt(MODE)) : null;
        return new ClientPathEntry(json.getString(PATH), FileType.valueOf(json.getString(TYPE)),
                json.optLong(LENGTH, 0), lastModified, hash, perms);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PATH, path);
        // The enum constant name is written, which is exactly what FileType.valueOf in fromJSON
        // accepts.
        json.put(TYPE, type.name());
        json.put(LENGTH, length);
        if (lastModified != null) {
            json.put(LAST_MODIFIED, lastModified.longValue());
        }
        if (contentHash != null) {
            json.put(CONTENT_HASH, contentHash.toString());
        }
        if (permissions != null) {
            json.put(MODE, permissions.getMode());
        }
        return json;
    }

    public String getPath() {
        return path;
    }

    public FileType getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public Long getLastModified() {
        return lastModified;
    }

    /**
     * Null for directories.
     */
    public Hash getContentHash() {
        return contentHash;
    }

    /**
     * The recorded permissions in the given form (UnixPermissions), or null.
     */
    public <T> T getPermissionView(Class<T> viewType) {
        // The isInstance check turns a mismatched view type into null instead of a
        // ClassCastException; a supertype such as Object.class still matches.
        if (permissions != null && viewType.isInstance(permissions)) {
            return viewType.cast(permissions);
        }
        return null;
    }
}
