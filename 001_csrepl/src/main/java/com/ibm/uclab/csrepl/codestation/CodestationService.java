package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * The artifact store: artifact sets (the files of a component version, by the version's ID),
 * their paths, content and tags. Reading a missing artifact set or path throws
 * FileNotFoundException.
 */
public interface CodestationService {

    /**
     * @throws IllegalArgumentException for an invalid path
     */
    CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException;

    /**
     * @param filter the paths to read, or null for all
     */
    ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException;

    /**
     * Writes every path to the zip, under prefix/ when a prefix is given.
     */
    void addToZip(UUID artifactSetId, ZipArchiveOutputStream out, String prefix) throws IOException;

    /**
     * @param filter the paths to list, or null for all
     */
    List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException;

    /**
     * Removes the artifact set; nothing happens when there is none.
     */
    void deleteArtifactSet(UUID artifactSetId) throws IOException;

    /**
     * A builder that adds paths to the artifact set (creating it), replacing paths it has.
     */
    ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException;

    ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions opts) throws IOException;

    /**
     * A builder of paths without content, for sets that describe content kept elsewhere.
     */
    ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException;

    boolean isMetadataOnly(UUID artifactSetId) throws IOException;

    /**
     * The bytes the artifact set takes on disk; 0 when there is none.
     */
    long estimateDiskUsage(UUID artifactSetId) throws IOException;

    /**
     * The artifact set's tags; empty when there is none.
     */
    Set<String> getGeoTags(UUID artifactSetId) throws IOException;

    /**
     * Replaces the tags, creating an empty artifact set when there is none.
     */
    void setGeoTags(UUID artifactSetId, Collection<String> tags) throws IOException;

    void start();

    void stop();
}
