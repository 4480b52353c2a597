package com.ibm.uclab.csrepl.asm.security;

import java.util.UUID;

/**
 * Who may list, read, create, update and delete mappings through the artifact set manager's
 * REST resource.
 */
public interface AsmResourceSecurity {

    boolean canGetMappings();

    void assertCanGetMappings();

    boolean canReadMapping(UUID artifactSetId);

    void assertCanReadMapping(UUID artifactSetId);

    boolean canUpdateMapping(UUID artifactSetId);

    void assertCanUpdateMapping(UUID artifactSetId);

    boolean canCreateMapping(UUID artifactSetId);

    void assertCanCreateMapping(UUID artifactSetId);

    boolean canDeleteMapping(UUID artifactSetId);

    void assertCanDeleteMapping(UUID artifactSetId);

    void start();

    void stop();
}
