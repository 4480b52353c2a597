package com.torrotix.ds.web.rest.script;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * PostProcessingScriptResource is a RESTful resource for
 * {@code PostProcessingScript} instances
 *
 */
@Path("/script/postprocessing")
public class PostProcessingScriptResource extends AbstractResource<PostProcessingScript> {

    /**
     * Returns a new instance on every call. It is not a shared singleton.
     */
    public static PostProcessingScriptResource getInstance() {
        return new PostProcessingScriptResource();
    }

    /**
     * (non-Javadoc)
     * @see com.torrotix.commons.webext.util.AbstractResource#getBasicJSON(java.lang.Object)
     */
    @Override
    protected JSONObject getBasicJSON(PostProcessingScript target)
            throws Exception {
        // The id is written as a string. getId must not be null here, because toString is called
        // on it.
        return new JSONObject()
        .put("id", target.getId().toString())
        .put("name", target.getName())
        .put("description", target.getDescription())
        .put("body", target.getBody());
    }

    /**
     * Get a list of all the {@code PostProcessingScript} instances
     * @return A JSONArray of all the {@code PostProcessingScript} objects
     * @throws Exception
     */
    @GET
    @Produces({"application/json"})
    public JSONArray getAllPostProcessingScripts() throws Exception {
        List<PostProcessingScript> scripts =
            getPostProcessingScriptFactory().getAllScripts();
        // A list is serialized by AbstractResource.toJSON, which uses getBasicJSON for each
        // script.
        return toJSON(scripts);
    }

    /**
     * Get a {@code PostProcessingScript} by id.
     * @param id The {@code UUID} for the post-processing script
     * @return The {@code JSONObject} for the post processing script
     * @throws Exception
     */
    @GET
    @Path("{scriptId}")
    @Produces({"application/json"})
    public JSONObject getScript(@PathParam("scriptId") UUID id) throws Exception {
        JSONObject result = null;

        PostProcessingScript script =
            getPostProcessingScriptFactory().getScript(id);
        // When no script has the id, null is returned. Under JAX-RS a null entity gives an empty
        // 204 response, not a 404.
        if (script != null) {
            result = toJSON(script);
        }

        return result;
    }

    /**
     * Saves the post-processing script that was posted in the body.
     * @param input The post-processing script JSON object.
     * @return a {@code JSONObject}
     * @throws Exception
     */
    @PUT
    @Produces({"application/json"})
    public JSONObject saveScript(String input) throws Exception {
        // The body must be a JSON object. Malformed input throws JSONException before anything is
        // saved.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String body = JSONUtilities.getStringFromJsonObject(submittedJson, "body");
        // The id is optional and is passed to createOrSaveScript together with the other fields.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");

        PostProcessingScript script =
            getPostProcessingScriptFactory().createOrSaveScript(name, description, body, existingId);

        // The script returned by the factory is written back, so the response carries the id it
        // was saved under.
        return toJSON(script);
    }

    /**
     * Deletes the post-processing script.
     * @param id the id of the script
     * @throws Exception
     */
    @DELETE
    @Path("{scriptId}")
    public void deleteScript(@PathParam("scriptId") UUID id) throws Exception {
        // The id comes straight from the path. Nothing checks here that the script exists first.
        getPostProcessingScriptFactory().deleteScript(id);
    }

    /**
     * The factory is looked up again on every call, not cached in this resource.
     */
    private PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return FactoryLookup.getPostProcessingScriptFactory();
    }
}
