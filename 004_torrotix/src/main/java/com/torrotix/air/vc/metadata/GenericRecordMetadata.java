/*
 * Maps one generic key and value per row to a shared table, tied to a stored version through the
 * superclass's record column. The generator column lets one generator's rows be removed or queried
 * apart from those of other generators.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A named value that a generator records for a stored version, found again through
 * {@link RecordMetadataCondition}s.
 */
@Entity
@Table(name = "vc_persistent_record_metadata")
public class GenericRecordMetadata extends RecordMetadata {

    private static final long serialVersionUID = 1L;

    @Column(name = "metadata_generator", nullable = false)
    private String generator;

    @Column(name = "metadata_key", nullable = false)
    private String key;

    @Column(name = "metadata_value", length = 1000)
    private String value;

    protected GenericRecordMetadata() {
    }

    public GenericRecordMetadata(PersistentRecord record,
            Class<? extends RecordMetadataGenerator> generator, String key, String value) {
        super(record);
        // Keeps the generator's class name, the same name its state row and the removal at scan
        // restart use.
        this.generator = generator.getName();
        this.key = key;
        this.value = value;
    }

    public String getGenerator() {
        return generator;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
