/*
 * Base for generators that store simple name/value metadata: makeMetadata wraps a record, a name
 * and a value into a GenericRecordMetadata tagged with the runtime class of the concrete
 * generator.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;

/**
 * Abstract generator with {@link GenericRecordMetadata} convenience methods.
 */
public abstract class AbstractGenericMetadataGenerator implements RecordMetadataGenerator {

    protected GenericRecordMetadata makeMetadata(PersistentRecord record,
            String metadataName, String metadataValue) {
        return new GenericRecordMetadata(record, getClass(), metadataName, metadataValue);
    }
}
