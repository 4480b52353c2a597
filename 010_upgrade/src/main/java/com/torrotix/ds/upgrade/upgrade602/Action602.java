/*
 * Holds one action record's identifier, name, description, type identifier and category in public
 * final fields that are set once by the constructor.
 */
package com.torrotix.ds.upgrade.upgrade602;

public class Action602 {
    
    public final String actionId;
    public final String name;
    public final String description;
    public final String typeId;
    public final String category;

    /**
     * All five parameters are Strings, so swapped arguments still compile; values are stored as
     * given, without checks.
     */
    public Action602(String actionId, String name, String description,
            String typeId, String category) {
        this.actionId = actionId;
        this.name = name;
        this.description = description;
        this.typeId = typeId;
        this.category = category;
    }
}
