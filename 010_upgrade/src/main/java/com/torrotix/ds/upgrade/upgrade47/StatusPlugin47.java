/*
 * Keeps two lists of Status47, inventory statuses and version statuses, with add, lookup by name
 * and read-only list access for each. Lookups scan the whole list and return the last status whose
 * name equals the argument, or null when none does.
 */
package com.torrotix.ds.upgrade.upgrade47;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusPlugin47 {
    private String name;

    private List<Status47> inventoryStatuses = new ArrayList<Status47>();

    private List<Status47> versionStatuses = new ArrayList<Status47>();

    protected StatusPlugin47(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addInventoryStatus(Status47 status) {
        inventoryStatuses.add(status);
    }

    public Status47 getInventoryStatus(String name) {
        Status47 result = null;
        for (Status47 status : inventoryStatuses) {
            if (status.getName().equals(name)) {
                result = status;
            }
        }
        return result;
    }

    /**
     * The unmodifiable wrapper is a view, so statuses added later still show through it.
     */
    public List<Status47> getInventoryStatusList() {
        return Collections.unmodifiableList(this.inventoryStatuses);
    }

    public void addVersionStatus(Status47 status) {
        this.versionStatuses.add(status);
    }

    public Status47 getVersionStatus(String name) {
        Status47 result = null;
        for (Status47 status : versionStatuses) {
            // Calling getName on each stored status requires every status in the list to have a
            // non-null name.
            if (status.getName().equals(name)) {
                result = status;
            }
        }
        return result;
    }

    public List<Status47> getVersionStatusList() {
        return Collections.unmodifiableList(this.versionStatuses);
    }
}
