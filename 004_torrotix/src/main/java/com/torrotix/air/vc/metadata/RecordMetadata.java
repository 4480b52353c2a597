package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Facts a metadata generator derives from one stored version, kept beside it so versions can be
 * found by them. Each kind of metadata is an entity with its own table.
 */
@MappedSuperclass
public abstract class RecordMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id = UUID.randomUUID().toString();

    @ManyToOne(optional = false)
    @JoinColumn(name = "persistent_record_id")
    protected PersistentRecord record;

    protected RecordMetadata() {
    }

    protected RecordMetadata(PersistentRecord record) {
        this.record = record;
    }
}
