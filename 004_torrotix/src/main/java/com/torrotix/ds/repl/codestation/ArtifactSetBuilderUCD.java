/*
 * Wraps an ArtifactSetBuilder so that a successful commit is followed by recomputing and storing
 * the version's size on disk, for the artifact set id fixed at construction. All other calls,
 * including abort, pass to the wrapped builder unchanged and leave the size alone.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Wraps a builder to (possibly) update version size on disk.
 */
class ArtifactSetBuilderUCD implements ArtifactSetBuilder {
    private final CodestationServiceUCD cs;
    private final ArtifactSetBuilder builder;
    private final UUID artifactSetId;

    ArtifactSetBuilderUCD(CodestationServiceUCD cs, ArtifactSetBuilder builder, UUID artifactSetId) {
        this.cs = cs;
        this.builder = builder;
        this.artifactSetId = artifactSetId;
    }

    @Override
    public void addFromLister(FileLister lister) throws IOException {
        builder.addFromLister(lister);
    }

    @Override
    public void addItem(FileMetadata meta, InputStream content) throws IOException {
        builder.addItem(meta, content);
    }

    @Override
    public void commit() throws IOException {
        builder.commit();
        // Runs only after builder.commit returns normally; if that commit throws, the stored size
        // is not touched.
        cs.updateVersionSizeOnDisk(artifactSetId);
    }

    @Override
    public void abort() throws IOException {
        builder.abort();
    }

    @Override
    public boolean isMetadataOnly() {
        return builder.isMetadataOnly();
    }
}
