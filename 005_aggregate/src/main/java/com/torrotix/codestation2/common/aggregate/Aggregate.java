package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Aggregate {

    public static final String FILE_TABLE_NAME = ".torrotix-file-table";
    public static final String ZERO_FILE_NAME = ".torrotix-zero";
    public static final int FILE = 1;
    public static final int DIR = 2;
    public static final int SYMLINK = 3;
    /**
     * This is the int sign bit, OR-ed onto a base type. Mask it off with ~META_ONLY_FLAG before
     * comparing against FILE, DIR or SYMLINK.
     */
    public static final int META_ONLY_FLAG = 0x80000000;

    private File permDir;       // Absolute path
    private File tempDir;       // Absolute path
    private File tableFile;     // Absolute path
    private AggregateWriter writer;
    private StreamFactory streamFactory;
    private AggregateReaderFactory readerFactory;


    /**
     * Creates a read-only Aggregate.
     *
     * @param permDir
     *            Permanent directory for the new aggregate. Cannot be null.
     *
     * @return the new Aggregate
     */
    public static Aggregate createReadOnly(File permDir) {
        if (permDir == null) {
            throw new NullPointerException("permDir");
        }
        // A null tempDir makes the aggregate read-only, and openWriter() will refuse it.
        return new Aggregate(permDir, null);
    }


    /**
     * Creates a read-write Aggregate.
     *
     * @param permDir
     *            Permanent directory for the new aggregate. Cannot be null.
     *
     * @param tempDir
     *            Temporary directory for the new aggregate. Cannot be null.
     *
     * @return the new Aggregate
     */
    public static Aggregate createReadWrite(File permDir, File tempDir) {
        if (permDir == null) {
            throw new NullPointerException("permDir");
        }
        if (tempDir == null) {
            throw new NullPointerException("tempDir");
        }
        return new Aggregate(permDir, tempDir);
    }


    /**
     * Creates a read-only Aggregate that reads its data through a stream
     * factory.
     *
     * @param streamFactory
     *            Stream factory.
     *
     * @return the new Aggregate
     */
    public static Aggregate createReadOnlyStreaming(StreamFactory streamFactory) {
        // With a null permDir there is no table file, so the table and data come only from
        // streamFactory.
        return new Aggregate(null, null, streamFactory);
    }


    /**
     * Creates a read-only Aggregate that reads its data through a stream
     * factory.
     *
     * @param streamFactory
     *            Stream factory.
     *
     * @param aggReaderFactory
     *            Reader factory. If null, a default factory is used.
     *
     * @return the new Aggregate
     */
    public static Aggregate createReadOnlyStreaming(StreamFactory streamFactory, AggregateReaderFactory aggReaderFactory) {
        return new Aggregate(null, null, streamFactory, aggReaderFactory);
    }


    public static String typeToString(int type) {
        String result;
        // For example, SYMLINK | META_ONLY_FLAG gives "symlink [meta-only]", and 0 gives
        // "<unknown>".
        int baseType = type & ~META_ONLY_FLAG;

        switch (baseType) {
        case Aggregate.FILE:
            result = "file";
            break;

        case Aggregate.DIR:
            result = "dir";
            break;

        case Aggregate.SYMLINK:
            result = "symlink";
            break;

        default:
            result = "<unknown>";
        }

        if ((type & META_ONLY_FLAG) != 0) {
            result += " [meta-only]";
        }

        return result;
    }


    /**
     * Determines if a file name is a special data file used by Aggregate.
     *
     * @param name
     *            Name of data file from the aggregate table
     *
     * @return True if the data file is used by Aggregate for its own
     *         administrative purposes.
     */
    public static boolean isSpecialDataFile(String name) {
        // This prefix covers both FILE_TABLE_NAME and ZERO_FILE_NAME. A null name throws
        // NullPointerException.
        return name.startsWith(".torrotix-");
    }


    static boolean isWindows() {
        // Windows is detected from the platform path separator.
        return (File.separatorChar == '\\');
    }


    static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        }
        catch (InterruptedException swallow) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Sanitizes a path string. That is, collapses instances of nonzero length
     * runs of slashes (either / or \) into a single slash character and removes
     * leading and trailing slashes.
     *
     * @param p
     *            Path string
     *
     * @return A sanitized version of the path string
     *
     * @throws IllegalArgumentException
     *             If the path is empty
     */
    public static String sanitizePath(String p) {
        // A null path throws NullPointerException and an empty path throws
        // IllegalArgumentException from this check.
        if (isPathSanitized(p)) {
            // Quick check: already sanitized paths are returned unchanged.
            return p;
        }

        int len = p.length();
        StringBuilder sb = new StringBuilder(len);
        int i = 0;

        while (i < len) {
            char c = p.charAt(i);

            if (c == '/' || c == '\\') {
                int j = skipSlashes(p, i);

                // Runs of slashes at the start or end are dropped, and inner runs become a single
                // '/'. For example, "//a\\\\b/" becomes "a/b".
                if (i > 0 && j < len) {
                    sb.append('/');
                }

                i = j;
            }
            else {
                sb.append(c);
                ++i;
            }
        }

        p = sb.toString();

        // Input made only of slashes, such as "///", reduces to "" and is rejected here.
        if (p.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }

        return p;
    }


    /**
     * Returns the index of the first character after the slash run that starts at i, or the string
     * length if the run reaches the end.
     */
    private static int skipSlashes(String path, int i) {
        for (; i < path.length(); i++) {
            final char c = path.charAt(i);

            if (!(c == '/' || c == '\\')) {
                return i;
            }
        }

        return i;
    }


    /**
     * Checks to see if a path is properly sanitized. That is, it has no
     * backslashes, has no double slashes, and doesn't begin or end with a
     * slash.
     *
     * @param p
     *            Path string
     *
     * @return True if the path string is properly sanitized
     */
    public static boolean isPathSanitized(String p) {
        if (p == null) {
            throw new NullPointerException("path");
        }

        final int last = p.length() - 1;
        // This is true only while the previous character was '/'. Any second slash in a row fails,
        // as does a slash at either end.
        boolean previousIsSlash = false;

        for (int i = 0; i < p.length(); i++) {
            final char c = p.charAt(i);

            if (c == '\\') {
                return false;
            }
            else if (c == '/') {
                if (previousIsSlash) {
                    return false;
                }
                else if (i == 0 || i == last) {
                    return false;
                }

                previousIsSlash = true;
            }
            else {
                previousIsSlash = false;
            }
        }

        // This check comes after the loop, so an empty path throws rather than returning true. A
        // null path has already thrown NullPointerException.
        if (p.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }

        return true;
    }


    /**
     * Tests if a path is valid. This is somewhat stricter than
     * isPathSanitized(): a sanitized path is additionally rejected if it
     * contains "." or ".." segments.
     * <p>
     * Valid paths can be considered safe. Invalid paths should be immediately
     * rejected as potential threats.
     *
     * @param p
     *            Path string
     *
     * @return True if the path is valid for Aggregate
     */
    public static boolean isPathValid(String p) {
        if (p == null) {
            return false;
        }
        else if (p.length() == 0) {
            return false;
        }
        else if (!isPathSanitized(p)) {
            return false;
        }
        else if (p.startsWith("../")) {
            // Because the path is already sanitized, these prefix, suffix and infix checks catch
            // every "." or ".." segment.
            return false;
        }
        else if (p.endsWith("/..")) {
            return false;
        }
        else if (p.startsWith("./")) {
            return false;
        }
        else if (p.endsWith("/.")) {
            return false;
        }
        else if (p.contains("/../")) {
            return false;
        }
        else if (p.contains("/./")) {
            return false;
        }
        else if (p.equals("..")) {
            return false;
        }
        else if (p.equals(".")) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Renders a string safe for Aggregate. Any path string can be passed
     * to unsafeSanitize() to get a valid one back.
     * <p>
     * "." and ".." segments are stripped rather than resolved, so this
     * function will not return a normalized form.
     * <p>
     * If no valid relative path exists for the string, or "." or ".." was
     * provided directly, a randomly chosen file under the aggregate root is
     * returned. If no progress is made, a random file will be chosen.
     *
     * @param p
     *            Path string
     *
     * @return a path relative to the aggregate root.
     */
    static String unsafeSanitize(String p) {
        String previous = null;

        // A pass can leave a path unchanged, because replaceAll does not rescan overlapping
        // matches. For example, "a/../../b" becomes "a/../b", which is still invalid, and the next
        // check then returns a random name.
        while (!isPathValid(p)) {
            if (p == null) {
                return "file-" + UUID.randomUUID();
            }
            else if (p.equals(previous)) {
                // No progress made, perhaps there is too much noise.
                return "file-" + UUID.randomUUID();
            }

            p = p.replaceAll("^\\.\\./", "");
            p = p.replaceAll("^\\./", "");
            p = p.replaceAll("/\\.\\.$", "");
            p = p.replaceAll("/\\.$", "");
            p = p.replaceAll("/\\./", "/");
            p = p.replaceAll("/\\.\\./", "/");

            p = p.replaceAll("/+", "/");
            p = p.replaceAll("^/", "");
            p = p.replaceAll("/$", "");

            // If stripping leaves ".", "..", or nothing, no usable relative path remains.
            if (p.equals("..")) {
                return "file-" + UUID.randomUUID();
            }
            else if (p.equals(".")) {
                return "file-" + UUID.randomUUID();
            }
            else if (p.length() == 0) {
                return "file-" + UUID.randomUUID();
            }

            previous = p;

            // Backslashes only become '/' here, so "." and ".." segments written with backslashes
            // are stripped on the next pass. For example, "..\\a" becomes "../a" and then "a".
            try {
                p = sanitizePath(p);
            }
            catch (IllegalArgumentException e) {
                // Only slashes remained, so no usable relative path is left.
                return "file-" + UUID.randomUUID();
            }
        }

        return p;
    }


    /**
     * Creates a new Aggregate.
     * <p>
     * The Aggregate will access its data files relative to permDir and its
     * table file under permDir under the name of FILE_TABLE_NAME.
     */
    public Aggregate(File permDir, File tempDir) {
        this(permDir, tempDir, null);
    }


    /**
     * Creates a new Aggregate.
     * <p>
     * The Aggregate will access its data files relative to permDir and its
     * table file under permDir under the name of FILE_TABLE_NAME.
     *
     * @param permDir
     *            Permanent directory of the aggregate, or null if this is
     *            strictly a streaming aggregate
     *
     * @param tempDir
     *            Temporary directory, or null if this is a read-only aggregate
     *
     * @param streamFactory
     *            Stream factory if streaming I/O is supported, or null if basic
     *            File I/O is supported
     */
    public Aggregate(File permDir, File tempDir, StreamFactory streamFactory) {
        this(permDir, tempDir, streamFactory, null);
    }


    /**
     * Creates a new Aggregate.
     * <p>
     * The Aggregate will access its data files relative to permDir and its
     * table file under permDir under the name of FILE_TABLE_NAME.
     *
     * @param permDir
     *            Permanent directory of the aggregate, or null if this is
     *            strictly a streaming aggregate
     *
     * @param tempDir
     *            Temporary directory, or null if this is a read-only aggregate
     *
     * @param streamFactory
     *            Stream factory if streaming I/O is supported, or null if basic
     *            File I/O is supported
     *
     * @param readerFactory
     *            If non-null, specifies a reader factory used when reading
     *            data. A default factory is used if null.
     */
    public Aggregate(File permDir, File tempDir, StreamFactory streamFactory, AggregateReaderFactory readerFactory) {
        // Both directories are made absolute once, here, so later relative lookups do not depend
        // on the working directory.
        if (permDir != null) {
            permDir = permDir.getAbsoluteFile();
        }
        if (tempDir != null) {
            tempDir = tempDir.getAbsoluteFile();
        }

        this.permDir = permDir;
        this.tempDir = tempDir;
        this.streamFactory = streamFactory;

        // tableFile stays null when permDir is null. readTable() and exists() treat that as a
        // streaming aggregate.
        if (permDir != null) {
            this.tableFile = new File(permDir, FILE_TABLE_NAME);
        }

        if (readerFactory == null) {
            // The default factory reads permDir and streamFactory from this Aggregate each time a
            // reader is opened.
            this.readerFactory = new AggregateReaderFactory() {
                @Override
                public AggregateReader openReader(ItemTable table)
                throws IOException {
                    return new AggregateReaderImpl(Aggregate.this.permDir, table, Aggregate.this.streamFactory);
                }
            };
        }
        else {
            this.readerFactory = readerFactory;
        }
    }


    /**
     * Gets the File location of the table file. Does not test for existence.
     *
     * @return the File object for the table file
     */
    public File getTableFile() {
        return this.tableFile;
    }


    /**
     * Gets a list of all data file names in this aggregate.
     *
     * @return A list of files for recorded data in the aggregate
     *
     * @throws IOException
     *             If there was a problem reading the table
     */
    public List<File> getDataFiles()
    throws IOException {
        // Streaming aggregates have no local data files, so an empty list is returned without
        // reading the table.
        if (this.permDir == null) {
            return new ArrayList<File>();
        }

        // A Set is used because several items may name the same data file. Each file is listed
        // once.
        Set<String> names = new HashSet<String>();
        ItemTableRW table = readTable();

        for (AggregateItem item : table) {
            names.add(item.getDataFileName());
        }

        List<File> files = new ArrayList<File>();

        for (String name : names) {
            File f = new File(this.permDir, name);

            // Names whose file is missing or is not a regular file are left out.
            if (f.isFile()) {
                files.add(f);
            }
        }

        return files;
    }


    public void renameDataFiles(Map<String, String> renaming)
    throws IOException {
        AggregateWriter writer = openWriter();

        // close() runs even when renaming fails, so the writer slot on this Aggregate is released.
        try {
            writer.renameDataFiles(renaming);
        }
        finally {
            writer.close();
        }
    }


    /**
     * @return true if the aggregate table file exists and is a regular file.
     *         Otherwise, false.
     */
    public boolean exists() {
        // Streaming aggregates have no table file and always report false.
        if (this.tableFile == null) {
            return false;
        }

        int timeout = 25;
        int tries = 0;
        boolean result;

        // Only a negative result on Windows is rechecked. That allows at most two checks and one
        // 25 ms pause, and elsewhere the first answer is final.
        for (;;) {
            tries++;
            result = this.tableFile.isFile();

            if (result || !isWindows() || tries >= 2) {
                return result;
            }

            sleep(timeout);
            timeout *= 2;
        }
    }


    public File getPermDir() {
        return permDir;
    }


    public File getTempDir() {
        return tempDir;
    }


    /**
     * Acquires an ItemTable.
     *
     * @param filter
     *            Filter to apply
     */
    public ItemTable getTable(PathFilter filter)
    throws IOException {
        // A null filter gives a read-only view of the whole table.
        if (filter == null) {
            return new ItemTableRO(readTable());
        }
        else {
            return new ItemTableFiltered(readTable(), filter);
        }
    }


    /**
     * Opens an input stream to a particular entry in this Aggregate.
     * <p>
     * Enables lookup-by-path for clients that only have a path and no
     * concept of AggregateItems.
     *
     * @param path
     *            Path in the aggregate we want to read
     *
     * @return AggregateInputStream open to the data for that path
     *
     * @throws IOException
     *             If something went wrong opening the stream
     */
    public AggregateInputStream read(String path)
    throws IOException {
        AggregateReader r = openReader(null);

        try {
            return r.read(path);
        }
        finally {
            r.close();
        }
    }


    public AggregateReader openReader(PathFilter filter)
    throws IOException {
        return this.readerFactory.openReader(getTable(filter));
    }


    public boolean isMetaOnly()
    throws IOException {
        return readTable().isMetaOnly();
    }


    public void setMetaOnly(boolean metaOnly)
    throws IOException {
        AggregateWriter w = openWriter();

        // abort() runs on every path, including after a successful close(). So if setMetaOnly or
        // close throws, the writer is still aborted.
        try {
            w.setMetaOnly(metaOnly);
            w.close();
        }
        finally {
            w.abort();
        }
    }


    /**
     * Opens a writer which can be used to update the aggregate table and data.
     * The caller must call close() on the Aggregate writer when done. There can
     * be only one Writer open on an Aggregate at any given time.
     *
     * @throws IOException
     *             if the writer cannot be open
     */
    public AggregateWriter openWriter()
    throws IOException {
        // At most one writer exists at a time. This field is cleared only by writerClosed(), so a
        // writer that is never closed blocks all further writes on this Aggregate.
        if (writer != null) {
            throw new IllegalStateException("writer already open");
        }
        else if (this.permDir == null) {
            throw new IllegalStateException("cannot write without a perm directory");
        }
        else if (this.tempDir == null) {
            throw new IllegalStateException("cannot write without a temp directory");
        }

        assert this.tableFile != null;

        // The writer starts from the table as it is on disk when opened.
        ItemTableRW table = readTable();

        return writer = new AggregateWriter(this, table, this.permDir, this.tempDir, this.tableFile);
    }


    /**
     * Writes data to the Aggregate, replacing any existing data at the given
     * path.
     * <p>
     * This is a convenience method opens a writer, performs the write, closes
     * the writer and then ensures the writer is aborted. For many writes,
     * callers should open a writer and re-use it.
     *
     * @param m
     *            Metadata: destination path and data file metadata
     *
     * @param in
     *            Stream the data to the aggregate from here
     *
     * @param dig
     *            Message digest to use
     *
     * @return the AggregateItem that was written
     *
     * @throws IOException
     *             If there is a problem writing the data
     */
    public AggregateItem write(AggregateItemMeta m, InputStream in, MessageDigest dig)
    throws IOException {
        AggregateWriter w = openWriter();

        // If write or close throws, the finally block still aborts the writer and the exception
        // propagates. abort() also runs after a successful close().
        try {
            AggregateItem item = w.write(m, in, dig);
            w.close();
            return item;
        }
        finally {
            w.abort();
        }
    }


    /**
     * Deletes the item at the specified path.
     * <p>
     * This is a convenience method opens a writer, performs the deletion, closes
     * the writer, and then aborts the writer on the way out. For many
     * deletions, callers should open a writer and re-use it.
     *
     * @param path
     *            Path of the item to be deleted
     *
     * @return the AggregateItem returned by the writer
     *
     * @throws IOException
     *             If there is a problem deleting the data
     */
    public AggregateItem delete(String path)
    throws IOException {
        AggregateItem item = null;
        AggregateWriter w = openWriter();

        // The item is returned only after close() succeeds. A failed delete or close propagates
        // after abort().
        try {
            item = w.delete(path);
            w.close();
        }
        finally {
            w.abort();
        }

        return item;
    }


    void writerClosed() {
        this.writer = null;
    }


    /**
     * Reads the table file. Populates the incore table with data.
     *
     * @exception IOException
     *                Upon IO issues
     */
    ItemTableRW readTable()
    throws IOException {
        if (this.tableFile == null && this.streamFactory == null) {
            throw new IOException("No perm directory or stream factory");
        }

        ItemTableRW table = new ItemTableRW();
        int timeout = 25; // Milliseconds
        int tries = 0;

        // Only file-based reads on Windows are retried, up to 5 attempts in all. The sleeps of 25,
        // 50, 100 and 200 ms add up to 375 ms, and then the last IOException is rethrown.
        // Streaming reads fail on the first error.
        for (;;) {
            try {
                tries++;

                // A null tableFile means there is no perm directory, so the table is read by name
                // through the stream factory.
                if (this.tableFile == null) {
                    // Handle streaming by calling
                    // StreamFactory.openInput(FILE_TABLE_NAME)
                    SeekableInputStream in =
                            this.streamFactory.openInput(FILE_TABLE_NAME);

                    try {
                        table.read(in);
                    }
                    finally {
                        in.close();
                    }
                }
                else {
                    // File-based access
                    table.read(this.tableFile);
                }

                return table;
            }
            catch (IOException e) {
                // On Windows, reading the table file can fail transiently,
                // so retry a few times with increasing delays.
                if (this.tableFile != null
                        && isWindows()
                        && tries < 5) {
                    sleep(timeout);
                    timeout *= 2;
                    continue;
                }

                throw e;
            }
        }
    }
}
