/*
 * Wraps a version in memory as a VersionMapping, with no snapshot, index or persistence, and
 * returns it unchanged.
 */
package com.torrotix.ds.subsys.deploy.config;

/**
 * Simple transient implementation of VersionMapping
 * 
 */
public class VersionMappingImpl implements VersionMapping {
    
    private Version version;
    
    public VersionMappingImpl(Version version) {
        this.version = version;
    }
    
    @Override
    public Version getComponentVersion() {
        return version;
    }
}
