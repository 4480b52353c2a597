package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * This is an entity that represents the relationship between a snapshot and a status. It allows us
 * to assert that a given snapshot will not have a status assigned to it twice.
 */
@org.hibernate.annotations.Cache(
        usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_snapshot_status", uniqueConstraints = {@UniqueConstraint(
                columnNames = {"snapshot_id", "status_name"})})
public class SnapshotStatus
extends AbstractEntity<UUID>  {

    // The identifier is assigned when the object is built, not on insert, so equals and hashCode
    // are already stable before the entity is saved.
    private static final long serialVersionUID = 6155534141164385597L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @ManyToOne
    @JoinColumn(name = "snapshot_id", updatable = false)
    private Snapshot snapshot;

    @NotNull
    @Column(name = "status_name")
    @Length(min = 1, max = 256)
    private String statusName;

    // Only the status name is persisted; this object is null after loading from the database and
    // is rebuilt on demand in getStatus.
    @Transient
    private transient Status status;

    @NotNull
    @Column(name = "date_created")
    private Long dateCreated = new Date().getTime();

    @NotNull
    @Column(name = "created_by_user")
    @Length(min = 1, max = 64)
    private String userId;


    /**
     * Constructor intended for use by Hibernate
     */
    private SnapshotStatus() {
        // noop
    }

    // A current user must be set, because the creator's id is read from UserLookup here. The name
    // is trimmed before the 1 to 256 length check, so surrounding whitespace is neither counted
    // nor stored, and an all-blank name becomes null.
    protected SnapshotStatus(Snapshot snapshot, Status status) {
        this.snapshot = snapshot;
        this.status = status;

        this.statusName = StringUtil.trimToNull(status.getName());
        Validate.checkStringLength(statusName, 1, 256, "status_name");

        userId = UserLookup.getUser().getId();
    }

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Retrieves the status object represented by this relationship.
     *
     * @return The status object with which the snapshot is associated.
     */
    public Status getStatus() {

        // Resolves the status by its stored name through the status factory on first use after
        // loading, then keeps it for later calls.
        if (status == null) {
            status = getStatusFactory().getSnapshotStatus(statusName);
        }

        return status;
    }


    /**
     * The snapshot associated with the status.
     *
     * @return the snapshot that has the given status
     */
    public Snapshot getSnapshot() {
        return snapshot;
    }


    /**
     * The user that created the status.
     *
     * @return The user that created the status.
     */
    public SecurityUser getUser() {
        // Returns null when no creator id is recorded; the user lookup runs on every call and its
        // result is not kept.
        SecurityUser result = null;

        if (userId != null) {
            result = SecurityConfiguration.getUserFactory().getUserById(userId);
        }

        return result;
    }

    /**
     * The name of the status, with which this entry is associated.
     *
     * @return The name of the status with which this entry is associated.
     */
    public String getStatusName() {
        return statusName;
    }

    public Date getCreatedDate() {
        Date result = null;

        // A new Date is built on each call, so changing the returned object does not change the
        // stored time.
        if (dateCreated != null) {
            result = new Date(dateCreated.longValue());
        }

        return result;
    }

    public Long getCreatedTime() {
        return dateCreated;
    }

    /**
     * @param dateCreated a Long representing the created date
     */
    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Equality uses the generated id alone, not the snapshot and status name.
        if (obj instanceof SnapshotStatus) {
            SnapshotStatus other = (SnapshotStatus) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;

        // With class hash c and id hash i, the result is (31 * 1 + c) * 31 + i.
        hash = hash * prime + this.getClass().hashCode();
        hash = hash * prime + this.getId().hashCode();

        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
