package com.torrotix.license;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of a licence file whose signature has been verified. A name may carry several
 * values.
 */
public class License {

    private final Map<String, List<String>> properties = new LinkedHashMap<String, List<String>>();

    License() {
    }

    void addProperty(String name, String value) {
        List<String> values = properties.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            properties.put(name, values);
        }
        values.add(value);
    }

    /**
     * Each property name once, in the order of first appearance.
     */
    public String[] getPropertyNameArray() {
        return properties.keySet().toArray(new String[properties.size()]);
    }

    /**
     * The values of the name in file order; empty when the name is absent.
     */
    public String[] getPropertyValueArray(String name) {
        List<String> values = properties.get(name);
        if (values == null) {
            return new String[0];
        }
        return values.toArray(new String[values.size()]);
    }
}
