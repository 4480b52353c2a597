/*
 * Immutable key pairing a component name with an integer version, with value-based equals and a
 * matching hashCode so it can key hash maps and sets.
 */
package com.torrotix.ds.subsys.deploy.config;

public class ComponentVersionKey {
    final String componentName;
    final int version;

    public ComponentVersionKey(String componentName, int version) {
        // A null name is rejected up front, so equals and hashCode can call componentName methods
        // without null checks.
        if (componentName == null) {
            throw new NullPointerException("Component Name must not be null");
        }
        this.componentName = componentName;
        this.version = version;
    }

    public String getComponentName() {
        return componentName;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ComponentVersionKey) {
            ComponentVersionKey otherKey = (ComponentVersionKey) other;
            return componentName.equals(otherKey.getComponentName()) && version == otherKey.version;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines both fields with multiplier 31. For example, name "a" (hash 97) and version 2
        // give (31 + 97) * 31 + 2 = 3970.
        int hash = 1;
        hash = hash * 31 + componentName.hashCode();
        hash = hash * 31 + version;
        return hash;
    }

}
