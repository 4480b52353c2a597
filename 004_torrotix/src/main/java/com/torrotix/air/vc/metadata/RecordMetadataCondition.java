package com.torrotix.air.vc.metadata;

/**
 * A test on the generic metadata of a stored version: the named generator recorded the key with
 * a value that compares as given.
 */
public class RecordMetadataCondition {

    public enum MetadataComparison {
        EQ
    }

    private final Class<? extends RecordMetadataGenerator> generator;
    private final String key;
    private final String value;
    private final MetadataComparison comparison;

    public RecordMetadataCondition(Class<? extends RecordMetadataGenerator> generator, String key,
            String value, MetadataComparison comparison) {
        this.generator = generator;
        this.key = key;
        this.value = value;
        this.comparison = comparison;
    }

    public Class<? extends RecordMetadataGenerator> getGenerator() {
        return generator;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public MetadataComparison getComparison() {
        return comparison;
    }
}
