/*
 * Describes one path of an artifact set and converts it to and from JSON. toJSON gives the public
 * form without the content location; toStoredJSON adds the blob ID for the manifest, and fromJSON
 * reads that stored form back, blob ID included. sanitizePath gives the canonical path form used
 * as a manifest key. Path, length and blob ID have package-private setters, so only the store sets
 * them.
 */
package com.ibm.uclab.csrepl.codestation;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One path of an artifact set: its type, '/'-separated relative path, length, time, SHA-256
 * digest (hex) and the optional attributes kept with it (charset of text files, Unix owner and
 * mode, free user attributes, z/OS deployment attributes). A metadata-only entry has no content.
 */
public class FileMetadata {

    public enum Type {
        FILE,
        DIRECTORY,
        SYMLINK
    }

    /**
     * Type is fixed at construction; every other field can change after it.
     */
    private final Type type;
    private String path;
    private long length;
    private long lastModified;
    private String hash;
    private String charset;
    private String unixUser;
    private String unixGroup;
    /**
     * Kept as Integer so an unknown mode (null) differs from mode 0.
     */
    private Integer unixMode;
    private boolean metaOnly;
    private JSONObject userAttributes;
    private String zosContainerType;
    private String zosDeployType;
    private String zosDeployAction;
    /** The blob that holds the content, if any. */
    private UUID blobId;

    /**
     * Rejects a missing type or path but does not make the path canonical; the builder and
     * assembler do that before storing.
     */
    public FileMetadata(Type type, String path, long length) {
        if (type == null || path == null) {
            throw new IllegalArgumentException("A file needs a type and a path");
        }
        this.type = type;
        this.path = path;
        this.length = length;
    }

    /**
     * The canonical form of a relative path: '/' separators, no leading, trailing or doubled
     * slashes, no "." segments.
     *
     * @throws IllegalArgumentException for an empty path or one with ".." segments
     */
    public static String sanitizePath(String path) {
        // Trace: "./a\\b//c/" turns into "./a/b//c/"; the ".", empty and trailing segments drop
        // out, giving "a/b/c". "a/../b" throws, and "/" or "." leaves nothing and throws as empty.
        if (path == null) {
            throw new IllegalArgumentException("No path");
        }
        StringBuilder sb = new StringBuilder();
        // Backslashes become separators before splitting; leading and doubled slashes yield empty
        // segments, which are skipped.
        for (String seg : path.replace('\\', '/').split("/")) {
            if (seg.length() == 0 || seg.equals(".")) {
                continue;
            }
            if (seg.equals("..")) {
                throw new IllegalArgumentException("Path leaves its base: " + path);
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(seg);
        }
        if (sb.length() == 0) {
            throw new IllegalArgumentException("Empty path: " + path);
        }
        return sb.toString();
    }

    public Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    public long getLength() {
        return length;
    }

    void setLength(long length) {
        this.length = length;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The SHA-256 digest of the content in hex, or null.
     */
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getUnixUser() {
        return unixUser;
    }

    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    public String getUnixGroup() {
        return unixGroup;
    }

    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    public Integer getUnixMode() {
        return unixMode;
    }

    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }

    public boolean isMetaOnly() {
        return metaOnly;
    }

    public void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }

    public JSONObject getUserAttributes() {
        return userAttributes;
    }

    public void setUserAttributes(JSONObject userAttributes) {
        this.userAttributes = userAttributes;
    }

    public String getZosContainerType() {
        return zosContainerType;
    }

    public void setZosContainerType(String zosContainerType) {
        this.zosContainerType = zosContainerType;
    }

    public String getZosDeployType() {
        return zosDeployType;
    }

    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }

    public String getZosDeployAction() {
        return zosDeployAction;
    }

    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    UUID getBlobId() {
        return blobId;
    }

    void setBlobId(UUID blobId) {
        this.blobId = blobId;
    }

    /**
     * The metadata as JSON (without the storage location of the content).
     */
    public JSONObject toJSON() throws JSONException {
        // Type is written by enum name, and length and time always appear; putOpt leaves out null
        // fields, and metaOnly appears only when true.
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.put("path", path);
        json.put("length", length);
        json.put("lastModified", lastModified);
        json.putOpt("hash", hash);
        json.putOpt("charset", charset);
        json.putOpt("unixUser", unixUser);
        json.putOpt("unixGroup", unixGroup);
        json.putOpt("unixMode", unixMode);
        if (metaOnly) {
            json.put("metaOnly", true);
        }
        json.putOpt("userAttributes", userAttributes);
        json.putOpt("zosContainerType", zosContainerType);
        json.putOpt("zosDeployType", zosDeployType);
        json.putOpt("zosDeployAction", zosDeployAction);
        return json;
    }

    /**
     * The stored form: the JSON form with the blob that holds the content.
     */
    JSONObject toStoredJSON() throws JSONException {
        JSONObject json = toJSON();
        if (blobId != null) {
            // Written as the UUID's string form, which fromJSON parses back with UUID.fromString.
            json.put("blobId", blobId.toString());
        }
        return json;
    }

    static FileMetadata fromJSON(JSONObject json) throws JSONException {
        // Type and path are required: a missing key makes getString throw JSONException, and an
        // unknown type name makes Type.valueOf throw IllegalArgumentException. The stored path is
        // taken as it is.
        FileMetadata m = new FileMetadata(Type.valueOf(json.getString("type")),
            json.getString("path"), json.optLong("length", 0L));
        m.lastModified = json.optLong("lastModified", 0L);
        m.hash = optString(json, "hash");
        m.charset = optString(json, "charset");
        m.unixUser = optString(json, "unixUser");
        m.unixGroup = optString(json, "unixGroup");
        // Checking has() keeps a missing mode as null rather than 0.
        m.unixMode = json.has("unixMode") ? Integer.valueOf(json.getInt("unixMode")) : null;
        m.metaOnly = json.optBoolean("metaOnly", false);
        m.userAttributes = json.optJSONObject("userAttributes");
        m.zosContainerType = optString(json, "zosContainerType");
        m.zosDeployType = optString(json, "zosDeployType");
        m.zosDeployAction = optString(json, "zosDeployAction");
        String bid = optString(json, "blobId");
        // A malformed ID string makes UUID.fromString throw IllegalArgumentException.
        m.blobId = bid == null ? null : UUID.fromString(bid);
        return m;
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        // A missing key and a JSON null both give null.
        return json.isNull(key) ? null : json.getString(key);
    }

    @Override
    public String toString() {
        // For example "FILE:a/b" or "DIRECTORY:src".
        return type + ":" + path;
    }
}
