package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory item table that can be read from and written to the table file.
 * <p>
 * The table file holds, in big-endian binary form: the int MAGIC, a boolean meta-only flag, the
 * item count, and then for each item its path, type, modification time, data file name, offset,
 * length and hash.
 */
public class ItemTableRW implements ItemTable {

    static final int MAGIC = 0x41475431; // "AGT1"

    private final Map<String, AggregateItem> items = new LinkedHashMap<String, AggregateItem>();
    private boolean metaOnly;

    @Override
    public AggregateItem get(String path) {
        return this.items.get(path);
    }

    @Override
    public boolean isMetaOnly() {
        return this.metaOnly;
    }

    void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }

    /**
     * Adds an item, replacing any item at the same path. A replaced item keeps its place in the
     * table order.
     */
    void put(AggregateItem item) {
        this.items.put(item.getPath(), item);
    }

    /**
     * @return the removed item, or null if there was no item at that path
     */
    AggregateItem remove(String path) {
        return this.items.remove(path);
    }

    /**
     * Points every item whose data file is a key of the map at the data file named by its value.
     */
    void renameDataFiles(Map<String, String> renaming) {
        for (Map.Entry<String, AggregateItem> e : this.items.entrySet()) {
            String name = renaming.get(e.getValue().getDataFileName());

            if (name != null) {
                e.setValue(e.getValue().withDataFileName(name));
            }
        }
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        return Collections.unmodifiableCollection(this.items.values()).iterator();
    }

    /**
     * Replaces the content of this table with that of a table file. A missing file gives an empty
     * table, as for an aggregate that has not been written yet.
     */
    public void read(File file)
    throws IOException {
        if (!file.exists()) {
            this.items.clear();
            this.metaOnly = false;
            return;
        }

        InputStream in = new FileInputStream(file);

        try {
            read(in);
        }
        finally {
            in.close();
        }
    }

    /**
     * Replaces the content of this table with a table read from a stream. The stream is not closed.
     *
     * @throws IOException
     *             If the data is not a table, is cut short, or names an invalid path
     */
    public void read(InputStream in)
    throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));

        try {
            if (din.readInt() != MAGIC) {
                throw new IOException("Not an aggregate table");
            }

            boolean readMetaOnly = din.readBoolean();
            int count = din.readInt();
            Map<String, AggregateItem> read = new LinkedHashMap<String, AggregateItem>();

            for (int i = 0; i < count; i++) {
                String path = din.readUTF();

                if (!Aggregate.isPathValid(path)) {
                    throw new IOException("Invalid path in aggregate table: " + path);
                }

                int type = din.readInt();
                long lastModified = din.readLong();
                String dataFileName = din.readUTF();
                long offset = din.readLong();
                long length = din.readLong();
                String hash = din.readUTF();

                read.put(path, new AggregateItem(path, type, lastModified, dataFileName, offset, length, hash));
            }

            this.items.clear();
            this.items.putAll(read);
            this.metaOnly = readMetaOnly;
        }
        catch (EOFException e) {
            throw new IOException("Aggregate table is truncated", e);
        }
    }

    /**
     * Writes this table in table file form. The stream is flushed, not closed.
     */
    void write(OutputStream out)
    throws IOException {
        DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(out));

        dout.writeInt(MAGIC);
        dout.writeBoolean(this.metaOnly);
        dout.writeInt(this.items.size());

        for (AggregateItem item : this.items.values()) {
            dout.writeUTF(item.getPath());
            dout.writeInt(item.getType());
            dout.writeLong(item.getLastModified());
            dout.writeUTF(item.getDataFileName());
            dout.writeLong(item.getOffset());
            dout.writeLong(item.getLength());
            dout.writeUTF(item.getHash());
        }

        dout.flush();
    }
}
