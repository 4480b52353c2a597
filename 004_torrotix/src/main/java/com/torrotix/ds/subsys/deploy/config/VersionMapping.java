/*
 * Exposes the component version that a mapping refers to.
 */
package com.torrotix.ds.subsys.deploy.config;

public interface VersionMapping {
    
    Version getComponentVersion();
}
