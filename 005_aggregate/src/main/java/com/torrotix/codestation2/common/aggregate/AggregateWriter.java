package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Updates an aggregate. Changes are made to an in-memory copy of the table, and the content of all
 * items written is appended to one new data file in the temp directory. close() moves that data
 * file into the perm directory, applies data file renames, replaces the table file and deletes the
 * data files the table no longer names. abort() discards everything not yet committed. Either one
 * releases the Aggregate for the next writer.
 */
public class AggregateWriter {

    private static final int BUFFER_SIZE = 64 * 1024;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final Aggregate aggregate;
    private final ItemTableRW table;
    private final File permDir;
    private final File tempDir;
    private final File tableFile;
    private final Set<String> startNames;   // Data files the table named when this writer opened
    private final Map<String, String> renaming = new LinkedHashMap<String, String>();
    private final Map<String, String> renamed = new LinkedHashMap<String, String>();

    private String dataName;                // This writer's data file, once content is written
    private File tempData;
    private OutputStream dataOut;
    private long dataLength;
    private File permData;                  // Set once the data file is in the perm directory
    private File tempTable;
    private boolean finished;


    AggregateWriter(Aggregate aggregate, ItemTableRW table, File permDir, File tempDir, File tableFile) {
        this.aggregate = aggregate;
        this.table = table;
        this.permDir = permDir;
        this.tempDir = tempDir;
        this.tableFile = tableFile;
        this.startNames = dataFileNames(table);
    }


    /**
     * Writes an item, replacing any item at the same path. The path is made valid with
     * Aggregate.unsafeSanitize(). In a meta-only aggregate, or when the type carries
     * META_ONLY_FLAG, the content is digested and measured but not stored.
     *
     * @param m
     *            Path, type and modification time of the item
     *
     * @param in
     *            Content; read to its end and left open. Null for no content.
     *
     * @param dig
     *            Digest that computes the item hash
     *
     * @return the item as recorded in the table
     */
    public AggregateItem write(AggregateItemMeta m, InputStream in, MessageDigest dig)
    throws IOException {
        checkOpen();

        String path = Aggregate.unsafeSanitize(m.getPath());
        int type = m.getType();

        if (this.table.isMetaOnly()) {
            type |= Aggregate.META_ONLY_FLAG;
        }

        boolean metaOnly = (type & Aggregate.META_ONLY_FLAG) != 0;
        long offset = this.dataLength;
        long length = 0;

        dig.reset();

        if (in != null) {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;

            while ((n = in.read(buf)) != -1) {
                dig.update(buf, 0, n);

                if (!metaOnly) {
                    dataOut().write(buf, 0, n);
                    this.dataLength += n;
                }

                length += n;
            }
        }

        String name = this.dataName;

        // Items without stored content name the zero file; readers never open it.
        if (metaOnly || length == 0) {
            name = Aggregate.ZERO_FILE_NAME;
            offset = 0;
        }

        AggregateItem item = new AggregateItem(path, type, m.getLastModified(), name, offset, length,
                toHex(dig.digest()));

        this.table.put(item);
        return item;
    }


    /**
     * Removes the item at a path.
     *
     * @return the removed item, or null if there was no item at that path
     */
    public AggregateItem delete(String path)
    throws IOException {
        checkOpen();
        return this.table.remove(Aggregate.sanitizePath(path));
    }


    public void setMetaOnly(boolean metaOnly)
    throws IOException {
        checkOpen();
        this.table.setMetaOnly(metaOnly);
    }


    /**
     * Renames data files: each key is a data file name in the table and its value the new name.
     * The table is updated now and the files in the perm directory are renamed on close().
     */
    public void renameDataFiles(Map<String, String> renaming)
    throws IOException {
        checkOpen();
        this.table.renameDataFiles(renaming);
        this.renaming.putAll(renaming);
    }


    /**
     * Commits the changes. Does nothing if the writer is already closed or aborted. If it throws,
     * call abort() to undo what was done.
     */
    public void close()
    throws IOException {
        if (this.finished) {
            return;
        }

        if (!this.permDir.isDirectory() && !this.permDir.mkdirs()) {
            throw new IOException("Cannot create " + this.permDir);
        }

        if (this.dataOut != null) {
            this.dataOut.close();
            this.dataOut = null;

            File target = new File(this.permDir, this.dataName);
            Files.move(this.tempData.toPath(), target.toPath());
            this.permData = target;
        }

        for (Map.Entry<String, String> e : this.renaming.entrySet()) {
            File from = new File(this.permDir, e.getKey());

            if (from.exists()) {
                Files.move(from.toPath(), new File(this.permDir, e.getValue()).toPath());
                this.renamed.put(e.getKey(), e.getValue());
            }
        }

        this.tempTable = newTempFile("table-");
        OutputStream out = new FileOutputStream(this.tempTable);

        try {
            this.table.write(out);
        }
        finally {
            out.close();
        }

        try {
            Files.move(this.tempTable.toPath(), this.tableFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException e) {
            Files.move(this.tempTable.toPath(), this.tableFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        this.finished = true;
        this.aggregate.writerClosed();

        // The new table is in place, so data files it no longer names can go.
        Set<String> unused = new HashSet<String>(this.startNames);

        if (this.dataName != null) {
            unused.add(this.dataName);
        }

        unused.removeAll(dataFileNames(this.table));

        for (String name : unused) {
            if (!Aggregate.isSpecialDataFile(name)) {
                new File(this.permDir, name).delete();
            }
        }
    }


    /**
     * Discards the changes not yet committed and releases the Aggregate. Does nothing after a
     * successful close().
     */
    public void abort() {
        if (this.finished) {
            return;
        }

        this.finished = true;

        try {
            if (this.dataOut != null) {
                this.dataOut.close();
            }
        }
        catch (IOException swallow) {
        }

        deleteQuietly(this.tempData);
        deleteQuietly(this.permData);
        deleteQuietly(this.tempTable);

        for (Map.Entry<String, String> e : this.renamed.entrySet()) {
            new File(this.permDir, e.getValue()).renameTo(new File(this.permDir, e.getKey()));
        }

        this.aggregate.writerClosed();
    }


    private void checkOpen() {
        if (this.finished) {
            throw new IllegalStateException("writer closed");
        }
    }


    private OutputStream dataOut()
    throws IOException {
        if (this.dataOut == null) {
            this.dataName = "data-" + UUID.randomUUID();
            this.tempData = newTempFile(this.dataName + "-");
            this.dataOut = new BufferedOutputStream(new FileOutputStream(this.tempData), BUFFER_SIZE);
        }

        return this.dataOut;
    }


    private File newTempFile(String prefix)
    throws IOException {
        if (!this.tempDir.isDirectory() && !this.tempDir.mkdirs()) {
            throw new IOException("Cannot create " + this.tempDir);
        }

        return new File(this.tempDir, prefix + UUID.randomUUID() + ".tmp");
    }


    private static void deleteQuietly(File f) {
        if (f != null) {
            f.delete();
        }
    }


    private static Set<String> dataFileNames(ItemTable table) {
        Set<String> names = new HashSet<String>();

        for (AggregateItem item : table) {
            names.add(item.getDataFileName());
        }

        return names;
    }


    private static String toHex(byte[] bytes) {
        char[] c = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            c[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            c[2 * i + 1] = HEX[bytes[i] & 0xf];
        }

        return new String(c);
    }
}
