/*
 * Lets an object report and set its last modified time.
 */
package com.torrotix.ds.subsys.deploy.config;

public interface HasLastModified {
    public void setLastModified(long date);
    
    public long getLastModified();
}
