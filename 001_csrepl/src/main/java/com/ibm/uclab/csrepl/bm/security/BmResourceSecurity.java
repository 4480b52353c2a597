package com.ibm.uclab.csrepl.bm.security;

import java.util.UUID;

/**
 * Who may read, create and delete blobs through the blob manager's REST resource.
 */
public interface BmResourceSecurity {

    boolean canReadBlob(UUID blobId);

    void assertCanReadBlob(UUID blobId);

    boolean canCreateBlob();

    void assertCanCreateBlob();

    boolean canDeleteBlob(UUID blobId);

    void assertCanDeleteBlob(UUID blobId);

    void start();

    void stop();
}
