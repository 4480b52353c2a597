package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;

import java.util.List;

/**
 * What a repository needs from the application: its metadata generators, the user that
 * background work runs as, and how many objects a session keeps.
 */
public abstract class VCConfiguration {

    /**
     * Sets the user of the current thread to one allowed to read everything, for background work.
     */
    public abstract void setAdminSecurity();

    /**
     * @return every generator, run on each stored version whose path it accepts
     */
    public abstract List<RecordMetadataGenerator> getMetadataGenerators();

    /**
     * @return the generators whose metadata is made again, when their version changes, before
     * the server starts
     */
    public abstract List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators();

    /**
     * @return the generators whose metadata is made again, when their version changes, in the
     * background once the server runs
     */
    public abstract List<RecordMetadataGenerator> getPostStartMetadataGenerators();

    /**
     * @return the number of objects a session keeps before it lets go of unchanged ones, 0 for no
     * limit
     */
    public abstract int getMaxSessionSize();

    /**
     * @return the generator the state belongs to, null if no generator has its name
     */
    public RecordMetadataGenerator getMetadataGeneratorForState(RecordMetadataGeneratorState state) {
        RecordMetadataGenerator result = null;
        for (RecordMetadataGenerator generator : getMetadataGenerators()) {
            if (generator.getClass().getName().equals(state.getMetadataGeneratorName())) {
                result = generator;
                break;
            }
        }
        return result;
    }
}
