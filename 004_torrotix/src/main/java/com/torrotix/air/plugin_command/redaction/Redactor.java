package com.torrotix.air.plugin_command.redaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Masks the values of secure properties wherever they occur in a text, such as a step's output or
 * a property value shown to users.
 */
public class Redactor {

    public static final String MASK = "****";

    private final Set<String> secureValues = new LinkedHashSet<String>();

    public Redactor() {
    }

    public Redactor(Collection<String> secureValues) {
        for (String value : secureValues) {
            addSecureProperty(value);
        }
    }

    /**
     * Adds a plain secure value to mask. Null and empty values are ignored: masking the empty
     * string would put the mask between every two characters.
     */
    public void addSecureProperty(String value) {
        if (value != null && !value.isEmpty()) {
            secureValues.add(value);
        }
    }

    public void clearSecureProperties() {
        secureValues.clear();
    }

    /**
     * The input with every occurrence of a secure value replaced by {@link #MASK}; null for null.
     * Longer values are masked first, so a value that contains a shorter one is masked whole.
     */
    public String redact(String input) {
        if (input == null) {
            return null;
        }
        List<String> values = new ArrayList<String>(secureValues);
        Collections.sort(values, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        String result = input;
        for (String value : values) {
            result = result.replace(value, MASK);
        }
        return result;
    }
}
