/*
 * Holds one name and value pair, compared and hashed by both parts, with the name required and the
 * value allowed to be null.
 */
package com.torrotix.ds.repl;

/**
 * A header of a replicated request or response. Equal when both parts are equal.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        // Only the name is checked; a null value is kept, and two null values count as equal.
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Header) {
            Header rhs = (Header) obj;
            return name.equals(rhs.name)
                && (value == null ? rhs.value == null : value.equals(rhs.value));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 31;
        // For name "a" (hash 97) and a null value: 13*31+97 = 500, then 13*500+0 = 6500.
        hash = 13 * hash + name.hashCode();
        hash = 13 * hash + (value == null ? 0 : value.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        // A null value prints as the text null.
        return name + ": " + value;
    }
}
