package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * What the upload and download operations need of an artifact store. A missing artifact set
 * throws FileNotFoundException.
 */
public interface CodestationClient {

    /**
     * @param filter the paths to list, or null for all
     */
    List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException;

    /**
     * @param filter the paths to read, or null for all
     */
    ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException;

    ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException;

    ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException;
}
