package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The default reader. Data files are opened under permDir, or through the stream factory when there
 * is no permDir. Each read opens its own data stream, so the reader itself holds nothing open.
 */
public class AggregateReaderImpl implements AggregateReader {

    private final File permDir;
    private final ItemTable table;
    private final StreamFactory streamFactory;

    /**
     * @param permDir
     *            Directory of the data files, or null to open them through streamFactory
     *
     * @param table
     *            Table to read items from
     *
     * @param streamFactory
     *            Opens data files by name when permDir is null
     */
    public AggregateReaderImpl(File permDir, ItemTable table, StreamFactory streamFactory) {
        this.permDir = permDir;
        this.table = table;
        this.streamFactory = streamFactory;
    }

    @Override
    public ItemTable getTable() {
        return this.table;
    }

    @Override
    public AggregateInputStream read(String path)
    throws IOException {
        AggregateItem item = this.table.get(Aggregate.sanitizePath(path));

        return (item == null) ? null : read(item);
    }

    @Override
    public AggregateInputStream read(AggregateItem item)
    throws IOException {
        if (item.isMetaOnly()) {
            throw new IOException("Aggregate holds no content for " + item.getPath());
        }

        // Empty content has no data file to open.
        if (item.getLength() == 0) {
            return new AggregateInputStream(item, null);
        }

        SeekableInputStream in = openData(item.getDataFileName());

        try {
            in.seek(item.getOffset());
        }
        catch (IOException e) {
            in.close();
            throw e;
        }

        return new AggregateInputStream(item, in);
    }

    private SeekableInputStream openData(String name)
    throws IOException {
        if (this.permDir == null) {
            return this.streamFactory.openInput(name);
        }

        return new FileSeekableInputStream(new File(this.permDir, name));
    }

    @Override
    public void close() {
    }


    /**
     * A seekable stream over a local data file.
     */
    private static class FileSeekableInputStream extends SeekableInputStream {

        private final RandomAccessFile file;

        FileSeekableInputStream(File f)
        throws IOException {
            this.file = new RandomAccessFile(f, "r");
        }

        @Override
        public void seek(long pos)
        throws IOException {
            this.file.seek(pos);
        }

        @Override
        public int read()
        throws IOException {
            return this.file.read();
        }

        @Override
        public int read(byte[] b, int off, int len)
        throws IOException {
            return this.file.read(b, off, len);
        }

        @Override
        public void close()
        throws IOException {
            this.file.close();
        }
    }
}
