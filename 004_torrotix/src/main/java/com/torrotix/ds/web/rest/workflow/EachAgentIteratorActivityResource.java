/*
 * Converts each-agent iterator workflow activities to and from JSON for the REST layer by filling
 * in the AbstractActivityResource hooks: a type key, basic and export renderings, and two parsers.
 * Rendering writes an optional "maxIteration" string and a "tags" array. Parsing collects tags
 * from a "tagIds" array of UUID strings and from a "tags" array of full tag objects, builds the
 * activity around that list, and hands children to the base class. traceToJSON decorates a run
 * trace by attaching, to each child entry, the agent named in that child trace's "agent.id"
 * property.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachAgentIteratorActivity;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class EachAgentIteratorActivityResource
extends AbstractActivityResource<EachAgentIteratorActivity> {

    /**
     * Builds a new instance on every call; nothing is cached or shared between callers.
     */
    public static EachAgentIteratorActivityResource getInstance() {
        return new EachAgentIteratorActivityResource();
    }
    /**
     * Looked up once per instance when it is constructed, so each getInstance call repeats the
     * factory lookup.
     */
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // The base JSON is expected to hold a "children" array whose entries carry an "id" equal
        // to a child trace's UUID.
        JSONObject json = super.traceToJSON(activityTrace);
        SecurityUser user = UserLookup.getUser();
        try {
            // Agent lookups below run as the system user; the finally block puts the caller's user
            // back even when a lookup or UUID parse throws.
            UserLookup.setUser(UserLookup.getSystemUser());

            json.put("displayName", TranslateUtil.getInstance().getValue("Each agent in the environment: %s", activityTrace.getName()));

            JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
            if (childrenJson != null) {
                for (int i = 0; i < childrenJson.length(); i++) {
                    JSONObject childJson = childrenJson.getJSONObject(i);
                    String childTraceId = childJson.getString("id");
                    // Every JSON child is compared against every child trace by UUID, so the work
                    // grows with the square of the child count; a non-UUID "id" makes
                    // UUID.fromString throw.
                    for (ActivityTrace child : activityTrace.getChildren()) {
                        if (child.getId().equals(UUID.fromString(childTraceId))) {
                            String agentIdString = child.getPropertyValue("agent.id");
                            // Children without an "agent.id" property are left as the base class
                            // wrote them, and "specialNameType" is only set when an agent is
                            // attached.
                            if (agentIdString != null) {
                                UUID agentId = UUID.fromString(agentIdString);
                                Agent agent = agentFactory.getAgentForId(agentId);
                                childJson.put("agent", AgentResource.getInstance().toJSON(agent));
                                childJson.put("specialNameType", "agent");
                            }
                        }
                    }
                }

            }

        }
        finally {
            UserLookup.setUser(user);
        }

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(EachAgentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // name handled by super class.

        String maxIterString = target.getProperty("maxIteration");
        // The limit stays a string as stored; when the property is unset the key is left out
        // entirely.
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        List<Tag> tags = target.getTags();
        TagResource tagResource = new TagResource();
        JSONArray tagsJSON = new JSONArray();
        // A null or empty tag list still produces an empty "tags" array, so the key is always
        // present.
        if (tags != null && tags.isEmpty() == false) {
            for (Tag tag : tags) {
                tagsJSON.put(tagResource.toJSON(tag));
            }
        }
        result.put("tags", tagsJSON);
        return result;
    }

    @Override
    protected JSONObject getExportJSON(EachAgentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // Unlike the basic form, export writes the name itself, trimmed, with null turned into "".
        result.put("name", StringUtils.trimToEmpty(target.getName()));

        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        List<Tag> tags = target.getTags();
        TagResource tagResource = new TagResource();
        JSONArray tagsJSON = new JSONArray();
        if (tags != null && tags.isEmpty() == false) {
            for (Tag tag : tags) {
                // EXPORT output type is passed through so each tag is rendered in its export form.
                tagsJSON.put(tagResource.toJSON(tag, JSONOutputType.EXPORT));
            }
        }
        result.put("tags", tagsJSON);
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "eachAgentIterator";
    }

    @Override
    protected EachAgentIteratorActivity fromJSON(JSONObject activityJsonObject,
                                          ActivityGraph existingActivityGraph)
                                                                              throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // Despite the variable name, this holds the "maxIteration" value and is stored back under
        // that key.
        String maxConcurrentJobs = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");


        List<Tag> tags = new ArrayList<Tag>();
        {
            TagFactory tagFactory = getTagFactory();
            // Tags named by id are added first, then inline tag objects; the two sources are
            // concatenated without removing duplicates.
            JSONArray tagIds = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tagIds");
            if (tagIds != null) {
                for (int i = 0; i < tagIds.length(); i++) {
                    String tagIdString = tagIds.getString(i);
                    // Each entry must be a valid UUID string, otherwise IllegalArgumentException
                    // ends the parse.
                    UUID tagId = UUID.fromString(tagIdString);
                    tags.add(tagFactory.getTagForId(tagId));
                }
            }
            JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tags");
            if (tagsJson != null) {
                for (int i = 0; i < tagsJson.length(); i++) {
                    JSONObject tagJSON = tagsJson.getJSONObject(i);
                    Tag tag = new TagResource().fromJSON(tagJSON);
                    tags.add(tag);
                }
            }
        }

        EachAgentIteratorActivity result = new EachAgentIteratorActivity(tags);
        result.setName(name);
        // An empty or missing value leaves "maxIteration" unset rather than storing "".
        if (StringUtils.isEmpty(maxConcurrentJobs) == false) {
            result.setProperty("maxIteration", maxConcurrentJobs);
        }
        // This overload resolves children against the existing graph; the one-argument overload
        // imports them instead.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected EachAgentIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Import counterpart of the overload above: tags and "maxIteration" are parsed the same
        // way, only the child handling differs.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        List<Tag> tags = new ArrayList<Tag>();
        {
            TagFactory tagFactory = getTagFactory();
            JSONArray tagIds = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tagIds");
            if (tagIds != null) {
                for (int i = 0; i < tagIds.length(); i++) {
                    String tagIdString = tagIds.getString(i);
                    UUID tagId = UUID.fromString(tagIdString);
                    tags.add(tagFactory.getTagForId(tagId));
                }
            }
            JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tags");
            if (tagsJson != null) {
                for (int i = 0; i < tagsJson.length(); i++) {
                    JSONObject tagJSON = tagsJson.getJSONObject(i);
                    Tag tag = new TagResource().fromJSON(tagJSON);
                    tags.add(tag);
                }
            }

        }
        EachAgentIteratorActivity result = new EachAgentIteratorActivity(tags);
        result.setName(name);
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }

        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }

    /**
     * Resolved on every call rather than held in a field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

}
