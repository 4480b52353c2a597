/*
 * Persistent record of one acquirer's request for a named Lockable, stored in the ds_lock table. A
 * request is either waiting or, once its acquired flag is set, holds the lock. Continuations are
 * kept as their string form and rebuilt on each read, so every getter call returns a new
 * Continuation. The creation time lets the factory pick the oldest waiting request first. The
 * identifier is assigned at construction, so a request that was just built can be left out by id
 * when checking for other requests on the same Lockable.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.util.Check;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Cache(
    usage=CacheConcurrencyStrategy.READ_WRITE,
    region="deployServerCache")
@Table(name="ds_lock")
public class LockRequest
    extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Column(name="acquirer")
    @Type(type="uuid-char")
    private UUID acquirer;

    @NotNull
    @Column(name="success_continuation")
    private String successContinuation;

    @NotNull
    @Column(name="failure_continuation")
    private String failureContinuation;

    /**
     * Stored as a yes/no column. It is false for every new request, because the constructor never
     * sets it, until the lock manager grants the lock.
     */
    @NotNull
    @Column(name="acquired")
    @Type(type="yes_no")
    private boolean acquired;

    @NotNull
    @ManyToOne
    @JoinColumn(name="lockable")
    private Lockable lockable;

    @NotNull
    @Column(name="date_created")
    private long dateCreated;

    /**
     * No-argument constructor that lets the persistence layer populate the fields when it loads a
     * row.
     */
    LockRequest() {

    }

    /**
     * Note the parameter order: the failure continuation comes before the success one. All four
     * arguments are checked for null, and the timestamp is the wall-clock time in milliseconds.
     */
    LockRequest(UUID acquirer, Continuation failureContinuation, Continuation successContinuation, Lockable lockable) {
        Check.nonNull(acquirer, "acquirer");
        Check.nonNull(failureContinuation, "failureContinuation");
        Check.nonNull(successContinuation, "successContinuation");
        Check.nonNull(lockable, "lockable");

        this.id = IDGenerator.createID();
        this.acquirer = acquirer;
        this.failureContinuation = failureContinuation.toString();
        this.successContinuation = successContinuation.toString();
        this.lockable = lockable;
        this.dateCreated = System.currentTimeMillis();
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public void setAcquirer(UUID acquirer) {
        Check.nonNull(acquirer, "acquirer");
        this.acquirer = acquirer;
    }

    public UUID getAcquirer() {
        return this.acquirer;
    }

    public Continuation getFailureContinuation() {
        // Parses the stored string on each call, so changes made to the returned object are not
        // saved; use the setter to change the stored value.
        return new Continuation(failureContinuation);
    }

    public void setFailureContinuation(Continuation failureContinuation) {
        Check.nonNull(failureContinuation, "failureContinuation");
        this.failureContinuation = failureContinuation.toString();
    }

    public Continuation getSuccessContinuation() {
        return new Continuation(successContinuation);
    }

    public void setSuccessContinuation(Continuation successContinuation) {
        Check.nonNull(successContinuation, "successContinuation");
        this.successContinuation = successContinuation.toString();
    }

    public boolean isAcquired() {
        return acquired;
    }

    public void setAcquired(boolean acquired) {
        this.acquired = acquired;
    }

    public Lockable getLockable() {
        return lockable;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }


}
