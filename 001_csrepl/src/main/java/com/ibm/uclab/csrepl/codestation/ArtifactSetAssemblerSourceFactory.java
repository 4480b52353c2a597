package com.ibm.uclab.csrepl.codestation;

import java.io.InputStream;

/**
 * Makes the sources an assembler takes.
 */
public class ArtifactSetAssemblerSourceFactory {

    public MetadataSource createMetadataSourceFromFileMetadata(final FileMetadata meta) {
        return new MetadataSource() {
            @Override
            public FileMetadata getMetadata() {
                return meta;
            }
        };
    }

    /**
     * The stream is read once, when the source is added.
     */
    public DataSource createDataSourceFromInputStream(final InputStream in) {
        return new DataSource() {
            @Override
            public InputStream openStream() {
                return in;
            }
        };
    }
}
