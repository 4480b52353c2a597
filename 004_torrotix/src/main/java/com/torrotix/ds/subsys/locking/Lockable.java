/*
 * Persistent named lock in the ds_lockable table that lock requests point at. The unique
 * constraint on lock_name allows at most one row per name, so a lookup by name can expect a single
 * result. The constructor and the setter both reject an empty name, and the column length check
 * limits names to 4000 characters.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.commons.util.Check;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * This class represents the actual lock that can be acquired, or not,
 * depending on the status of lock requests for this object.
 * 
 * Lock requests will point to one of these.
 */
@Entity
@Cache(
    usage=CacheConcurrencyStrategy.READ_WRITE,
    region="deployServerCache")
@Table(name="ds_lockable", uniqueConstraints={
        @UniqueConstraint(columnNames={"lock_name"})})
public class Lockable
    extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Length(min = 1, max = 4000)
    @Column(name="lock_name")
    private String lockName;
    
    // Defaults to 1, which is also the value the factory passes when it creates a Lockable by
    // name. The setter accepts any int.
    @NotNull
    @Column(name="max_permits")
    private int maxPermits = 1;
  
    // No-argument constructor for the persistence layer; it leaves the id and the name unset.
    Lockable() {

    }

    public Lockable(String lockName, int maxPermits) {
        Check.nonEmpty(lockName, "lockName");


        this.id = IDGenerator.createID();
        this.lockName = lockName;
        this.maxPermits = maxPermits;

    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public void setLockName(String lockName) {
        Check.nonEmpty(lockName, "lockName");
        this.lockName = lockName;
    }

    public String getLockName() {
        return this.lockName;
    }

    public int getMaxPermits() {
        return maxPermits;
    }

    public void setMaxPermits(int maxPermits) {
        this.maxPermits = maxPermits;
    }
}
