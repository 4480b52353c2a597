/*
 * Persistent record of one user's lock on a component process, stored in ds_process_lock, where
 * the unique constraint on process_id lets the database hold at most one lock row per process.
 * Instances are held in the read-write second-level cache region deployServerCache.
 */
package com.torrotix.ds.subsys.deploy.config.process;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Represents a lock held by a user on a ComponentProcess
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_process_lock", uniqueConstraints={@UniqueConstraint(columnNames={"process_id"})})
public class ProcessLock extends AbstractEntity<UUID>{
    private static final long serialVersionUID = -1498434595301317345L;

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;
    
    // The process id is stored as a character UUID, and a second lock row with the same value is
    // rejected by the table's unique constraint.
    @NotNull
    @Column(name="process_id")
    @Type(type="uuid-char")
    private UUID processId;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="user_id")
    private SecurityUser user;

    ProcessLock() {
        id = IDGenerator.createID();
    }

    // This calls the no-argument constructor first, so the id is set before the process and user
    // are filled in.
    public ProcessLock (UUID processId, SecurityUser user) {
        this();
        this.processId = processId;
        this.user = user;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public UUID getProcessId() {
        return processId;
    }

    public SecurityUser getUserHoldingLock() {
        return user;
    }
}
