/*
 * Holds one commit record: its id, author, comment and timestamp, plus the paths it modified and
 * deleted. The package's XML reader fills it in through the package-private constructors and add
 * methods. Ordering, equality and hashing all go by the id alone, so two commits with the same id
 * count as the same commit whatever their other fields hold.
 */
package com.torrotix.ds.upgrade.upgrade48;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Commit48 implements Comparable<Commit48> {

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
     * Stamps the commit with the current clock in milliseconds instead of a supplied time.
     */
    Commit48(Long id, String user, String comment) {
        this.id = id;
        this.time = System.currentTimeMillis();
        this.user = user;
        this.comment = comment;
    }

    void addPathModified(String path) {
        pathsModified.add(path);
    }

    void addPathDeleted(String path) {
        pathsDeleted.add(path);
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Callers get a read-only view; the list can only grow through addPathModified within the
     * package.
     */
    public List<String> getPathModifiedList() {
        return Collections.unmodifiableList(pathsModified);
    }

    public List<String> getPathDeletedList() {
        return Collections.unmodifiableList(pathsDeleted);
    }

    /**
     * Sorts ascending by id, e.g. ids 7 and 12 give a negative result.
     */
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
            result = (other.getId() == this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + new Long(id).hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Gives e.g. "Commit48#42" for id 42.
        return getClass().getSimpleName() + "#" + getId();
    }
}
