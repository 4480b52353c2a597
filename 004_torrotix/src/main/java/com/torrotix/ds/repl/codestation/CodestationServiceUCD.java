/*
 * Decorates a CodestationService so that each per-set operation first upgrades that artifact set
 * when the CodestationUpgrader is running, and changes to stored content are followed by recording
 * the version's size on disk. Returned builders and assemblers are wrapped in
 * ArtifactSetBuilderUCD and ArtifactSetAssemblerUCD, which call back into updateVersionSizeOnDisk,
 * and for assemblers also upgrade, when committed. The NoUpgrade methods reach the delegate
 * without triggering another upgrade. start and stop simply forward to the delegate.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

/**
 * Wraps CodestationService to update the size on disk as necessary.
 * Also upgrades archives as necessary.
 */
public class CodestationServiceUCD implements CodestationService {
    private static final Logger log = Logger.getLogger(CodestationServiceUCD.class);

    private final CodestationService delegate;
    private final DeployConfigFactory deployConfigFactory;

    public CodestationServiceUCD(CodestationService delegate) {
        this.delegate = delegate;
        // Resolved once; used only by updateVersionSizeOnDisk to load the version whose size is
        // written.
        this.deployConfigFactory = FactoryLookup.getDeployConfigFactory();
    }

    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path)
            throws IOException {
        upgrade(artifactSetId);

        return delegate.openFile(artifactSetId, path);
    }

    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId,
                                             Filter filter) throws IOException {
        upgrade(artifactSetId);

        return delegate.openArtifactSet(artifactSetId, filter);
    }

    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream out,
                         String prefix) throws IOException {
        upgrade(artifactSetId);

        delegate.addToZip(artifactSetId, out, prefix);
    }

    @Override
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter)
            throws IOException {
        upgrade(artifactSetId);

        return delegate.getMetadata(artifactSetId, filter);
    }

    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);

        delegate.deleteArtifactSet(artifactSetId);
        // The size is recomputed after deletion from the delegate's estimate for the now-deleted
        // set, so the version record reflects the removal.
        updateVersionSizeOnDisk(artifactSetId);
    }

    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);

        // The upgrade has just run, so the NoUpgrade path avoids repeating it.
        return createBuilderNoUpgrade(artifactSetId);
    }

    @Override
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions opts)
            throws IOException {
        // No upgrade here: opts carries an id source rather than an id, and
        // ArtifactSetAssemblerUCD upgrades with that source's id at commit.
        ArtifactSetAssembler assembler = delegate.createAssembler(opts);

        return new ArtifactSetAssemblerUCD(this, assembler,
                opts.getArtifactSetIdSource());
    }

    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);

        ArtifactSetBuilder builder = delegate.createMetadataOnlyBuilder(artifactSetId);
        // Wrapped like a normal builder, so its commit also updates the version size.
        return new ArtifactSetBuilderUCD(this, builder, artifactSetId);
    }

    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);

        return delegate.isMetadataOnly(artifactSetId);
    }

    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);

        return estimateDiskUsageNoUpgrade(artifactSetId);
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        upgrade(artifactSetId);

        return delegate.getGeoTags(artifactSetId);
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> tags)
            throws IOException {
        upgrade(artifactSetId);

        delegate.setGeoTags(artifactSetId, tags);
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    /**
     * Estimates usage through the delegate, then in its own transaction loads the version with the
     * same id and sets its size. The transaction is committed even when the version is missing. An
     * IOException from the estimate is logged and swallowed, so commit callers never fail because
     * of size bookkeeping; runtime exceptions still propagate.
     */
    public void updateVersionSizeOnDisk(UUID versionId) {
        try {
            // No upgrade is done here; callers that need one have already run it.
            long size = estimateDiskUsageNoUpgrade(versionId);

            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                Version version = null;
                try {
                    version = deployConfigFactory.getVersionForId(versionId);
                }
                catch (IllegalArgumentException e) {
                    // Intentional swallow; a missing version is handled below.
                }

                if (version != null) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                                "Setting version %s[%s] size: %d",
                                version.getName(), version.getId(), size));
                    }
                    version.setSizeOnDisk(size);
                }
                else {
                    // No such version
                    log.warn("Cannot update version size: No such version: " + versionId);
                }
                // Reached in both branches; end in finally still closes the transaction if
                // setSizeOnDisk or commit throws.
                txman.commit();
            }
            finally {
                txman.end();
            }
        }
        catch (IOException e) {
            log.error("Unable to update version disk usage: " + e.getMessage(), e);
        }
    }

    /**
     * Public so code that has already upgraded the set can obtain a size-updating builder without
     * another upgrade.
     */
    public ArtifactSetBuilder createBuilderNoUpgrade(UUID artifactSetId) throws IOException {
        ArtifactSetBuilder builder = delegate.createBuilder(artifactSetId);
        return new ArtifactSetBuilderUCD(this, builder, artifactSetId);
    }

    long estimateDiskUsageNoUpgrade(UUID artifactSetId) throws IOException {
        return delegate.estimateDiskUsage(artifactSetId);
    }

    /**
     * When the upgrader is not running this only logs, and operations see the set as stored. When
     * it is running, the call blocks on the upgrader. An interrupt restores the thread's interrupt
     * flag before being rethrown as IOException, and an upgrade failure is rethrown as IOException
     * with its cause, so callers handle only IOException.
     */
    void upgrade(UUID artifactSetId) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Will upgrade artifact set if required: asid=" + artifactSetId);
        }
        if (CodestationUpgrader.getInstance().isRunning()) {
            try {
                CodestationUpgrader.getInstance().upgrade(artifactSetId);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while upgrading version", e);
            }
            catch (ExecutionException e) {
                throw new IOException("Error upgrading version", e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Did upgrade artifact set if required: asid=" + artifactSetId);
        }
    }
}
