package com.torrotix.air.vc.metadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * How far a generator has got through the commits that were stored before its current version
 * took effect: it is complete when the newest scanned commit has reached the scan end.
 */
@Entity
@Table(name = "vc_metadata_generator_state")
public class RecordMetadataGeneratorState {

    @Id
    @Column(name = "metadata_generator")
    private String metadataGeneratorName;

    @Column(name = "metadata_generator_version", nullable = false)
    private int metadataGeneratorVersion;

    @Column(name = "newest_scanned_commit", nullable = false)
    private long newestScannedCommit;

    @Column(name = "scan_end_commit", nullable = false)
    private long scanEndCommit;

    protected RecordMetadataGeneratorState() {
    }

    RecordMetadataGeneratorState(String metadataGeneratorName) {
        this.metadataGeneratorName = metadataGeneratorName;
    }

    public String getMetadataGeneratorName() {
        return metadataGeneratorName;
    }

    public int getMetadataGeneratorVersion() {
        return metadataGeneratorVersion;
    }

    public long getNewestScannedCommit() {
        return newestScannedCommit;
    }

    public long getScanEndCommit() {
        return scanEndCommit;
    }

    public boolean isComplete() {
        return newestScannedCommit >= scanEndCommit;
    }

    /**
     * Starts a new scan of commits 1 to scanEndCommit for the given generator version.
     */
    void restart(int generatorVersion, long scanEndCommit) {
        this.metadataGeneratorVersion = generatorVersion;
        this.scanEndCommit = scanEndCommit;
        this.newestScannedCommit = 0;
    }

    void setNewestScannedCommit(long newestScannedCommit) {
        this.newestScannedCommit = newestScannedCommit;
    }
}
