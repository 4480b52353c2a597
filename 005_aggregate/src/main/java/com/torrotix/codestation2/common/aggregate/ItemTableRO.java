/*
 * Forwards get(), isMetaOnly() and iteration to the wrapped table, so later changes to that table
 * show through this view.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;

/**
 * A read-only view of another item table.
 */
public class ItemTableRO implements ItemTable {

    private final ItemTable table;

    public ItemTableRO(ItemTable table) {
        this.table = table;
    }

    @Override
    public AggregateItem get(String path) {
        return this.table.get(path);
    }

    @Override
    public boolean isMetaOnly() {
        return this.table.isMetaOnly();
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> it = this.table.iterator();

        // The iterator does not override remove(), so the Iterator default throws
        // UnsupportedOperationException and callers cannot delete items through this view.
        return new Iterator<AggregateItem>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public AggregateItem next() {
                return it.next();
            }
        };
    }
}
