/*
 * Describes one path of a change set and writes it to a JSON object and back, for ChangeSet's own
 * toJSON and fromJSON. Only path and type are required; the other object fields may be null, are
 * then left out of the JSON, and read back as null. Entries can also be built from a client's
 * description through fromSharedPathEntry.
 */
package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

import java.nio.charset.Charset;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One path of a change set: its '/'-separated relative path, type, length, time, the hash of its
 * content in the file store (none for directories), and what else was recorded: Unix owner and
 * mode, the charset of a text file, the target of a symbolic link.
 */
public class PathEntry {

    private final String path;
    private final FileType type;
    private final long length;
    private final Long lastModified;
    private final Hash contentHash;
    private final UnixPermissions permissions;
    private final Charset charset;
    private final String linkPath;

    public PathEntry(String path, FileType type, long length, Long lastModified, Hash contentHash,
            UnixPermissions permissions, Charset charset, String linkPath) {
        // A missing path or type throws here, so getPath, getName and toString never see null.
        if (path == null || type == null) {
            throw new IllegalArgumentException("A path entry needs a path and a type");
        }
        this.path = path;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.contentHash = contentHash;
        this.permissions = permissions;
        this.charset = charset;
        this.linkPath = linkPath;
    }

    /**
     * The entry a client described (a client sends no charset or link target).
     */
    public static PathEntry fromSharedPathEntry(ClientPathEntry entry) {
        return new PathEntry(entry.getPath(), entry.getType(), entry.getLength(),
            entry.getLastModified(), entry.getContentHash(),
            entry.getPermissionView(UnixPermissions.class), null, null);
    }

    public String getPath() {
        return path;
    }

    /**
     * The last part of the path.
     */
    public String getName() {
        // With no '/' the whole path is the name; for "a/b/c.txt" i is 3, which gives "c.txt". A
        // trailing '/' gives an empty name.
        int i = path.lastIndexOf('/');
        return i < 0 ? path : path.substring(i + 1);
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

    public Hash getContentHash() {
        return contentHash;
    }

    /**
     * The recorded permissions in the given form (UnixPermissions), or null.
     */
    public <T> T getPermissionView(Class<T> viewType) {
        // Returns null both when nothing was recorded and when the stored permissions are not of
        // the asked type.
        if (permissions != null && viewType.isInstance(permissions)) {
            return viewType.cast(permissions);
        }
        return null;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getLinkPath() {
        return linkPath;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("type", type.name());
        json.put("length", length);
        json.putOpt("lastModified", lastModified);
        if (contentHash != null) {
            json.put("contentHash", contentHash.toString());
        }
        // Owner and group may be null and are then left out, but the mode is always written, and
        // fromJSON takes its presence as the sign that permissions were recorded.
        if (permissions != null) {
            json.putOpt("unixUser", permissions.getUser());
            json.putOpt("unixGroup", permissions.getGroup());
            json.put("unixMode", permissions.getMode());
        }
        if (charset != null) {
            // The charset is stored by its canonical name, which Charset.forName resolves when the
            // entry is read.
            json.put("charset", charset.name());
        }
        json.putOpt("linkPath", linkPath);
        return json;
    }

    static PathEntry fromJSON(JSONObject json) throws JSONException {
        // has() is checked first because getLong and getString throw JSONException on a missing
        // key.
        Long lastModified = json.has("lastModified") ? Long.valueOf(json.getLong("lastModified")) : null;
        Hash hash = json.has("contentHash") ? Hash.hashForString(json.getString("contentHash")) : null;
        UnixPermissions perms = json.has("unixMode")
            ? new UnixPermissions(json.optString("unixUser", null), json.optString("unixGroup", null),
                json.getInt("unixMode"))
            : null;
        // Charset.forName throws an unchecked exception for an unknown name, not a JSONException.
        Charset charset = json.has("charset") ? Charset.forName(json.getString("charset")) : null;
        // A missing length reads as 0, but a missing path or type, or a type name that is not a
        // FileType constant, makes the read fail.
        return new PathEntry(json.getString("path"), FileType.valueOf(json.getString("type")),
            json.optLong("length", 0L), lastModified, hash, perms, charset,
            json.optString("linkPath", null));
    }

    @Override
    public String toString() {
        return type + ":" + path;
    }
}
