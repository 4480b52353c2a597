package com.torrotix.codestation2.common.aggregate;

/**
 * Selects items of an aggregate by path.
 */
public interface PathFilter {

    /**
     * @param path
     *            Sanitized path of an item
     *
     * @return true if the item belongs to the filtered view
     */
    boolean accept(String path);
}
