/*
 * Decorates an ArtifactSetAssembler so that committing it also upgrades the artifact set and
 * records its size on disk. Every method except commit passes straight through to the wrapped
 * assembler. At commit time the id is read from the id source and the set is upgraded through the
 * owning CodestationServiceUCD. The wrapped assembler then commits, and only after that is the
 * size recomputed, so the size reflects the committed content.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerSourceFactory;
import com.ibm.uclab.csrepl.codestation.DataHandle;
import com.ibm.uclab.csrepl.codestation.DataSource;
import com.ibm.uclab.csrepl.codestation.MetadataHandle;
import com.ibm.uclab.csrepl.codestation.MetadataSource;

import java.io.IOException;
import java.util.UUID;

/**
 * Wraps an assembler to update the size on disk.
 */
class ArtifactSetAssemblerUCD implements ArtifactSetAssembler {
    private final CodestationServiceUCD cs;
    private final ArtifactSetAssembler assembler;
    private final ArtifactSetAssemblerOptions.ArtifactSetIdSource idSource;

    ArtifactSetAssemblerUCD(CodestationServiceUCD cs,
            ArtifactSetAssembler assembler,
            ArtifactSetAssemblerOptions.ArtifactSetIdSource idSource) {
        this.cs = cs;
        this.assembler = assembler;
        this.idSource = idSource;
    }

    @Override
    public boolean isMetadataOnly() {
        return assembler.isMetadataOnly();
    }

    @Override
    public DataHandle addData(DataSource source) throws IOException {
        return assembler.addData(source);
    }

    @Override
    public MetadataHandle addMetadata(MetadataSource source) throws IOException {
        return assembler.addMetadata(source);
    }

    @Override
    public void associate(MetadataHandle meta, DataHandle data) throws IOException {
        assembler.associate(meta, data);
    }

    @Override
    public void commit() throws IOException {
        // The id is taken from the source at commit time, not at construction, so whatever id the
        // source yields now is the one upgraded and sized.
        UUID id = idSource.getArtifactSetId();
        cs.upgrade(id);
        assembler.commit();
        // updateVersionSizeOnDisk logs an IOException instead of throwing it, so a failed size
        // update does not fail a commit that has already succeeded.
        cs.updateVersionSizeOnDisk(id);
    }

    @Override
    public void abort() throws IOException {
        assembler.abort();
    }

    @Override
    public ArtifactSetAssemblerSourceFactory getSourceFactory() {
        return assembler.getSourceFactory();
    }
}
