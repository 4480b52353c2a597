/*
 * A Hibernate entity that records one path a snapshot locks and the persistent version it pins
 * that path to. Rows live in ds_snapshot_config_version, and the unique constraint allows at most
 * one row per snapshot and path. A mapping is built from a Handle and returned as a new Handle.
 * Changing the version marks the owning snapshot as modified, but only when the value actually
 * differs.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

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

@Entity
@Table(
    name = "ds_snapshot_config_version",
    uniqueConstraints = { @UniqueConstraint(
        columnNames = { "snapshot_id", "path" }
    ) }
)
@Cache(
    region = "deployServerCache",
    usage = CacheConcurrencyStrategy.READ_WRITE
)
public class SnapshotConfigurationMapping extends AbstractEntity<UUID> {
    
    private static final long serialVersionUID = -9158496608386412787L;
    
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "snapshot_id")
    private Snapshot snapshot;
    
    @NotNull
    @Column(name = "path")
    private String path;
    
    // Unlike snapshot and path, this column carries no @NotNull constraint.
    @Column(name = "persistent_version")
    private Integer persistentVersion;

    // The no-argument constructor is for Hibernate when it loads rows. It leaves every field unset
    // until the persistence layer fills them in.
    private SnapshotConfigurationMapping() {
        super();
    }

    protected SnapshotConfigurationMapping(Snapshot snapshot, Handle handle) {
        super();
        // The id is generated at construction, so a new mapping has its identity before it is
        // saved.
        this.id = IDGenerator.createID();
        this.snapshot = snapshot;
        this.path = handle.getPath();
        // Only positive versions are accepted. For example, a handle with version 0 fails with
        // "Invalid persistent version: 0".
        if (handle.getVersion() <= 0) {
            throw new IllegalArgumentException("Invalid persistent version: " + handle.getVersion());
        }
        this.persistentVersion = handle.getVersion();
    }
    
    @Override
    public UUID getId() {
        return id;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    // Each call builds a new Handle from the stored path and version.
    public Handle getHandle() {
        return new Handle(path, persistentVersion);
    }

    public String getPath() {
        return path;
    }
    
    public void setPersistentVersion(Integer version) {
        Integer oldVersion = persistentVersion;
        persistentVersion = version;
        // The snapshot's last-modified mark changes only when ObjectUtil.isEqual reports the old
        // and new versions as different. Setting the same version again leaves the snapshot
        // untouched.
        if (!ObjectUtil.isEqual(oldVersion, version)) {
            snapshot.setLastModified();
        }
    }

    public Integer getPersistentVersion() {
        return persistentVersion;
    }

}
