/*
 * Manages tags over REST and attaches them to taggable objects of five kinds: resources,
 * components, agents, applications and component templates. Requests name the kind as a string,
 * and getTaggable maps that string plus a UUID to the object through the matching factory. getIds
 * and getTaggables turn a JSON array of id strings into those objects before tags are added,
 * removed or collected. Tags are keyed by object type and name, so addTag, fromJSON and importTag
 * each look a tag up by that pair and create it when it is missing.
 */
package com.torrotix.ds.web.rest.tag;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A class containing resource methods for {@link Tag}s
 *
 */
@Path("/tag")
public class TagResource extends AbstractResource<Tag> {
    /**
     * JSON keys shared by serialization and request parsing; TAGGABLE_IDS names the array of
     * target object ids read from request bodies.
     */
    static final String TAG_ID = "id";
    static final String TAGGABLE_IDS = "ids";

    static final String TAG_NAME = "name";
    static final String TAG_COLOR = "color";
    static final String TAG_DESCRIPTION = "description";
    
    /**
     * Holds the tag's object type name, which together with the tag name identifies a tag.
     */
    static final String OBJECT_TYPE = "objectType";
    
    @Context UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(Tag tag) throws Exception {
        JSONObject result = new JSONObject();
        result.put(TAG_ID, tag.getId());
        result.put(TAG_NAME, tag.getName());
        result.put(TAG_COLOR, tag.getColor());
        result.put(TAG_DESCRIPTION, tag.getDescription());
        result.put(OBJECT_TYPE, tag.getObjectTypeName());
        
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(Tag tag) throws Exception {
        // The export form leaves out the id and trims the name, so a null name is written as an
        // empty string.
        JSONObject tagJSONObject = new JSONObject();
        tagJSONObject.put(OBJECT_TYPE, tag.getObjectTypeName());
        tagJSONObject.put(TAG_NAME, StringUtils.trimToEmpty(tag.getName()));
        tagJSONObject.put(TAG_DESCRIPTION, tag.getDescription());
        tagJSONObject.put(TAG_COLOR, tag.getColor());
        return tagJSONObject;
    }

    @GET
    @Produces("application/json")
    public Response getTags(@Context HttpServletRequest request, @Context UriInfo uriInfo)
            throws Exception {
        // DeployTableFilter builds the tag result from the request and its URI, and it also yields
        // the output types the caller asked for, which toResponse applies.
        DeployTableFilter<Tag> filter = new DeployTableFilter<Tag>(uriInfo, request, Tag.class);
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Returns a JSONObject of the tag having the given name and object type
     * 
     * @param objectType
     * @param tagName
     * 
     * @return tag object of the given type with given name
     * @throws Exception
     */
    @GET
    @Path("/type/{objectType}/name/{tagName}")
    @Produces("application/json")
    public JSONObject getTagForTypeAndName(@PathParam("objectType") String objectType,
            @PathParam("tagName") String tagName)
            throws Exception {
        // The lookup is by object type and tag name, the pair that identifies a tag.
        Tag result = getTagFactory().getTagForName(objectType, tagName);
        
        if (result == null) {
            // A missing tag is reported as an exception rather than as an empty result.
            throw new TranslatableException("Tag with name %s of type %s does not exist!", tagName, objectType);
        }
        
        return toJSON(result, JSONOutputType.BASIC);
    }


    /**
     * Returns a JSONArray of tag objects of the given type
     * 
     * @param objectType
     * 
     * @return tag objects of the given type
     * @throws Exception
     */
    @GET
    @Path("/type/{objectType}")
    @Produces("application/json")
    public JSONArray getActiveTagsForType(@PathParam("objectType") String objectType,
            @QueryParam("name") String filterString)
            throws Exception {
        // Turns the name filter into a prefix pattern that uses % as the wildcard: a
        // backslash-escaped star first loses its backslash, every star becomes %, and % is
        // appended unless it is already last. For example "web*srv" becomes "web%srv%", "a\*b"
        // becomes "a%b%", and a missing filter becomes "%".
        if (filterString == null) {
            filterString = "";
        }
        else {
            filterString = filterString.replace("\\*", "*");
            filterString = filterString.replace('*', '%');
        }
        if (!filterString.endsWith("%")) {
            filterString = filterString + '%';
        }

        // The pattern handed to the factory is never empty and always ends with %.
        List<Tag> allTags = getTagFactory().getTagsForTypeLikeName(objectType, filterString);
        // The returned tags are copied unchanged into a new list before serialization.
        List<Tag> tags = new ArrayList<Tag>();
        for (Tag tag : allTags) {
            tags.add(tag);
        }

        return toJSON(tags, JSONOutputType.BASIC);
    }
    
    /**
     * @param tagParam
     *            id for the tag
     * @return the JSONObject representation of the tag matching the given ID
     * @throws Exception
     */
    @GET
    @Path("/{tagId}")
    @Produces("application/json")
    public JSONObject getTag(@PathParam("tagId") TagParam tagParam) throws Exception {
        // The Tag comes from the TagParam built from the path segment.
        Tag result = tagParam.getValue();
        return toJSON(result, JSONOutputType.BASIC);
    }
    
    /**
     * @param objectId
     *            id of the object whose tags are to be returned
     * @param objectType
     *             type of the taggable
     * @return a JSONArray of Tags assigned to the given object
     * @throws Exception
     */
    @GET
    @Path("{objectType}/{objectId}")
    @Produces("application/json")
    public JSONArray getTagsForObject(@PathParam("objectType") String objectType,
                                      @PathParam("objectId") UUID objectId) throws Exception {
        
        // An objectType outside the five recognized names throws before any tags are read.
        Taggable taggable = getTaggable(objectId, objectType);
       
        return toJSON(taggable.getTags(), JSONOutputType.BASIC);
    }
    

    /**
     * Adds a tag to the taggables given in the input JSONObject. The input holds the taggables'
     * UUIDs as strings under TAGGABLE_IDS and the tag's name, color and description, so the tag
     * is created if it does not exist yet.
     */
    @PUT
    @Path("{objectType}")
    @Consumes("application/json")
    public void addTag(@PathParam("objectType") String objectType, String input)
        throws JSONException {
        
        JSONObject submittedJson = new JSONObject(input);
        
        JSONArray idsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, TAGGABLE_IDS);       
        List<UUID> ids = getIds(idsJson);
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, TAG_NAME);
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, TAG_COLOR);
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, TAG_DESCRIPTION);
        
        // The targets are resolved before restoreOrCreateTag runs, so an unrecognized object type
        // throws before any tag is created.
        List<Taggable> taggables = getTaggables(ids, objectType);
        
        // check if tag exists and create if necessary...
        Tag tag = restoreOrCreateTag(name, objectType, description, color);

        // add tag to each given object
        for (Taggable taggable : taggables) {
            // Objects that carry their own security must grant the edit permission; other
            // taggables are tagged without a check.
            if (taggable instanceof UDSecured) {
                ((UDSecured)taggable).assertAction("Edit Basic Settings");
            }
            // The contains test skips objects that already have this tag, so repeating the request
            // adds nothing.
            if (!taggable.getTags().contains(tag)) {
                taggable.addTag(tag);
            }
        }
    }
   /**
    * Removes the tag with tagId from the taggables specified in the input JSONObject (which contains an array of UUIDs as strings)
    * @param objectType
    * @param tagParam
    * @param input
    * @throws JSONException
    */
    @DELETE
    @Path("{objectType}/{tagId}")
    @Consumes("application/json")
    public void removeTag(
            @PathParam("objectType") String objectType,
            @PathParam("tagId") TagParam tagParam,
            String input)
        throws JSONException {
        
        Tag tag = tagParam.getValue();
        
        JSONObject submittedJson = new JSONObject(input);
        JSONArray idsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, TAGGABLE_IDS);
        List<UUID> ids = getIds(idsJson);
        List<Taggable> taggables = getTaggables(ids, objectType);
        
        // remove tag from each given object
        for (Taggable taggable : taggables) {
            // Each secured object is checked just before its own removal, so a failing check stops
            // the loop at that object.
            if (taggable instanceof UDSecured) {
                ((UDSecured)taggable).assertAction("Edit Basic Settings");
            }
            // removeTag is called whether or not the object currently has the tag.
            taggable.removeTag(tag);
        }
        
    }
    
    /**
     * Returns Tags that are associated with one or more of the given Taggables 
     * 
     * A JSONObject with one property:
     * TAGGABLE_IDS -- a JSONArray of UUIDs of the taggables
     * 
     * @param objectType
     *            type of the taggables, such as "Component"
     * @return a JSONArray of Tags assigned to the given taggable objects
     * @throws Exception
     */
    @POST
    @Path("/{objectType}/unique")
    @Produces("application/json")
    public JSONArray getUniqueTagsForTaggables(
            @PathParam("objectType") String objectType,
            String input)
        throws Exception {
        
        JSONObject json = new JSONObject(input);
        JSONArray jsonIds = JSONUtilities.getJsonArrayFromJsonObject(json, TAGGABLE_IDS);
        List<UUID> ids = getIds(jsonIds);
        List<Taggable> taggables = getTaggables(ids, objectType);
        
        // Merging into a HashSet relies on Tag equality to drop repeats: objects tagged {A, B} and
        // {B, C} yield A, B and C once each, in no defined order.
        Set<Tag> uniqueTags = new HashSet<Tag>();  //A set, to avoid duplication
        for (Taggable taggable : taggables) {
            uniqueTags.addAll(taggable.getTags());
        }
        
        return toJSON(uniqueTags, JSONOutputType.BASIC);
    }


    
    /**
     * Keeps the order of the given ids; an empty id list gives an empty list without the type ever
     * being checked, and otherwise an unrecognized type fails on the first id.
     */
    private List<Taggable> getTaggables(List<UUID> ids, String objectType) {
        List<Taggable> result = new ArrayList<Taggable>();
        for (UUID id : ids) {
            result.add(getTaggable(id, objectType));
        }
    
        return result;
    }

    private Taggable getTaggable(UUID id, String objectType) {
        Taggable result = null;
        // The type names are matched exactly, letter case included; calling equals on the literal
        // means a null type also reaches the "Bad object type" exception.
        if ("Resource".equals(objectType)) {
            result = getResourceFactory().getResourceForId(id);
        } else if ("Component".equals(objectType)) {
            result = getComponentFactory().getComponentForId(id);
        } else if ("Agent".equals(objectType)) {
            result = getAgentFactory().getAgentForId(id);
        } else if ("Application".equals(objectType)) {
            result = getApplicationFactory().getApplicationForId(id);
        } else if ("ComponentTemplate".equals(objectType)) {
            result = getComponentTemplateFactory().getComponentTemplateForId(id);
        } else {
            throw new TranslatableException("Bad object type");
        }
        return result;
    }
    
    private List<UUID> getIds(final JSONArray idstrings) throws JSONException {
        List<UUID> result = new ArrayList<UUID>();
        // Every element must be a UUID string; UUID.fromString throws IllegalArgumentException on
        // a malformed one, so no partial list is returned.
        for (int i = 0; i < idstrings.length(); i++) {
        	String id = idstrings.getString(i);
            result.add(UUID.fromString(id));
        }
        return result;
    }

    private Tag restoreOrCreateTag(String name, String objectType, String descr, String color) {
        // An existing tag with this type and name is returned as is; the given color and
        // description are used only when a new tag is created.
        Tag tag = getTagFactory().getTagForName(objectType, name);
        if (tag == null) {
            tag = getTagFactory().createTag(objectType, name, color, descr);
        }
        return tag;
    }

    @Override
    public Tag restore(Object id) {
        // Only UUID ids are accepted; any other id type raises IllegalArgumentException naming its
        // class.
        if (id instanceof UUID) {
            return getTagFactory().getTagForId((UUID)id);
        }
        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }


    public Tag fromJSON(JSONObject json) {
        String name = JSONUtilities.getStringFromJsonObject(json, TAG_NAME);
        String objectType = JSONUtilities.getStringFromJsonObject(json, OBJECT_TYPE);
        
        // As in restoreOrCreateTag, an existing tag is returned unchanged, and the color and
        // description are read only for a new one.
        Tag result = getTagFactory().getTagForName(objectType, name);
        
        if (result == null) {
            String color = JSONUtilities.getStringFromJsonObject(json, TAG_COLOR);
            String description = JSONUtilities.getStringFromJsonObject(json, TAG_DESCRIPTION);
            
            result = getTagFactory().createTag(objectType, name, color, description);
        }
        
        return result;
    }
    
    public Tag importTag(JSONObject tagJson) {
        String tagType = JSONUtilities.getStringFromJsonObject(tagJson, OBJECT_TYPE);
        String tagName = JSONUtilities.getStringFromJsonObject(tagJson, TAG_NAME);
        String tagDescr = JSONUtilities.getStringFromJsonObject(tagJson, TAG_DESCRIPTION);
        String tagColor = JSONUtilities.getStringFromJsonObject(tagJson, TAG_COLOR);

        // StringUtils.isEmpty treats null and "" alike, so a tag missing either its name or its
        // type is skipped with a null result. Unlike fromJSON, an existing tag has its color and
        // description overwritten by the imported values.
        if (!StringUtils.isEmpty(tagName) && !StringUtils.isEmpty(tagType)) {
            Tag tag = getTagFactory().getTagForName(tagType, tagName);
            if (tag == null) {
                tag = getTagFactory().createTag(tagType, tagName, tagColor, tagDescr);
            }
            else {
                tag.setColor(tagColor);
                tag.setDescription(tagDescr);
            }
            return tag;
        }
        else {
            return null;
        }
    }
    
    /**
     * Each factory getter asks FactoryLookup afresh on every call.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
}
