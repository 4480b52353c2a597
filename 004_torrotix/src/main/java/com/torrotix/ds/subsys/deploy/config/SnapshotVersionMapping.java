/*
 * Persists one link between a snapshot and a component version. The table's unique constraint
 * forbids the same snapshot and version pair twice. The constructor records the mapping's position
 * among the snapshot's mappings for that version's component, and setIndex lets callers change
 * that position later. The id is a generated UUID assigned when the field is initialised, not by
 * the database.
 */
package com.torrotix.ds.subsys.deploy.config;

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

@org.hibernate.annotations.Cache(
        usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_snapshot_to_version", uniqueConstraints = { @UniqueConstraint(
        columnNames = { "snapshot_id", "version_id" }) })
public class SnapshotVersionMapping extends AbstractEntity<UUID> implements VersionMapping {

    private static final long serialVersionUID = -9158496608386412787L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @ManyToOne
    @JoinColumn(name = "snapshot_id")
    private Snapshot snapshot;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "version_id")
    private Version componentVersion;

    @NotNull
    @Column(name = "index_order")
    // relative to other version mappings in the context of the snapshot for the component
    // specified by this mapping.
    private Integer index;

    private SnapshotVersionMapping() {
        // intended only for Hibernate
    }

    protected SnapshotVersionMapping(Snapshot snapshot, Version version) {
        // The index is the number of mappings the snapshot already holds for this version's
        // component. For example, with two mappings already present for the component, the new one
        // gets index 2. This holds only while the new mapping is not yet in that list.
        this.snapshot = snapshot;
        // existing mappings for the component
        index = snapshot.getVersionMappingsForComponent(version.getComponent()).size();

        this.componentVersion = version;
    }

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return the snapshot null if not set
     */
    public Snapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public Version getComponentVersion() {
        return componentVersion;
    }

    public int getIndex() {
        return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
