/*
 * Persists a record that a component Version reached a named status, with the id of the creating
 * user and the creation time in milliseconds; the table allows one row per version and status
 * name. Only the status name is stored. getStatus rebuilds the Status object on first use through
 * the status factory and caches it. Identity comes from a UUID assigned at construction, and
 * equals, hashCode and toString all rely on it.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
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
 * VersionStatus sets the status of a component version at a time and date, including any current status.
 */
@Cache(region="deployServerCache", usage=CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(
    name="ds_version_status",
    uniqueConstraints=@UniqueConstraint(columnNames={"version_id", "status_name"})
)
public class VersionStatus extends AbstractEntity<UUID> {
    
    private static final long serialVersionUID = 6155534141164385597L;
    
    // The id is generated in Java rather than by the database, so it is already set before the row
    // is saved. It is stored as characters.
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="version_id", updatable=false)
    private Version componentVersion;

    @NotNull
    @Column(name="status_name")
    @Length(min=1, max=256)
    private String statusName;

    // Not persisted; after a load it is null until getStatus resolves it from statusName.
    @Transient
    private transient Status status;

    // Defaults to the moment of construction; setDateCreated can replace it.
    @NotNull
    @Column(name="date_created")
    private Long dateCreated = new Date().getTime();
    
    @NotNull
    @Column(name="created_by_user")
    @Length(min=1, max=64)
    private String userId;
    
    // No-argument constructor for the persistence provider when it loads rows.
    private VersionStatus() {
    }
    
    // status must not be null because its name is read at once. The creator is whichever user
    // UserLookup holds at this moment, so a user must already be set.
    protected VersionStatus(Version version, Status status) {
        this.componentVersion = version;
        this.status = status;
        this.statusName = status.getName();
        userId = UserLookup.getUser().getId();
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    // The first call after a load looks the status up by name; later calls return the cached
    // object.
    public Status getStatus() {
        if (status == null) {
            this.status = getStatusFactory().getVersionStatus(this.statusName);
        }
        
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

    public Version getComponentVersion() {
        return this.componentVersion;
    }

    // The user is fetched from the user factory on every call. A null userId yields null.
    public SecurityUser getUser() {
        SecurityUser result = null;
        if (this.userId != null) {
            result = SecurityConfiguration.getUserFactory().getUserById(this.userId);
        }
        return result;
    }
    
    // A new Date is built on each call, so changing the returned object does not alter the stored
    // millisecond value.
    public Date getCreatedDate() {
        Date result = null;
        if (this.dateCreated != null) {
            result = new Date(this.dateCreated);
        }
        return result;
    }
    
    public Long getCreatedTime() {
        return this.dateCreated;
    }

    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    // Equality depends on the id alone, so two records for the same version and status name with
    // different ids are unequal.
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj instanceof VersionStatus) {
            VersionStatus other = (VersionStatus) obj;
            
            result = other.getId().equals(getId());
        }
        
        return result;
    }

    // The hash is 31 * (31 + class hash) + id hash, so equal ids within one class give equal
    // hashes.
    public int hashCode() {
        int hash = 1;

        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
