/*
 * Guards blob operations. Reading any blob and creating blobs both depend only on the system-wide
 * "Read Artifact Set List" action, never on the blob id, while deleting a blob is always refused.
 * Assert methods throw CodestationSecurityException naming the operation, plus the id when there
 * is one, whenever the matching check fails.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.bm.security.BmResourceSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.UUID;

public class BmResourceSecurityUCD implements BmResourceSecurity {

    /**
     * The blob id is ignored, so every blob gets the same answer for the same caller.
     */
    public boolean canReadBlob(UUID blobId) {
        return hasSystemReadArtifactListPermissions();
    }

    public void assertCanReadBlob(UUID blobId) {
        if (!canReadBlob(blobId)) {
            throw new CodestationSecurityException("Access denied: " + "readBlob: " + blobId);
        }

    }

    public boolean canCreateBlob() {
        return hasSystemReadArtifactListPermissions();
    }

    public void assertCanCreateBlob() {
        if (!canCreateBlob()) {
            throw new CodestationSecurityException("Access denied: " + "createBlob");
        }

    }

    /**
     * Constant false, so assertCanDeleteBlob throws on every call.
     */
    public boolean canDeleteBlob(UUID blobId) {
        return false;
    }

    public void assertCanDeleteBlob(UUID blobId) {
        if (!canDeleteBlob(blobId)) {
            throw new CodestationSecurityException("Access denied: " + "deleteBlob: " + blobId);
        }
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Authorizes read permission on the Artifact Set List
     * @return
     *      boolean indicating whether the system allows the current user
     *      to run get artifact set list.
     */
    private boolean hasSystemReadArtifactListPermissions() {
        // A fresh transaction is begun and ended on each check; exceptions from hasAction are not
        // caught and propagate after end.
        TxManager txman = HibernateSecurityConfig.getInstance().getTxManager();
        txman.begin();
        try {
            SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
            return helper.hasAction("Read Artifact Set List", null);

        }
        finally {
            txman.end();
        }
    }
}
