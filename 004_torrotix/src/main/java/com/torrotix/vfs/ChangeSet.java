/*
 * Holds a fixed list of path entries together with its own id, its repository's id, its label and
 * its creation time, and turns them into a JSON object and back. Repository builds one per commit
 * and stores the text of toJSON; fromJSON rebuilds it, entry by entry through PathEntry.fromJSON,
 * when that file is read.
 */
package com.torrotix.vfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The paths a repository holds under one label (for component versions, the version name).
 */
public class ChangeSet {

    private final UUID id;
    private final UUID repositoryId;
    private final String label;
    private final Date created;
    private final List<PathEntry> entries;

    ChangeSet(UUID id, UUID repositoryId, String label, Date created, List<PathEntry> entries) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.label = label;
        this.created = created;
        // The list is copied and then wrapped, so later changes to the caller's list do not reach
        // this change set and getEntries cannot be used to change it.
        this.entries = Collections.unmodifiableList(new ArrayList<PathEntry>(entries));
    }

    public UUID getId() {
        return id;
    }

    public UUID getRepositoryId() {
        return repositoryId;
    }

    public String getLabel() {
        return label;
    }

    public Date getCreated() {
        // Returns a new Date on each call, because Date is mutable and the field must stay as it
        // was created.
        return new Date(created.getTime());
    }

    public List<PathEntry> getEntries() {
        return entries;
    }

    /**
     * The entry of a path, or null.
     */
    public PathEntry getEntry(String path) {
        // A linear scan in which the first entry with exactly this path wins, so with duplicate
        // paths the later ones are never found.
        for (PathEntry e : entries) {
            if (e.getPath().equals(path)) {
                return e;
            }
        }
        return null;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id.toString());
        json.put("repositoryId", repositoryId.toString());
        json.put("label", label);
        // Stored as milliseconds since the epoch; fromJSON turns this long back into a Date.
        json.put("created", created.getTime());
        JSONArray a = new JSONArray();
        for (PathEntry e : entries) {
            a.put(e.toJSON());
        }
        json.put("entries", a);
        return json;
    }

    static ChangeSet fromJSON(JSONObject json) throws JSONException {
        List<PathEntry> entries = new ArrayList<PathEntry>();
        JSONArray a = json.getJSONArray("entries");
        for (int i = 0; i < a.length(); i++) {
            entries.add(PathEntry.fromJSON(a.getJSONObject(i)));
        }
        return new ChangeSet(UUID.fromString(json.getString("id")),
            UUID.fromString(json.getString("repositoryId")), json.getString("label"),
            new Date(json.getLong("created")), entries);
    }

    @Override
    public String toString() {
        return "ChangeSet[" + label + ", " + id + "]";
    }
}
