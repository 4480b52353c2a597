/*
 * Maps a component environment iterator activity to and from JSON for the workflow REST layer,
 * filling in the hooks of AbstractActivityResource. getBasicJSON and getExportJSON write the
 * component, tag, flags and properties, and traceToJSON adds component details to a run trace. The
 * two fromJSON overloads rebuild the activity: one looks up an existing component by name and a
 * tag by id or inline JSON, and the other reads exported data, resolving the component through the
 * ghosting lookup and merging the exported property list. traceToJSON and the export error path
 * switch the UserLookup user to the system user and put the original back in a finally block.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ComponentEnvironmentIteratorActivityResource
    extends AbstractActivityResource<ComponentEnvironmentIteratorActivity>
{
    /**
     * Returns a fresh instance on every call, so each caller gets its own componentFactory lookup.
     */
    public static ComponentEnvironmentIteratorActivityResource getInstance()
    {
        return new ComponentEnvironmentIteratorActivityResource();
    }

    /**
     * Resolved when the resource is constructed; traceToJSON and both fromJSON overloads use it.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception
    {
        JSONObject result = super.traceToJSON(activityTrace);

        // temporarily become system user
        SecurityUser user = UserLookup.getUser();
        // The caller was saved before this try, so the finally block can restore it even when the
        // stored id is malformed or a lookup throws.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            // The trace stores the component UUID as a string. When it is absent, the result holds
            // only what the superclass wrote. UUID.fromString throws IllegalArgumentException on a
            // malformed value.
            final String componentIdString = activityTrace.getPropertyValue("activity.component.id");
            if (componentIdString != null) {
                UUID componentId = UUID.fromString(componentIdString);
                Component component = componentFactory.getComponentForId(componentId);
                result.put("component", new ComponentResource().toJSON(component));

                // ensure a displayName is present
                if (!result.has("displayName")) {
                    result.put("displayName", component.getName());
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }

        return result;
    }

    /**
     * Builds the editor view. componentName and the full component JSON appear only when a
     * component is set, and tagId only when a tag is set.
     */
    protected JSONObject getBasicJSON(ComponentEnvironmentIteratorActivity target)
            throws Exception
    {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        Tag tag = target.getTag();

        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }
        if (tag != null) {
            result.put("tagId", tag.getId());
        }
        result.put("tag", new TagResource().toJSON(tag));
        // Boolean.valueOf is true only for a case-insensitive "true". For example, "TRUE" gives
        // true, while "yes" or a missing property gives false, so both flags are always present.
        result.put("runOnlyOnFirst", Boolean.valueOf(target.getProperty("runOnlyOnFirst")));
        result.put("failFast", Boolean.valueOf(target.getProperty("failFast")));
        // maxIteration is passed through as the raw string and left out entirely when unset,
        // unlike the two flags.
        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }

        return(result);
    }


    /**
     * Builds the portable form: the component by trimmed name rather than id, the tag in export
     * format, the precondition script, and the remaining activity properties as a name/value
     * array.
     */
    protected JSONObject getExportJSON(ComponentEnvironmentIteratorActivity target)
            throws Exception
    {
        JSONObject result = new JSONObject();

        Component comp;
        // If the current user may not read the component, the lookup is retried as the system
        // user. A deleted component then gets a translatable error naming it, and any other case
        // rethrows the original SecurityException.
        try {
            comp = target.getComponent();
        }
        catch (SecurityException e) {
            // check if the component has been deleted
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                Component componentAsSystemUser = target.getComponent();
                if (componentAsSystemUser.isDeleted()) {
                    throw new TranslatableException("Cannot export component %s (referenced by process) because it has been deleted.",
                            new Object[] {componentAsSystemUser.getName()});
                }

                throw e;
            }
            finally {
                // Runs before either exception leaves the method, so the caller's identity is
                // never left switched.
                UserLookup.setUser(user);
            }
        }
        if (comp != null) {
            result.put("componentName", StringUtils.trimToEmpty(comp.getName()));
        }

        Tag tag = target.getTag();
        if (tag != null) {
            result.put("tag", new TagResource().toJSON(tag, JSONOutputType.EXPORT));
        }

        //put out pre-condition script
        result.put("preconditionScript", target.getPreconditionScript());

        JSONArray props = new JSONArray();

        // put the properties out
        for (String propName : target.getPropertyNames()) {
            JSONObject propJson = new JSONObject();

            String value = target.getProperty(propName);

            // The component, tag and script are already carried by componentName, tag and
            // preconditionScript, and the role id is dropped as well, so none of these four appear
            // in the property array.
            if (propName.equals("activity.component.id")
                    || propName.equals("activity.role.id")
                    || propName.equals("preconditionScript")
                    || propName.equals("activity.tag.id")) {
                continue; // skip these properties
            }

            propJson.put("name", propName);
            propJson.put("value", value);

            props.put(propJson);
        }

        result.put("properties", props);

        return (result);
    }


    @Override
    protected String getSimpleType()
    {
        return ("componentEnvironmentIterator");
    }


    /**
     * Rebuilds the activity from editor JSON against existing data. The component is looked up by
     * name, and the tag by id first. A tag is built from inline JSON only when no id-based tag was
     * found.
     */
    @Override
    protected ComponentEnvironmentIteratorActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception
    {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");

        Component component = null;
        // An empty componentName is treated like a missing one, so no lookup is done and the
        // activity gets a null component.
        if (componentName != null && componentName.length() == 0) {
            componentName = null;
        }

        if (componentName != null) { // a component name was provided
            component = componentFactory.getComponentForName(componentName);
        }

        UUID tagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "tagId");
        Tag tag = null;
        if (tagId != null) { // a tag id was provided
            tag = this.getTagFactory().getTagForId(tagId);
        }
        JSONObject tagJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "tag");
        if (tag == null && tagJson != null) { // a tag was passed in
            // create the tag from JSON
            tag = new TagResource().fromJSON(tagJson);
        }

        String preconditionScript =
                JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");

        // collect the iteration properties
        Map<String, String> props = new HashMap<String, String>();
        // All three keys are always put, even when the JSON lacks them and the value is null.
        props.put("runOnlyOnFirst", JSONUtilities.getStringFromJsonObject(activityJsonObject, "runOnlyOnFirst"));
        props.put("failFast", JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast"));
        props.put("maxIteration", JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration"));

        ComponentEnvironmentIteratorActivity result =
                new ComponentEnvironmentIteratorActivity(component, tag, props, preconditionScript);
        result.setName(name);

        // Child activities are read from the same JSON and linked using the existing graph.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return(result);
    }

    /**
     * Import path for exported JSON. A non-empty componentName goes through
     * getOrCreateGhostedComponent rather than the plain name lookup, and the tag comes only from
     * inline JSON, never from an id.
     */
    @Override
    protected ComponentEnvironmentIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception
    {
        String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        if (StringUtils.isNotEmpty(componentName)) {
            component = componentFactory.getOrCreateGhostedComponent(componentName);
        }

        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "preconditionScript");

        // exported properties
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "properties");

        // collect the iteration properties
        Map<String, String> props = new HashMap<String, String>();
        // Top-level flags are kept only when non-empty, so an absent flag is left out of the map
        // instead of being stored as null.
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
        // Entries from the exported array are applied after the top-level flags. An exported
        // runOnlyOnFirst, failFast or maxIteration therefore overrides the top-level value, and a
        // later duplicate name overwrites an earlier one.
        if(propsArray != null) {
            for(int i=0;i<propsArray.length();i++) {
                JSONObject propObject = propsArray.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(propObject, "name");
                String value = JSONUtilities.getStringFromJsonObject(propObject, "value");
                props.put(name, value);
            }
        }

        // handle tag
        Tag tag = null;
        JSONObject tagJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "tag");
        if (tagJson != null) {
            tag = new TagResource().fromJSON(tagJson);
        }

        ComponentEnvironmentIteratorActivity result =
                new ComponentEnvironmentIteratorActivity(component, tag, props, preconditionScript);
        result.setName(actName);

        // Children are imported without an existing graph, unlike setChildrenFromJSON in the other
        // overload.
        importChildrenFromJSON(result, activityJsonObject);

        return(result);
    }

    /**
     * Fetched on each call rather than held in a field like componentFactory.
     */
    private TagFactory getTagFactory()
    {
        return(FactoryLookup.getTagFactory());
    }
}
