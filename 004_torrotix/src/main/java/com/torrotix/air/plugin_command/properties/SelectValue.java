package com.torrotix.air.plugin_command.properties;

/**
 * One allowed value of a select property: the stored value and the label shown for it.
 */
public class SelectValue {

    private final String value;
    private final String label;

    public SelectValue(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
