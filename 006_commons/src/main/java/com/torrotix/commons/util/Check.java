package com.torrotix.commons.util;

import java.util.Collection;
import java.util.Map;

/**
 * Argument and state checks that fail fast with IllegalArgumentException.
 */
public final class Check {

    private Check() {
    }

    /**
     * Returns the value so the check can sit in an assignment.
     */
    public static <T> T nonNull(T value) {
        return nonNull(value, "value");
    }

    /**
     * @param description names the value, or says what is wrong when it is null
     */
    public static <T> T nonNull(T value, String description) {
        if (value == null) {
            throw new IllegalArgumentException("Null value: " + description);
        }
        return value;
    }

    public static String nonEmpty(String value, String description) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("Empty value: " + description);
        }
        return value;
    }

    public static int positive(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Value must be positive: " + value);
        }
        return value;
    }

    /**
     * The collection itself and every element must be non-null.
     */
    public static <C extends Collection<?>> C allNonNull(C values) {
        nonNull(values, "collection");
        for (Object value : values) {
            nonNull(value, "collection element");
        }
        return values;
    }

    /**
     * The map itself and every key and value must be non-null.
     */
    public static <M extends Map<?, ?>> M allNonNull(M values) {
        nonNull(values, "map");
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            nonNull(entry.getKey(), "map key");
            nonNull(entry.getValue(), "map value for key " + entry.getKey());
        }
        return values;
    }

    /**
     * The array itself and every element must be non-null.
     */
    public static <T> T[] allNonNull(T[] values) {
        nonNull(values, "array");
        for (T value : values) {
            nonNull(value, "array element");
        }
        return values;
    }
}
