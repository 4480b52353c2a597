/*
 * Holds the value of a Landscaper configuration: name, description, version and location, under an
 * external id kept by ULObject. It is built from a server JSON object or from explicit values, and
 * in both cases the name goes through the control-character check before it is stored.
 * ULBlueprint.setConfigurations builds one from each element of a JSON array. getJSON writes the
 * same fields back with source "landscaper". Unlike ULBlueprint, it stores no url or provider id
 * and does not override equals.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.util.Validate;

import org.codehaus.jettison.json.JSONObject;

/**
 * ULConfiguration
 */
public class ULConfiguration extends ULObject {
    private static final long serialVersionUID = -1927686607899429082L;
    private final String name;
    private final String description;
    private final String version;
    /**
     * Has no getter; it is only exposed through getJSON.
     */
    private final String location;

    /**
     * Constructs a configuration from its JSON representation.
     */
    public ULConfiguration(JSONObject json) {
        super(json);
        Check.nonNull(json);
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        // The name is validated before it is assigned, so a rejected name leaves no half-built
        // configuration.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.description = JSONUtilities.getStringFromJsonObject(json, "description");
        this.version = JSONUtilities.getStringFromJsonObject(json, "version");
        this.location = JSONUtilities.getStringFromJsonObject(json, "location");
        
    }

    /**
     * @param id the external configuration id
     * @param name
     * @param description
     * @param version
     * @param location the location
     */
    public ULConfiguration(String id, String name, String description, String version, String location) {
        super(id);
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.description = description;
        this.version = version;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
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
        result.put("location", this.location);
        return result;
    }



}
