package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.UUID;

/**
 * Options of an assembler.
 */
public class ArtifactSetAssemblerOptions {

    /**
     * Gives the ID of the artifact set being assembled when it is needed.
     */
    public interface ArtifactSetIdSource {
        UUID getArtifactSetId() throws IOException;
    }

    private ArtifactSetIdSource artifactSetIdSource;

    public ArtifactSetIdSource getArtifactSetIdSource() {
        return artifactSetIdSource;
    }

    public void setArtifactSetIdSource(ArtifactSetIdSource artifactSetIdSource) {
        this.artifactSetIdSource = artifactSetIdSource;
    }
}
