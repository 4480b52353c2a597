package com.torrotix.ds.subsys.deploy.config.component_template;

/**
 * Implemented by version controlled objects that can be reset to point at their latest version.
 */
public interface VCResettable {

    /**
     * Makes the object point at its newest version instead of a fixed one.
     */
    public void setAsLatest();
}
