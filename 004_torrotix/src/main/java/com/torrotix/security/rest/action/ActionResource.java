package com.torrotix.security.rest.action;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.Action;

import org.codehaus.jettison.json.JSONObject;

/**
 * JSON form of an action, as embedded in role and resource type output.
 */
public class ActionResource
extends AbstractResource<Action> {

    @Override
    protected JSONObject getBasicJSON(Action target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("category", target.getCategory());
        result.put("enabled", target.isEnabled());
        return result;
    }
}
