/*
 * Converts a multi-component environment iterator activity to and from JSON for the workflow REST
 * layer. getBasicJSON pairs with the two-argument fromJSON. The first emits tag ids, flags and
 * limits. The second resolves tags through the tag factory and rebuilds the activity inside an
 * existing graph. getExportJSON pairs with the one-argument fromJSON: tags travel as full exported
 * tag JSON, and the other properties travel in a name/value array. Both readers give the activity
 * constructor the same four property keys, then attach children through base-class helpers.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.MultiComponentEnvironmentIteratorActivity;
import com.torrotix.ds.web.rest.tag.TagResource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MultiComponentEnvironmentIteratorActivityResource
    extends AbstractActivityResource<MultiComponentEnvironmentIteratorActivity> {
    /**
     * Returns a new instance on each call; the class has no fields, so instances are
     * interchangeable.
     */
    public static MultiComponentEnvironmentIteratorActivityResource getInstance() {
        return new MultiComponentEnvironmentIteratorActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(MultiComponentEnvironmentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("name", target.getName());

        Tag componentTag = target.getComponentTag();
        Tag resourceTag = target.getResourceTag();

        // One TagResource serves both tags, and each tag is written through it even when null,
        // while the id keys are added only for a non-null tag.
        TagResource tagResource = new TagResource();
        result.put("componentTag", tagResource.toJSON(componentTag, JSONOutputType.BASIC));
        if (componentTag != null) {
            result.put("componentTagId", componentTag.getId());
        }

        result.put("componentProcessName", target.getComponentProcessName());
        if (resourceTag != null) {
            // The resource tag id goes out under "tagId", which the two-argument fromJSON accepts
            // as a fallback when "resourceTagId" is absent.
            result.put("tagId", resourceTag.getId());
        }

        result.put("resourceTag", tagResource.toJSON(resourceTag, JSONOutputType.BASIC));

        // Boolean.valueOf yields true only for a case-insensitive "true", so a missing property
        // (null) or any other text is reported as false.
        result.put("runOnlyOnFirst", Boolean.valueOf(target.getProperty("runOnlyOnFirst")));
        result.put("failFast", Boolean.valueOf(target.getProperty("failFast")));

        // The limits stay strings and are omitted, not set to null, when the property is unset.
        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }

        String maxCompIterString = target.getProperty("maxCompIteration");
        if (maxCompIterString != null) {
            result.put("maxCompIteration", maxCompIterString);
        }

        return result;
    }

    @Override
    protected JSONObject getExportJSON(MultiComponentEnvironmentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();

        // trimToEmpty turns a null name into an empty string, so the export always carries a
        // string name.
        result.put("name", StringUtils.trimToEmpty(target.getName()));

        TagResource tagResource = new TagResource();

        Tag compTag = target.getComponentTag();
        if (compTag != null) {
            result.put("componentTag", tagResource.toJSON(compTag, JSONOutputType.EXPORT));
        }

        Tag tag = target.getResourceTag();
        if (tag != null) {
            result.put("tag", tagResource.toJSON(tag, JSONOutputType.EXPORT));
        }

        // The script gets its own key, which is why the property loop skips "preconditionScript"
        // and does not export it twice.
        result.put("preconditionScript", target.getPreconditionScript());

        JSONArray props = new JSONArray();
        // Every remaining property becomes one name/value entry of the "properties" array that the
        // one-argument fromJSON reads back.
        for (String propName : target.getPropertyNames()) {
            JSONObject propJson = new JSONObject();
            String value = target.getProperty(propName);

            if (propName.equals("activity.component.id") ||
                propName.equals("activity.role.id") ||
                propName.equals("preconditionScript") ||
                propName.equals("activity.tag.id") ||
                propName.equals("activity.component.tag.id")) {
                // Skip internal properties that are exported elsewhere or not at all
                continue;
            }

            propJson.put("name", propName);
            propJson.put("value", value);

            props.put(propJson);
        }
        result.put("properties", props);

        return result;
    }

    @Override
    protected String getSimpleType() {
        return "multiComponentEnvironmentIterator";
    }

    /**
     * Rebuilds the activity from the editor form inside an existing graph, resolving both tags to
     * stored tags through the tag factory rather than creating them.
     */
    @Override
    protected MultiComponentEnvironmentIteratorActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        UUID componentTagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "componentTagId");
        String componentTagName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentTagName");
        Tag componentTag = null;
        // The id wins; the name is used only when no id was sent or the id matched no tag, and the
        // name lookup is limited to Component tags.
        if (componentTagId != null) {
            componentTag = getTagFactory().getTagForId(componentTagId);
        }
        if (componentTag == null && !StringUtils.isEmpty(componentTagName)) {
            componentTag = getTagFactory().getTagForName(Component.class, componentTagName);
        }

        String componentProcessName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentProcessName");

        UUID resourceTagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "resourceTagId");
        // Reads "resourceTagId" first and falls back to "tagId", the key getBasicJSON writes, so
        // JSON produced by getBasicJSON can be read back here.
        if (resourceTagId == null) {
            resourceTagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "tagId");
        }
        Tag resourceTag = null;
        if (resourceTagId != null) {
            resourceTag = getTagFactory().getTagForId(resourceTagId);
        }

        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");

        // All four keys are always put, with a null value for any key absent from the JSON;
        // HashMap accepts null values.
        Map<String, String> props = new HashMap<String, String>();
        props.put("runOnlyOnFirst",
                  JSONUtilities.getStringFromJsonObject(activityJsonObject, "runOnlyOnFirst"));
        props.put("failFast",
                  JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast"));
        props.put("maxIteration",
                  JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration"));
        props.put("maxCompIteration",
                  JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxCompIteration"));

        MultiComponentEnvironmentIteratorActivity result = new MultiComponentEnvironmentIteratorActivity(
                componentTag, resourceTag, componentProcessName, props, preconditionScript);

        result.setName(name);

        // Children are attached only after construction and naming, resolved against
        // existingActivityGraph.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return result;
    }

    /**
     * Reads the export form: top-level flag and limit keys first, then the properties array, so an
     * array entry with the same name replaces the top-level value. Example: top-level failFast
     * "true" with an array entry failFast "false" leaves "false".
     */
    @Override
    protected MultiComponentEnvironmentIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String compProcName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentProcessName");
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "properties");

        Map<String, String> props = new HashMap<String, String>();

        // Unlike the graph path, empty or missing top-level values are left out of the map instead
        // of stored as null.
        String runOnlyFirst = JSONUtilities.getStringFromJsonObject(activityJsonObject, "runOnlyOnFirst");
        if (!StringUtils.isEmpty(runOnlyFirst)) {
            props.put("runOnlyOnFirst", runOnlyFirst);
        }
        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        if (!StringUtils.isEmpty(failFast)) {
            props.put("failFast", failFast);
        }
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            props.put("maxIteration", maxIterations);
        }
        String maxCompIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxCompIteration");
        if (!StringUtils.isEmpty(maxCompIterations)) {
            props.put("maxCompIteration", maxCompIterations);
        }

        if (propsArray != null) {
            for (int i = 0; i < propsArray.length(); i++) {
                JSONObject propObject = propsArray.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(propObject, "name");
                String value = JSONUtilities.getStringFromJsonObject(propObject, "value");

                props.put(name, value);
            }
        }

        // Tags are rebuilt from their full exported JSON through TagResource.fromJSON instead of
        // being looked up by id; the resource tag is read from "tag", the key getExportJSON
        // writes.
        Tag componentTag = null;
        JSONObject componentTagJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "componentTag");
        if (componentTagJson != null) {
            componentTag = new TagResource().fromJSON(componentTagJson);
        }
        Tag tag = null;
        JSONObject tagJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "tag");
        if (tagJson != null) {
            tag = new TagResource().fromJSON(tagJson);
        }

        MultiComponentEnvironmentIteratorActivity result =
            new MultiComponentEnvironmentIteratorActivity(componentTag, tag, compProcName, props, preconditionScript);
        result.setName(actName);

        // Children come from the export form through the import helper instead of the graph
        // helper.
        importChildrenFromJSON(result, activityJsonObject);

        return result;
    }

    /**
     * Fetches the tag factory from FactoryLookup on every call instead of caching it.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
}
