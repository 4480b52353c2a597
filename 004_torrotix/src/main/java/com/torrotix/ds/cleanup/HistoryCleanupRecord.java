/*
 * Persists one history cleanup pass as a table row keyed by a UUID, holding how many deployments
 * were chosen for deletion, the deleted count written so far, and when the pass started and
 * finished.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_history_cleanup_record")
public class HistoryCleanupRecord extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1001L;

    /**
     * The id is generated when the object is built, so it is known before the row is saved.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name = "total_deployments_for_cleanup")
    private int totalDeploymentsForCleanup;
    
    @NotNull
    @Column(name = "deployments_deleted")
    private int deploymentsDeleted = 0;
    
    /**
     * Start time in milliseconds, taken when the object is constructed, which is when the factory
     * creates the record.
     */
    @NotNull
    @Column(name = "date_cleanup_started")
    private long dateCleanupStarted = System.currentTimeMillis();
    
    /**
     * Boxed so it stays null until the pass is marked finished.
     */
    @Column(name = "date_cleanup_finished")
    private Long dateCleanupFinished;
    
    /**
     * No-argument constructor for Hibernate to load rows; application code uses the counting
     * constructor.
     */
    protected HistoryCleanupRecord() {
        
    }
    
    public HistoryCleanupRecord(int totalDeploymentsForCleanup) {
        this.totalDeploymentsForCleanup = totalDeploymentsForCleanup;
    }

    public UUID getId() {
        return id;
    }
    
    public Integer getTotalDeploymentsForCleanup() {
        return totalDeploymentsForCleanup;
    }

    public int getDeploymentsDeleted() {
        return deploymentsDeleted;
    }

    public void setDeploymentsDeleted(int deploymentsDeleted) {
        this.deploymentsDeleted = deploymentsDeleted;
    }

    public long getDateCleanupStarted() {
        return dateCleanupStarted;
    }

    public Long getdateCleanupFinished() {
        return dateCleanupFinished;
    }
    
    public void setCleanupFinished(Long dateCleanupFinished) {
        this.dateCleanupFinished = dateCleanupFinished;
    }
}
