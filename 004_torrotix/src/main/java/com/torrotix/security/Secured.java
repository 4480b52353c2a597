/*
 * Links an object to its security resource, its resource type and its stored resource id.
 */
package com.torrotix.security;

public interface Secured {
    public SecurityResource getSecurityResource();
    public SecurityResourceType getResourceType();
    public String getSecurityResourceId();
    public void setSecurityResourceId(String id);
}
