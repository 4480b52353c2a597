package com.torrotix.codestation2.common.aggregate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of one aggregate item: reads exactly getItem().getLength() bytes from the item's
 * data file, starting at the item's offset. Closing it closes the data file.
 */
public class AggregateInputStream extends InputStream {

    private final AggregateItem item;
    private final InputStream data;    // Positioned at the item's offset; null for empty content
    private long remaining;

    AggregateInputStream(AggregateItem item, InputStream data) {
        this.item = item;
        this.data = data;
        this.remaining = item.getLength();
    }

    /**
     * @return the item whose content this stream reads
     */
    public AggregateItem getItem() {
        return this.item;
    }

    @Override
    public int read()
    throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);

        return (n == -1) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len)
    throws IOException {
        if (len == 0) {
            return 0;
        }
        if (this.remaining <= 0) {
            return -1;
        }

        int n = this.data.read(b, off, (int) Math.min(len, this.remaining));

        // The data file ends before the item does.
        if (n == -1) {
            throw new EOFException("Data of " + this.item.getPath() + " is cut short in "
                    + this.item.getDataFileName());
        }

        this.remaining -= n;
        return n;
    }

    @Override
    public int available()
    throws IOException {
        if (this.remaining <= 0) {
            return 0;
        }

        return (int) Math.min(this.data.available(), this.remaining);
    }

    @Override
    public void close()
    throws IOException {
        this.remaining = 0;

        if (this.data != null) {
            this.data.close();
        }
    }
}
