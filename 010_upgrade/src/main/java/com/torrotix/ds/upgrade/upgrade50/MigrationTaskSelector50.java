/*
 * Holds one task selector as a resource and role id pair; the constructor takes the resource
 * first, and getResourceId returns it.
 */
package com.torrotix.ds.upgrade.upgrade50;

public class MigrationTaskSelector50 {

    private String resource;
    private String roleId;

    public MigrationTaskSelector50(String resource, String roleId) {
        this.resource = resource;
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getResourceId() {
        return resource;
    }
}
