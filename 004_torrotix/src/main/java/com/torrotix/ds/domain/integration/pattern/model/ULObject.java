/*
 * The base class for Landscaper value objects, holding the external string id taken from the JSON
 * "id" key or passed in directly. Subclasses supply their own JSON serialisation.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.io.Serializable;

import org.codehaus.jettison.json.JSONObject;

public abstract class ULObject implements Serializable {
    private static final long serialVersionUID = 8835723225256978981L;

    /**
     * Protected so subclasses such as ULBlueprint can compare and hash it directly.
     */
    protected String id;

    public ULObject(JSONObject blueprint) {
        Check.nonNull(blueprint);
        this.id = JSONUtilities.getStringFromJsonObject(blueprint, "id");
    }

    public ULObject(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * @return the JSON representation of this object
     */
    public abstract JSONObject getJSON() throws Exception;
}
