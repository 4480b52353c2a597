package com.ibm.uclab.csrepl.codestation;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The content of one path of an artifact set, with its metadata. Directories and
 * metadata-only entries have empty content.
 */
public class CodestationInputStream extends FilterInputStream {

    private final FileMetadata meta;

    public CodestationInputStream(FileMetadata meta, InputStream in) {
        super(in);
        this.meta = meta;
    }

    public FileMetadata getMeta() {
        return meta;
    }
}
