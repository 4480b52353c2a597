package com.torrotix.codestation2.common.aggregate;

/**
 * An item recorded in an aggregate table: its metadata and where its content lies, as a byte range
 * of a data file under the aggregate's directory.
 */
public class AggregateItem extends AggregateItemMeta {

    private final String dataFileName;
    private final long offset;
    private final long length;
    private final String hash;

    AggregateItem(String path, int type, long lastModified, String dataFileName, long offset, long length,
            String hash) {
        super(path, type, lastModified);
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
        this.hash = hash;
    }

    /**
     * @return a copy of this item whose content lies in another data file at the same offset
     */
    AggregateItem withDataFileName(String name) {
        return new AggregateItem(getPath(), getType(), getLastModified(), name, this.offset, this.length, this.hash);
    }

    /**
     * @return the name of the data file, relative to the aggregate directory
     */
    public String getDataFileName() {
        return this.dataFileName;
    }

    /**
     * @return the offset of the content in the data file
     */
    public long getOffset() {
        return this.offset;
    }

    /**
     * @return the content length in bytes
     */
    public long getLength() {
        return this.length;
    }

    /**
     * @return the lower-case hexadecimal digest of the content
     */
    public String getHash() {
        return this.hash;
    }

    /**
     * @return true if the table records this item without its content
     */
    public boolean isMetaOnly() {
        return (getType() & Aggregate.META_ONLY_FLAG) != 0;
    }
}
