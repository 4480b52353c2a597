package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The JSON change set a client sends to the file repository; the part read here is the id of
 * the repository it changes.
 */
public class ClientChangeSet {

    private final String repositoryId;

    public ClientChangeSet(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * @throws JSONException when the object has no "repositoryId"
     */
    public static ClientChangeSet fromJSON(JSONObject json) throws JSONException {
        return new ClientChangeSet(json.getString("repositoryId"));
    }

    public String getRepositoryId() {
        return repositoryId;
    }
}
