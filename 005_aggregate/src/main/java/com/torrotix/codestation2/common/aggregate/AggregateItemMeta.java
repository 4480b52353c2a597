package com.torrotix.codestation2.common.aggregate;

/**
 * What a caller tells the aggregate about an item it writes: the destination path, the item type
 * (Aggregate.FILE, DIR or SYMLINK, optionally OR-ed with Aggregate.META_ONLY_FLAG) and the
 * modification time of the original file.
 */
public class AggregateItemMeta {

    private final String path;
    private final int type;
    private final long lastModified;

    /**
     * @param path
     *            Destination path in the aggregate
     *
     * @param type
     *            Aggregate.FILE, DIR or SYMLINK; OR-ed with Aggregate.META_ONLY_FLAG to record the
     *            item without its content
     *
     * @param lastModified
     *            Modification time in milliseconds since the epoch
     */
    public AggregateItemMeta(String path, int type, long lastModified) {
        this.path = path;
        this.type = type;
        this.lastModified = lastModified;
    }

    public String getPath() {
        return this.path;
    }

    public int getType() {
        return this.type;
    }

    public long getLastModified() {
        return this.lastModified;
    }
}
