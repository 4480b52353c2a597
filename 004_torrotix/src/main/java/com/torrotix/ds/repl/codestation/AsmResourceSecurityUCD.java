/*
 * Answers mapping access checks. Listing mappings needs the system-level "Read Artifact Set List"
 * action. Reading one mapping needs the version with that id to be visible to the caller.
 * Updating, creating and deleting mappings are refused unconditionally, so their assert methods
 * always throw CodestationSecurityException. Each check runs inside a security transaction that is
 * ended in finally.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.UUID;

public class AsmResourceSecurityUCD implements AsmResourceSecurity {


    /**
     * The answer does not depend on any particular artifact set; it is the same system-wide action
     * check used for blobs.
     */
    public boolean canGetMappings() {
        return hasSystemReadArtifactListPermissions();
    }

    public void assertCanGetMappings() {
        if (!canGetMappings()) {
            throw new CodestationSecurityException("Access denied: " + "getMappings");
        }
    }

    public boolean canReadMapping(UUID artifactSetId) {
        return hasComponentReadForVersion(artifactSetId);
    }

    public void assertCanReadMapping(UUID artifactSetId) {
        if (!canReadMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "readMapping: " + artifactSetId);
        }

    }

    /**
     * Constant false, so every call to assertCanUpdateMapping throws; the same holds for create
     * and delete below.
     */
    public boolean canUpdateMapping(UUID artifactSetId) {
        return false;
    }

    public void assertCanUpdateMapping(UUID artifactSetId) {
        if (!canUpdateMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "updateMapping: " + artifactSetId);
        }
    }

    public boolean canCreateMapping(UUID artifactSetId) {
        return false;
    }

    public void assertCanCreateMapping(UUID artifactSetId) {
        if (!canCreateMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "createMapping: " + artifactSetId);
        }
    }

    public boolean canDeleteMapping(UUID artifactSetId) {
        return false;
    }

    public void assertCanDeleteMapping(UUID artifactSetId) {
        if (!canDeleteMapping(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "deleteMapping: " + artifactSetId);
        }
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Unlike the check in ArtifactsResourceSecurityUCD, a null lookup result also counts as denial
     * here, and the version factory is fetched from FactoryLookup on every call.
     */
    private boolean hasComponentReadForVersion(UUID versionId) {
        TxManager txman = HibernateSecurityConfig.getInstance().getTxManager();
        txman.begin();
        try {
            return FactoryLookup.getVersionFactory().getVersionForId(versionId) != null;
        }
        catch (SecurityException e) {
            return false;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
        finally {
            txman.end();
        }
    }


    /**
     * Authorizes read permission on the Artifact Set List
     * @return
     *      boolean indicating whether the system allows the current user
     *      to run get artifact set list.
     */
    private boolean hasSystemReadArtifactListPermissions() {
        TxManager txman = HibernateSecurityConfig.getInstance().getTxManager();
        txman.begin();
        try {
            SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
            // Null is passed as the second argument. No exception is caught here, so a failure
            // inside hasAction propagates to the caller after end runs.
            return helper.hasAction("Read Artifact Set List", null);

        }
        finally {
            txman.end();
        }
    }
}
