/*
 * Contract for fetching an artifact listing as a JSON object.
 */
package com.torrotix.ds.web.rest.config;

import org.codehaus.jettison.json.JSONObject;

public interface ArtifactRetriever {
    JSONObject retrieve() throws Exception;
}
