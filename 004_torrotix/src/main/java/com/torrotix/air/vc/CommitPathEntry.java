/*
 * Persists one path a commit touched, linked to its Commit through the commit_id column. The
 * package constructor registers the entry with its commit, so Commit's path lists include it
 * before any reload.
 */
package com.torrotix.air.vc;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A path a commit wrote, or deleted.
 */
@Entity
@Table(name = "vc_commit_path_entry")
public class CommitPathEntry {

    /**
     * A random UUID string, assigned at creation before the entity is saved.
     */
    @Id
    @Column(name = "id")
    private String id = UUID.randomUUID().toString();

    @ManyToOne(optional = false)
    @JoinColumn(name = "commit_id")
    private Commit commit;

    @Column(name = "path", nullable = false, length = 512)
    private String path;

    /**
     * Hibernate's yes_no type stores the flag as a Y or N character.
     */
    @Type(type = "yes_no")
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    protected CommitPathEntry() {
    }

    CommitPathEntry(Commit commit, String path, boolean deleted) {
        this.commit = commit;
        this.path = path;
        this.deleted = deleted;
        // Keeps the in-memory Commit list in step, since that list is mapped by this entry's
        // commit field.
        commit.addPathEntry(this);
    }

    public Commit getCommit() {
        return commit;
    }

    public String getPath() {
        return path;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
