package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;

/**
 * Builds an artifact set from content and metadata that arrive separately (and in any order);
 * each metadata entry of a file is associated with its content before commit. The artifact
 * set's ID is asked of the options' ArtifactSetIdSource at commit. Abort after commit does
 * nothing.
 */
public interface ArtifactSetAssembler {

    boolean isMetadataOnly();

    /**
     * Stores the content now, reading the source's stream to its end.
     */
    DataHandle addData(DataSource source) throws IOException;

    MetadataHandle addMetadata(MetadataSource source) throws IOException;

    void associate(MetadataHandle meta, DataHandle data) throws IOException;

    void commit() throws IOException;

    void abort() throws IOException;

    ArtifactSetAssemblerSourceFactory getSourceFactory();
}
