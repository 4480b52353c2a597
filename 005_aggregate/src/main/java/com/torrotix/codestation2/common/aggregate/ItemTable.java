package com.torrotix.codestation2.common.aggregate;

/**
 * The table of an aggregate: its items by path, in the order they were first written.
 */
public interface ItemTable extends Iterable<AggregateItem> {

    /**
     * @param path
     *            Sanitized item path
     *
     * @return the item at that path, or null if there is none
     */
    AggregateItem get(String path);

    /**
     * @return true if the aggregate records metadata only and holds no item content
     */
    boolean isMetaOnly();
}
