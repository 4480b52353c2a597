/*
 * Answers artifact access checks by treating the artifact set id as a version id and looking that
 * version up inside a security transaction. Read access needs only that the lookup succeeds.
 * Update, create and delete share one rule: the version's component must grant the "Manage
 * Versions" action. Each assert method calls its matching can method and throws
 * CodestationSecurityException, naming the operation and id, when it returns false. start and stop
 * do nothing.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.UUID;

public class ArtifactsResourceSecurityUCD implements ArtifactsResourceSecurity {

    /**
     * Resolved once in the constructor and shared by both private checks.
     */
    private VersionFactory versionFactory;

    public ArtifactsResourceSecurityUCD() {
        super();
        versionFactory = FactoryLookup.getVersionFactory();
    }

    public boolean canReadArtifacts(UUID artifactSetId) {
        return hasComponentRead(artifactSetId);
    }

    public void assertCanReadArtifacts(UUID artifactSetId) {
        if (!canReadArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "readArtifacts: " + artifactSetId);
        }
    }

    public boolean canUpdateArtifacts(UUID artifactSetId) {
        return getVersionFromIDAndCheckCanManage(artifactSetId);
    }

    public void assertCanUpdateArtifacts(UUID artifactSetId) {
        if (!canUpdateArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "updateArtifacts: " + artifactSetId);
        }
    }

    public boolean canCreateArtifacts(UUID artifactSetId) {
        return getVersionFromIDAndCheckCanManage(artifactSetId);
    }

    public void assertCanCreateArtifacts(UUID artifactSetId) {
        if (!canCreateArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "createArtifacts: " + artifactSetId);
        }
    }

    public boolean canDeleteArtifacts(UUID artifactSetId) {
        return getVersionFromIDAndCheckCanManage(artifactSetId);
    }

    public void assertCanDeleteArtifacts(UUID artifactSetId) {
        if (!canDeleteArtifacts(artifactSetId)) {
            throw new CodestationSecurityException("Access denied: " + "deleteArtifacts: " + artifactSetId);
        }
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Returns false when the lookup throws SecurityException (no access) or
     * IllegalArgumentException (no such version). The transaction is ended in finally whatever the
     * outcome, and any other exception propagates after that.
     */
    private boolean getVersionFromIDAndCheckCanManage(UUID artifactSetId) {
        boolean canManageVersion = false;
        TxManager txman = HibernateSecurityConfig.getInstance().getTxManager();
        txman.begin();
        try {
            Version version = versionFactory.getVersionForId(artifactSetId);
            // A version that loads but whose component lacks this action still yields false.
            if (version.getComponent().hasAction("Manage Versions")) {
                canManageVersion = true;
            }
        }
        catch (SecurityException ex) {
            //Don't have access
        }
        catch (IllegalArgumentException ex) {
            //Version doesn't exist
        }
        finally {
            txman.end();
        }
        return canManageVersion;
    }

    /**
     * Read permission is inferred from the lookup alone: if getVersionForId returns without
     * throwing SecurityException or IllegalArgumentException, read is granted, and the returned
     * version is not examined.
     */
    private boolean hasComponentRead(UUID versionId) {
        boolean hasRead = false;
        TxManager txman = HibernateSecurityConfig.getInstance().getTxManager();
        txman.begin();
        try {
            versionFactory.getVersionForId(versionId);
            hasRead = true;
        }
        catch (SecurityException ex) {
            //Don't have access
        }
        catch (IllegalArgumentException ex) {
            //Version doesn't exist
        }
        finally {
            txman.end();
        }

        return hasRead;
    }
}
