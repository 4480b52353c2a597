package com.ibm.uclab.csrepl.codestation.security;

import java.util.UUID;

/**
 * Who may read, create, update and delete the artifacts of an artifact set through the
 * artifact store's REST resource.
 */
public interface ArtifactsResourceSecurity {

    boolean canReadArtifacts(UUID artifactSetId);

    void assertCanReadArtifacts(UUID artifactSetId);

    boolean canUpdateArtifacts(UUID artifactSetId);

    void assertCanUpdateArtifacts(UUID artifactSetId);

    boolean canCreateArtifacts(UUID artifactSetId);

    void assertCanCreateArtifacts(UUID artifactSetId);

    boolean canDeleteArtifacts(UUID artifactSetId);

    void assertCanDeleteArtifacts(UUID artifactSetId);

    void start();

    void stop();
}
