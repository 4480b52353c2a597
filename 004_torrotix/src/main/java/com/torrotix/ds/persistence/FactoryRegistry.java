/*
 * Holds one factory of type T that must be set exactly once before it is read; clearFactory
 * empties it so another can be set.
 */
package com.torrotix.ds.persistence;

public abstract class FactoryRegistry<T> {
    private T factory = null;

    public T getInstanceFactory() {
        if (factory == null) {
            throw new RuntimeException("No factory has been set for "+this);
        }

        return factory;
    }

    public void setFactory(T factory) {
        if (this.factory != null) {
            throw new UnsupportedOperationException("A factory is already set for "+this);
        }

        this.factory = factory;
    }

    public void clearFactory() {
        this.factory = null;
    }
}
