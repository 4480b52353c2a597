/*
 * Points each path, its primary key, at that path's newest PersistentRecord and copies the
 * record's deletion flag, which the latest-version queries of Session filter on. Session.write
 * creates the entry with a path's first version and moves it on to each later one with setRecord.
 */
package com.torrotix.air.vc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The newest record of each path, and whether that newest version is a deletion.
 */
@Entity
@Table(name = "vc_latest_version_entry")
public class LatestVersionEntry {

    @Id
    @Column(name = "path", length = 512)
    private String path;

    @ManyToOne(optional = false)
    @JoinColumn(name = "persistent_record_id")
    private PersistentRecord record;

    @Type(type = "yes_no")
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    protected LatestVersionEntry() {
    }

    LatestVersionEntry(PersistentRecord record) {
        this.path = record.getPath();
        setRecord(record);
    }

    /**
     * Only the record and the flag change here, not the path, so callers must pass a record of the
     * entry's own path.
     */
    void setRecord(PersistentRecord record) {
        this.record = record;
        this.deleted = record.isDeleted();
    }

    public String getPath() {
        return path;
    }

    public PersistentRecord getRecord() {
        return record;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
