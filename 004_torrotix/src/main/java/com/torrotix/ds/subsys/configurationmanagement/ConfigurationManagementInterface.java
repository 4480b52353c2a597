/*
 * Defines the queries a configuration management backend must answer for resources. Each query
 * returns its result as a JSON array and may fail with JSONException or IOException. The
 * fingerprint-diff overloads compare two resources, with a version given for the first, the
 * second, both, or neither. ConfigurationManagerLookup picks the implementation named by a system
 * property.
 */
package com.torrotix.ds.subsys.configurationmanagement;

import com.torrotix.ds.web.param.resource.ResourceParam;

import java.io.IOException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public interface ConfigurationManagementInterface {
    public JSONArray getVarianceStringFromConfigManagementServer(ResourceParam resource)
            throws JSONException, IOException;

    public JSONArray getVersionListFromConfigManagementServer(ResourceParam resource)
            throws JSONException, IOException;

    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam resource,
            ResourceParam resource2) throws JSONException, IOException;

    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam resource,
            String version, ResourceParam resource2, String version2) throws JSONException,
            IOException;

    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam resource,
            ResourceParam resource2, String version2) throws JSONException, IOException;

    public JSONArray getFingerprintDiffFromConfigManagementServer(ResourceParam resource,
            String version, ResourceParam resource2) throws JSONException, IOException;
}
