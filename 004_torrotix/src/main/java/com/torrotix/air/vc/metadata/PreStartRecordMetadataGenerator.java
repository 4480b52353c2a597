package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;

import java.util.Collection;

/**
 * A generator whose metadata must be complete before the server starts: when its version
 * changes, the stored versions are scanned again in the first transaction instead of in the
 * background. Its metadata is an entity of its own.
 */
public interface PreStartRecordMetadataGenerator extends RecordMetadataGenerator {

    /**
     * @param skipMetadataRemoval true when the generator need not remove earlier metadata first,
     * because a full scan has already cleared its table
     */
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent persistent,
            boolean skipMetadataRemoval);

    /**
     * @return the entity name of this generator's metadata
     */
    public String getMetadataTableName();
}
