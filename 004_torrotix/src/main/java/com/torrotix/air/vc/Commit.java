/*
 * Persists one commit of versioned configuration as a vc_commit row and splits its path entries
 * into written and deleted lists. Each CommitPathEntry adds itself to pathEntries when built, and
 * the two list getters filter that list by the entry's deleted flag.
 */
package com.torrotix.air.vc;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * One commit of versioned configuration: who made it, when, with which comment, and the paths it
 * wrote or deleted. Ids count up from 1 in commit order.
 */
@Entity
@Table(name = "vc_commit")
public class Commit {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "commit_user")
    private String user;

    @Column(name = "commit_time", nullable = false)
    private long time;

    @Column(name = "commit_comment", length = 1000)
    private String comment;

    /**
     * Inverse side of CommitPathEntry.commit: the entries' commit_id column holds the link, so
     * adding here alone stores nothing; loaded entries come sorted by path.
     */
    @OneToMany(mappedBy = "commit")
    @OrderBy("path")
    private List<CommitPathEntry> pathEntries = new ArrayList<CommitPathEntry>();

    /**
     * No-argument constructor for JPA.
     */
    protected Commit() {
    }

    /**
     * The caller supplies the id; the time is the local clock in milliseconds at construction.
     */
    Commit(long id, String user, String comment) {
        this.id = Long.valueOf(id);
        this.user = user;
        this.comment = comment;
        this.time = System.currentTimeMillis();
    }

    public Long getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public long getTime() {
        return time;
    }

    public String getComment() {
        return comment;
    }

    void addPathEntry(CommitPathEntry entry) {
        pathEntries.add(entry);
    }

    public List<String> getPathModifiedList() {
        return getPaths(false);
    }

    public List<String> getPathDeletedList() {
        return getPaths(true);
    }

    /**
     * Builds a new list on each call; entries a (written) and b (deleted) give [a] for false and
     * [b] for true.
     */
    private List<String> getPaths(boolean deleted) {
        List<String> result = new ArrayList<String>();
        for (CommitPathEntry entry : pathEntries) {
            if (entry.isDeleted() == deleted) {
                result.add(entry.getPath());
            }
        }
        return result;
    }
}
