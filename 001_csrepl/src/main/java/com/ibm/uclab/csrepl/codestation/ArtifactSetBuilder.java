package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adds paths to an artifact set. Nothing is visible until commit; abort after commit does
 * nothing, so callers call abort in a finally block.
 */
public interface ArtifactSetBuilder {

    /**
     * Adds every path the lister finds, with its content.
     */
    void addFromLister(FileLister lister) throws IOException;

    /**
     * Adds one path. Content is read to its end here (and not closed): the bytes of a file,
     * the target of a symbolic link, null for a directory or in a metadata-only builder.
     */
    void addItem(FileMetadata meta, InputStream content) throws IOException;

    void commit() throws IOException;

    void abort() throws IOException;

    boolean isMetadataOnly();
}
