/*
 * Hides the items of another table whose path the filter rejects, without copying them. get()
 * looks the path up in the wrapped table and then filters the result, and iteration walks the
 * wrapped iterator while skipping rejected items; the meta-only flag passes through unchanged.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A read-only view of another item table that holds only the items whose path a filter accepts.
 */
public class ItemTableFiltered implements ItemTable {

    private final ItemTable table;
    private final PathFilter filter;

    public ItemTableFiltered(ItemTable table, PathFilter filter) {
        this.table = table;
        this.filter = filter;
    }

    @Override
    public AggregateItem get(String path) {
        AggregateItem item = this.table.get(path);

        // The filter tests the path stored in the found item, and a rejected item reads as absent,
        // just like a missing one.
        return (item != null && this.filter.accept(item.getPath())) ? item : null;
    }

    @Override
    public boolean isMetaOnly() {
        return this.table.isMetaOnly();
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> it = this.table.iterator();

        return new Iterator<AggregateItem>() {
            // The iterator looks one accepted item ahead from the moment it is built, and null
            // marks the end.
            private AggregateItem next = advance();

            private AggregateItem advance() {
                while (it.hasNext()) {
                    AggregateItem item = it.next();

                    if (filter.accept(item.getPath())) {
                        return item;
                    }
                }

                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public AggregateItem next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }

                AggregateItem result = next;
                // Fetching the next accepted item before returning lets hasNext() answer from the
                // field alone.
                next = advance();
                return result;
            }
        };
    }
}
