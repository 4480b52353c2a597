package com.torrotix.security.token;

/**
 * A query parameter, and the value it must have, that a request needs to match a
 * {@link VerbToUrl} of a restricted auth token.
 */
public class RequiredQueryParamValue {
    private final String name;
    private final String value;

    public RequiredQueryParamValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
