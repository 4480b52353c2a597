package com.torrotix.air.devilfish.agentcomm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

/**
 * The optional features an agent reports in its init message, as a set of feature names. In
 * messages it is written as a JSON array of the names.
 */
public class AgentFeatures implements Cloneable {

    private TreeSet<String> names;

    @JsonCreator
    public AgentFeatures(Collection<String> names) {
        this.names = (names == null) ? new TreeSet<String>() : new TreeSet<String>(names);
    }

    /**
     * @return the feature names, sorted; the set cannot be modified
     */
    @JsonValue
    public java.util.Set<String> getNames() {
        return Collections.unmodifiableSet(names);
    }

    @Override
    public AgentFeatures clone() {
        try {
            AgentFeatures copy = (AgentFeatures) super.clone();
            copy.names = new TreeSet<String>(names);
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
