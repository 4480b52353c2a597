/*
 * Holds one commit record: id, user, comment, time and the paths it modified or deleted. Identity
 * rests on id alone, since equals, hashCode and compareTo read only id. Commits therefore sort
 * ascending by id, and two records with the same id are equal whatever their other fields.
 */
package com.torrotix.ds.upgrade.upgrade48;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Commit48 implements Comparable<Commit48>  {
    private Long id;
    private Long time;
    private String user;
    private String comment;
    private final List<String> pathsModified = new ArrayList<String>();
    private final List<String> pathsDeleted = new ArrayList<String>();
    
    
    Commit48(Long id, String user, String comment, Long time) {
        this.id = id;
        this.user = user;
        this.comment = comment;
        this.time = time;
    }
    
    
    /**
     * Stamps the commit with the current wall-clock time in milliseconds instead of taking it from
     * the caller.
     */
    Commit48(Long id, String user, String comment) {
        this.id = id;
        this.time = System.currentTimeMillis();
        this.user = user;
        this.comment = comment;
    }
    
    
    /**
     * Package-private, so only code in this package fills the path lists after construction.
     */
    void addPathModified(String path) {
        this.pathsModified.add(path);
    }
    
    
    void addPathDeleted(String path) {
        this.pathsDeleted.add(path);
    }
    
    
    /**
     * The id must not be null: this getter unboxes it, as do equals, hashCode and compareTo, so a
     * null id throws NullPointerException there.
     */
    public long getId(){
        return this.id;
    }
    
    
    public long getTime(){
        return this.time;
    }
    
    
    public String getUser(){
        return this.user;
    }
    
    
    public String getComment(){
        return this.comment;
    }
    
    
    /**
     * list will be unmodifiable!!!
     */
    public List<String> getPathModifiedList() {
        // The view is live, so paths added later through addPathModified show up in it.
        return Collections.unmodifiableList(this.pathsModified);
    }
    
    
    /**
     * list will be unmodifiable!!!
     */
    public List<String> getPathDeletedList() {
        return Collections.unmodifiableList(this.pathsDeleted);
    }
    
    
    @Override
    public int compareTo(Commit48 other) {
        Long thisId = this.id;
        Long otherId = other.getId();
        return thisId.compareTo(otherId);
    }
    
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Commit48) {
            Commit48 other = (Commit48) obj;
            result = other.getId() == this.getId();
        }
        return result;
    }
    
    
    @Override
    public int hashCode() {
        int hash = 1;
        // Mixing in the class hash sets the value apart from a bare Long hash; for id 5, Long's
        // hash is 5, giving (31 + classHash) * 31 + 5.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + Long.valueOf(id).hashCode();
        return hash;
    }
    
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId();
    }
}
