/*
 * Holds the value of a Landscaper blueprint: name, description, version, url, location and the id
 * of the integration provider it came from. It is built either from a server JSON object, where
 * ULObject reads the id and the remaining fields come from same-named keys, or from explicit
 * values. In both cases the name goes through the control-character check before it is stored.
 * Configurations start empty and are filled only by setConfigurations from a JSON array. Identity
 * is the external id alone, which keeps equals and hashCode consistent. getJSON writes the fields
 * back, without the configurations.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.util.Validate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Blueprint
 */
public class ULBlueprint extends ULObject {
    private static final long serialVersionUID = 1502988649660347310L;
    private static final Logger log = Logger.getLogger(ULBlueprint.class);

    private final String name;
    private final String description;
    /**
     * Fixed as "Landscaper", while getJSON writes the lowercase "landscaper" under the same key.
     */
    private final String source = "Landscaper";
    private final String version;
    private final String url;
    private final String location;
    
    private List<ULConfiguration> configurations;

    /**
     * The provider id is not read from the JSON; the caller passes it in.
     */
    private UUID integrationProviderId;

    /**
     * Construct a new ULBlueprint.
     * @param integrationProviderId
     * @param json
     */
    public ULBlueprint(UUID integrationProviderId, JSONObject json) {
        super(json);
        String parsedName = JSONUtilities.getStringFromJsonObject(json, "name");
        Validate.checkStringForControlCharacters(parsedName);
        this.name = parsedName;
        this.description = JSONUtilities.getStringFromJsonObject(json, "description");
        this.version = JSONUtilities.getStringFromJsonObject(json, "version");
        this.url = JSONUtilities.getStringFromJsonObject(json, "url");
        this.location = JSONUtilities.getStringFromJsonObject(json, "location");
        this.integrationProviderId = integrationProviderId;
        // Always non-null after construction, so getConfigurations never returns null.
        configurations = new ArrayList<ULConfiguration>();
    }

    /**
     * @param id the external blueprint id
     * @param name
     * @param description
     * @param version
     * @param url
     * @param integrationProviderId
     * @param location the location
     */
    public ULBlueprint(String id, String name, String description,
            String version, String url, UUID integrationProviderId, String location) {
        super(id);
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.description = description;
        this.version = version;
        this.url = url;
        this.integrationProviderId = integrationProviderId;
        this.location = location;
        configurations = new ArrayList<ULConfiguration>();
    }

    public UUID getIntegrationProviderId() {
        return integrationProviderId;
    }
    
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Returns the live list; changes made by callers affect this blueprint.
     */
    public List<ULConfiguration> getConfigurations() {
        return configurations;
    }
    
    /**
     * Replaces the list rather than merging. An element that makes getJSONObject throw is logged
     * and skipped, so a three-element array whose middle entry is not an object yields two
     * configurations.
     */
    public void setConfigurations(JSONArray json) {
        this.configurations = new ArrayList<ULConfiguration>();
        for (int i = 0; i < json.length(); i++) {
            try {
                this.configurations.add(new ULConfiguration(json.getJSONObject(i)));
            }
            catch (JSONException e) {
                log.warn("Failed to add configuration", e);
            }
        }
    }

    /**
     * Equality compares only ids; two blueprints with null ids count as equal even if every other
     * field differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ULBlueprint)) {
            return false;
        }
        ULBlueprint bp = (ULBlueprint) obj;
        if (bp.getId() == null ? id == null : bp.getId().equals(id)) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, which treats all null-id blueprints as equal.
        if (id == null) {
            return 0;
        }
        return id.hashCode();
    }
    
    public String getSource() {
        return source;
    }

    public String getLocation() {
        return location;
    }
    
    @Override
    public String toString() {
        return getName();
    }

    /* (non-Javadoc)
     * @see com.torrotix.ds.domain.integration.pattern.model.ULObject#getJSON()
     */
    @Override
    public JSONObject getJSON() throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", this.getId());
        result.put("name", this.getName());
        result.put("description", this.getDescription());
        result.put("source", "landscaper");
        result.put("version", this.version);
        result.put("url", this.url);
        result.put("location", this.location);
        result.put("integrationProviderId", this.getIntegrationProviderId().toString());
        return result;
    }

}
