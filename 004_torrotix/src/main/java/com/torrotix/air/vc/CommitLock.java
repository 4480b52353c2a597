package com.torrotix.air.vc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The single row that holds the newest commit id. A commit locks it for update, so commits are
 * numbered one after another even from several threads or servers.
 */
@Entity
@Table(name = "vc_commit_lock")
public class CommitLock {

    static final int ID = 1;

    @Id
    @Column(name = "id")
    private int id = ID;

    @Column(name = "commit_id", nullable = false)
    private long lastCommit;

    public CommitLock() {
    }

    long getLastCommit() {
        return lastCommit;
    }

    long nextCommit() {
        lastCommit++;
        return lastCommit;
    }
}
