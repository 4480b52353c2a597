/*
 * Converts each-tag iterator workflow activities to and from JSON for the REST layer. The activity
 * stores its tags as one comma-separated id string in the "activity.tag.ids" property plus an
 * optional "maxIteration"; rendering instead reads activity.getTags() and formats each tag through
 * TagResource in basic or export form. Both fromJSON overloads copy the "id" of every object in
 * "tags" straight into the property, differing only in whether children are resolved against an
 * existing graph or imported. importFromJSON resolves each tag first, by id, then by name, then by
 * creating it, so the stored ids refer to tags that exist. traceToJSON attaches to each child
 * trace entry the tag named in its "activity.iteration.tag" property, looked up as the system
 * user.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class EachTagIteratorActivityResource
extends AbstractActivityResource<EachTagIteratorActivity> {

    private static final String TAGS = "tags";

    private static final String NAME = "name";

    private static final String EACH_TAG_ITERATOR_SIMPLE_TYPE = "eachTagIterator";

    /**
     * Declared to return the base type, but always yields a new EachTagIteratorActivityResource.
     */
    public static AbstractActivityResource<? extends Activity> getInstance() {
        return new EachTagIteratorActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        SecurityUser user = UserLookup.getUser();
        try {
            // Tag lookups in addChildAndTagToJSON run as the system user; finally restores the
            // caller's user even if one of them throws.
            UserLookup.setUser(UserLookup.getSystemUser());

            json.put("displayName",
                    TranslateUtil.getInstance().getValue("Each Tag in the environment: %s", activityTrace.getName()));

            addChildAndTagToJSON(activityTrace, json);

        }
        finally {
            UserLookup.setUser(user);
        }

        return json;
    }

    /**
     * Matches every JSON child entry against every child trace by UUID; a new TagResource and a
     * fresh factory lookup are made for each matched child that carries a tag.
     */
    private void addChildAndTagToJSON(ActivityTrace activityTrace, JSONObject json) throws JSONException, Exception {
        JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
        if (childrenJson != null) {

            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                String childTraceId = childJson.getString("id");
                for (ActivityTrace child : activityTrace.getChildren()) {
                    if (child.getId().equals(UUID.fromString(childTraceId))) {
                        // Child traces without this property keep their base JSON and get no
                        // "specialNameType".
                        String tagIdString = child.getPropertyValue("activity.iteration.tag");
                        if (tagIdString != null) {
                            UUID tagId = UUID.fromString(tagIdString);
                            Tag tag = getTagFactory().getTagForId(tagId);
                            childJson.put("tag", getTagResource().toJSON(tag));
                            childJson.put("specialNameType", "tag");
                        }
                    }
                }
            }

        }
    }

    @Override
    protected Activity importFromJSON(JSONObject activityJson)
                                                                           throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJson, NAME);
        EachTagIteratorActivity result = new EachTagIteratorActivity(name);
        importChildrenFromJSON(result, activityJson);

        StringBuilder tagIds = new StringBuilder();
        // Each entry in "tags" is cast to JSONObject, so entries must be objects, not bare id
        // strings.
        JSONArray tags = JSONUtilities.getJsonArrayFromJsonObject(activityJson, TAGS);
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tagJson = (JSONObject) tags.get(i);
            Tag tag = importTagIfNotExists(tagJson);
            // A comma goes before every id except the first: tags A, B, C give "A,B,C", and an
            // empty array gives "".
            if (i > 0) {
                tagIds.append(",");
            }

            tagIds.append(tag.getId().toString());
        }

        // The ids recorded are those of the resolved or created tags, which can differ from the
        // ids in the JSON when a tag was matched by name or newly imported.
        result.setProperty("activity.tag.ids",
                tagIds.toString());
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJson, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }

        return result;
    }

    @Override
    protected EachTagIteratorActivity fromJSON(JSONObject activityJsonObject,
                                       ActivityGraph existingActivityGraph)
                                                                           throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, NAME);
        EachTagIteratorActivity result = new EachTagIteratorActivity(name);
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        // Ids are taken verbatim from the JSON; nothing here checks that the tags exist.
        result.setProperty("activity.tag.ids",
                getTagIdsFromJson(activityJsonObject));
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }


        return result;
    }
    @Override
    protected EachTagIteratorActivity fromJSON(JSONObject activityJsonObject)
                                                                    throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, NAME);
        EachTagIteratorActivity result = new EachTagIteratorActivity(name);
        importChildrenFromJSON(result, activityJsonObject);
        result.setProperty("activity.tag.ids",
                getTagIdsFromJson(activityJsonObject));

        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }

        return result;
    }

    @Override
    protected String getSimpleType() {
        return EACH_TAG_ITERATOR_SIMPLE_TYPE;
    }

    @Override
    protected JSONObject getBasicJSON(EachTagIteratorActivity activity)
                                                               throws Exception {
        JSONObject result = new JSONObject();
        // Basic form writes the name as stored, while export trims it and turns null into "".
        result.put(NAME, activity.getName());
        result.put(TAGS, getTagsJson(activity, JSONOutputType.BASIC));
        // Omitted from the output when the property was never set.
        String maxIterString = activity.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }

        return result;
    }

    @Override
    protected JSONObject getExportJSON(EachTagIteratorActivity activity)
                                                               throws Exception {
        JSONObject result = new JSONObject();
        result.put(NAME, StringUtils.trimToEmpty(activity.getName()));
        result.put(TAGS, getTagsJson(activity, JSONOutputType.EXPORT));
        String maxIterString = activity.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }

        return result;
    }

    private String getTagIdsFromJson(JSONObject activityJson)
                                                              throws JSONException {
        JSONArray tags = JSONUtilities.getJsonArrayFromJsonObject(activityJson, TAGS);
        StringBuilder tagsBuilder = new StringBuilder();
        // Same joining rule as importFromJSON: "," only between ids, so one tag gives its id alone
        // with no separator.
        for (int i = 0; i < tags.length(); i++) {
            if (i > 0) {
                tagsBuilder.append(",");
            }
            String tagId = JSONUtilities.getStringFromJsonObject(
                    (JSONObject) tags.get(i), "id");
            tagsBuilder.append(tagId);

        }

        return tagsBuilder.toString();
    }

    private JSONArray getTagsJson(EachTagIteratorActivity activity, JSONOutputType outputType)
                                                                                               throws Exception {
        List<Tag> activityTags = activity.getTags();
        JSONArray activityTagsJson = new JSONArray();
        // Tags come from the activity object itself, not from parsing the stored id string here.
        for (Tag tag : activityTags) {
            activityTagsJson.put(new TagResource().toJSON(tag, outputType));
        }


        return activityTagsJson;
    }

    /**
     * Lookup order is id, then name among Resource tags, then creation: a JSON tag with an unknown
     * id but the name of an existing tag reuses that tag and its id.
     */
    private Tag importTagIfNotExists(JSONObject tagJson) {
        String tagIdString = JSONUtilities.getStringFromJsonObject(tagJson, "id");
        String tagName = JSONUtilities.getStringFromJsonObject(tagJson, "name");
        Tag tag = null;

        if (tagIdString != null) {
            UUID tagId = UUID.fromString(tagIdString);
            // A missing id yields null here, which lets the name lookup run next.
            tag = getTagFactory().getTagForIdIfExists(tagId);
        }

        if (tag == null && tagName != null) {
            tag = getTagFactory().getTagForName(Resource.class, tagName);
        }

        if (tag == null) {
            // Reached only when neither id nor name matched, so a new tag is created from the
            // JSON.
            tag = new TagResource().importTag(tagJson);
        }
        return tag;
    }

    /**
     * Returns a new TagResource on every call.
     */
    private TagResource getTagResource() {
        return new TagResource();
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
}
