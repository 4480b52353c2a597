/*
 * Each call of Session.write saves one record, numbered one above the relative version that its
 * path's LatestVersionEntry points at, or 1 for a new path, and then points that entry at it.
 * Reading back parses persistentData with the helper registered for persistentClass. Folder
 * listings match the derived directory column by equality.
 */
package com.torrotix.air.vc;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One stored version of a versioned object: its XML, the class of the helper that reads it, and
 * where it stands (path, its folder, relative version, commit). Records are never changed once
 * written.
 */
@Entity
@Table(name = "vc_persistent_record")
public class PersistentRecord {

    /**
     * Every new record gets a random UUID here; for a loaded row Hibernate runs the no-argument
     * constructor and then sets the stored id over this one.
     */
    @Id
    @Column(name = "id")
    private String id = UUID.randomUUID().toString();

    @Column(name = "path", nullable = false, length = 512)
    private String path;

    @Column(name = "directory", nullable = false, length = 512)
    private String directory;

    @Column(name = "relative_version", nullable = false)
    private int relativeVersion;

    @ManyToOne(optional = false)
    @JoinColumn(name = "commit_id")
    private Commit commit;

    @Column(name = "persistent_class", nullable = false)
    private String persistentClass;

    @Lob
    @Column(name = "persistent_data", nullable = false, length = 10000000)
    private String persistentData;

    @Type(type = "yes_no")
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    protected PersistentRecord() {
    }

    PersistentRecord(String path, int relativeVersion, Commit commit, String persistentClass,
            String persistentData, boolean deleted) {
        this.path = path;
        // restoreAllInPath compares this with =, so only direct children match: "a/b/c" is listed
        // under "a/b" but not under "a".
        this.directory = getDirectory(path);
        this.relativeVersion = relativeVersion;
        this.commit = commit;
        this.persistentClass = persistentClass;
        this.persistentData = persistentData;
        this.deleted = deleted;
    }

    /**
     * The folder of a path: "a/b/c" is in "a/b", "a" in "".
     */
    public static String getDirectory(String path) {
        // With no slash the index is -1 and the folder is the empty root; a leading slash, as in
        // "/x", gives index 0 and also "".
        int index = path.lastIndexOf('/');
        return index < 0 ? "" : path.substring(0, index);
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getDirectory() {
        return directory;
    }

    public int getRelativeVersion() {
        return relativeVersion;
    }

    public Commit getCommit() {
        return commit;
    }

    public String getPersistentClass() {
        return persistentClass;
    }

    public String getPersistentData() {
        return persistentData;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
