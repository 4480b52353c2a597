/*
 * Converts a changed-resource iterator workflow activity to and from JSON for the REST layer.
 * getBasicJSON builds the editor view, which carries component and tag ids alongside names, and
 * the graph-aware fromJSON reads that shape back by id and wires children through
 * setChildrenFromJSON. getExportJSON builds a portable view keyed only by trimmed names, and the
 * one-argument fromJSON imports it by name, creating ghosted components for names it does not know
 * and attaching children through importChildrenFromJSON. traceToJSON adds a component name to
 * trace output when the base class supplies none. The component and tag factories are fetched from
 * FactoryLookup on every use, and no state is kept between calls.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ChangedResourceIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ChangedResourceIteratorActivity.ResourceSelectionMode;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Instances hold no fields, so getInstance can hand out a new object on each call without sharing
 * anything between callers.
 */
public class ChangedResourceIteratorActivityResource 
   extends AbstractActivityResource<ChangedResourceIteratorActivity> {
    
    public static ChangedResourceIteratorActivityResource getInstance() {
        return new ChangedResourceIteratorActivityResource();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        
        // A displayName from the base trace is never overwritten. Otherwise the component id
        // stored in the trace property is resolved to a name. A malformed id makes UUID.fromString
        // throw IllegalArgumentException, and an id with no matching component leaves displayName
        // absent.
        if (!result.has("displayName")) {
            String compId = activityTrace.getPropertyValue("activity.component.id");
            if (compId != null) {
                Component component = getComponentFactory().getComponentForId(UUID.fromString(compId));
                if (component != null) {
                    result.put("displayName", component.getName());
                }
            }
        }
        
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ChangedResourceIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // The caller's user is saved here and the component and tag reads below run as the system
        // user. The finally block restores the caller even when a lookup or a put throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            Component component = target.getComponent();
            Tag tag = target.getTag();
            if (component != null) {
                result.put("componentName", component.getName());
                result.put("component", ComponentResource.getInstance().toJSON(component));
            }
            
            // The monitored ids are joined into one comma-separated string. Ids a and b give
            // "a,b", and an empty list gives "".
            String componentIdsString = "";
            for (UUID componentId: target.getComponentIdsToMonitor()) {
                if (componentIdsString.length() > 0) {
                    componentIdsString += ",";
                }
                componentIdsString += componentId.toString();
            }
            result.put("componentIds", componentIdsString);
            
            Tag tagToMonitor = target.getComponentTagToMonitor();
            if (tagToMonitor != null) {
                result.put("monitorTag", tagToMonitor.getId());
            }
            
            // Maps each monitored component's id string to its name, so the view can label the ids
            // in componentIds without looking them up again.
            JSONObject componentNames = new JSONObject();
            for (Component comp: target.getComponentsToMonitor()) {
                componentNames.put(comp.getId().toString(), comp.getName());
            }
            result.put("componentNames", componentNames);
            
            if (tag != null) {
                result.put("tagId", tag.getId());
            }

            result.put("tag", new TagResource().toJSON(tag));
            
            result.put("resourceSelectionMode", target.getResourceSelectionMode());
            
            // Properties are stored as strings. maxIteration is passed through unchanged, while
            // failFast and runOnlyOnFirst become booleans. Boolean.valueOf yields true only for
            // "true" in any case, so "yes" becomes false. A null or empty value leaves the key out
            // entirely.
            String maxIterString = target.getProperty("maxIteration");
            if (maxIterString != null) {
                result.put("maxIteration", maxIterString);
            }
            String failFast = target.getProperty("failFast");
            if (!StringUtils.isEmpty(failFast)) {
                result.put("failFast", Boolean.valueOf(failFast));
            }
            
            String runOnlyOnFirst = target.getProperty("runOnlyOnFirst");
            if (!StringUtils.isEmpty(runOnlyOnFirst)) {
                result.put("runOnlyOnFirst", Boolean.valueOf(runOnlyOnFirst));
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ChangedResourceIteratorActivity target) throws Exception {
        // Every name in the export is run through trimToEmpty, so a null name is written as "".
        // Unlike the basic view, this view carries preconditionScript and carries no ids.
        JSONObject result = new JSONObject();

        Component comp = target.getComponent();
        if (comp != null) {
            result.put("componentName", StringUtils.trimToEmpty(comp.getName()));
        }

        JSONArray componentNames = new JSONArray();
        for (Component component : target.getComponentsToMonitor()) {
            componentNames.put(StringUtils.trimToEmpty(component.getName()));
        }
        result.put("componentNames", componentNames);

        Tag tag = target.getTag();
        if (tag != null) {
            result.put("tagName", StringUtils.trimToEmpty(tag.getName()));
        }
        
        Tag monitorTag = target.getComponentTagToMonitor();
        if (monitorTag != null) {
            result.put("monitorTagName", StringUtils.trimToEmpty(monitorTag.getName()));
        }
        
        result.put("resourceSelectionMode", target.getResourceSelectionMode());
        result.put("preconditionScript", target.getPreconditionScript());
            
        return result;
    }

    @Override
    protected String getSimpleType() {
        // This is the type key for this kind of activity.
        return "changedResourceIterator";
    }

    @Override
    protected ChangedResourceIteratorActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        
        // This overload reads the editor shape. The component is resolved by exact name, the tag
        // by its optional tagId, and the monitored components by id.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        
        Component component = getComponentFactory().getComponentForName(componentName);
        
        UUID tagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "tagId");
        Tag tag = null;
        if (tagId != null) {
            tag = getTagFactory().getTagForId(tagId);
        }
        
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        
        List<Component> components = new ArrayList<Component>();
        // componentIds is read as a JSON array. Null or empty entries are skipped, and a malformed
        // entry makes UUID.fromString throw before the activity is built.
        JSONArray componentIds = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "componentIds");
        if (componentIds != null) {
            for (int i = 0; i < componentIds.length(); i++) {
                String componentIdString = componentIds.getString(i);
                if (!StringUtils.isEmpty(componentIdString)) {
                    UUID componentId = UUID.fromString(componentIdString);
                    components.add(getComponentFactory().getComponentForId(componentId));
                }
            }
        }
        
        UUID monitorTagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "monitorTag");
        Tag monitorTag = null;
        if (monitorTagId != null) {
            monitorTag = getTagFactory().getTagForId(monitorTagId);
        }
        
        String selectionModeString = JSONUtilities.getStringFromJsonObject(activityJsonObject, "resourceSelectionMode");
        // When resourceSelectionMode is absent, the mode defaults to
        // ONLY_WHERE_COMPONENTS_CHANGED. valueOf is case-sensitive and throws
        // IllegalArgumentException for a name that is not a constant of the enum.
        ResourceSelectionMode selectionMode = ResourceSelectionMode.ONLY_WHERE_COMPONENTS_CHANGED;
        if (selectionModeString != null) {
            selectionMode = ResourceSelectionMode.valueOf(selectionModeString);
        }
        
        ChangedResourceIteratorActivity result = new ChangedResourceIteratorActivity(name, 
                component, components, selectionMode, tag, monitorTag, preconditionScript);
        
        // Each flag is copied as its raw string, and only when it is non-empty. A missing or ""
        // value leaves the property unset rather than storing an empty string.
        String runOnlyFirst = JSONUtilities.getStringFromJsonObject(activityJsonObject, "runOnlyOnFirst");
        if (!StringUtils.isEmpty(runOnlyFirst)) {
            result.setProperty("runOnlyOnFirst", runOnlyFirst);
        }
        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        if (!StringUtils.isEmpty(failFast)) {
            result.setProperty("failFast", failFast);
        }
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }
        
        result.setName(name);
        
        // Children are resolved against the activity graph being edited, in contrast to the import
        // path, which has no existing graph.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected ChangedResourceIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component comp = null;
        if (!StringUtils.isEmpty(componentName)) {
            comp = getComponentFactory().getOrCreateGhostedComponent(componentName);
        }
        Tag tag = null;
        String tagName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "tagName");
        // The tag is looked up among tags scoped to Resource, and a missing tag aborts the import
        // with a TranslatableException. The monitor tag further down uses Component scope instead
        // and silently stays null when it is not found.
        if (tagName != null) {
            tag = getTagFactory().getTagForName(Resource.class, tagName);
            if (tag == null) {
                throw new TranslatableException("Tag '%s' not found!", tagName);
            }
        }
        
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        
        List<Component> components = new ArrayList<Component>();
        JSONArray componentNames = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "componentNames");
        // Names take precedence over ids. Ids are used only when componentNames is missing or
        // empty. For example, ["web"] yields one ghosted component named web, while [] together
        // with componentIds [id] falls through to the id lookup below.
        if (componentNames != null && componentNames.length() > 0) {
            for (int i = 0; i < componentNames.length(); i++) {
                String checkComponentName = componentNames.getString(i);
                Component checkComponent = getComponentFactory().getOrCreateGhostedComponent(checkComponentName);
                components.add(checkComponent);
            }
        }
        else {
            // fallback to using ids
            JSONArray componentIds = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "componentIds");
            if (componentIds != null) {
                for (int i = 0; i < componentIds.length(); i++) {
                    String componentIdString = componentIds.getString(i);
                    if (!StringUtils.isEmpty(componentIdString)) {
                        UUID componentId = UUID.fromString(componentIdString);
                        components.add(getComponentFactory().getComponentForId(componentId));
                    }
                }
            }
        }
        
        String monitorTagName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "monitorTagName");
        Tag monitorTag = null;
        if (monitorTagName != null) {
            monitorTag = getTagFactory().getTagForName(Component.class, monitorTagName);
        }
        
        String selectionModeString = JSONUtilities.getStringFromJsonObject(activityJsonObject, "resourceSelectionMode");
        ResourceSelectionMode selectionMode = ResourceSelectionMode.ONLY_WHERE_COMPONENTS_CHANGED;
        if (selectionModeString != null) {
            selectionMode = ResourceSelectionMode.valueOf(selectionModeString);
        }
        
        ChangedResourceIteratorActivity result = new ChangedResourceIteratorActivity(actName, 
                comp, components, selectionMode, tag, monitorTag, preconditionScript);

        result.setName(actName);
        // The properties array is read here but applied only after the three flags. A properties
        // entry named failFast therefore overrides the top-level failFast value, and any entry
        // with the same name as a later one replaces it in array order.
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "properties");
        String runOnlyFirst = JSONUtilities.getStringFromJsonObject(activityJsonObject, "runOnlyOnFirst");
        if (!StringUtils.isEmpty(runOnlyFirst)) {
            result.setProperty("runOnlyOnFirst", runOnlyFirst);
        }
        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        if (!StringUtils.isEmpty(failFast)) {
            result.setProperty("failFast", failFast);
        }
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }
        if (propsArray != null) {
            for (int i=0; i < propsArray.length(); i++) {
                JSONObject propObject = propsArray.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(propObject, "name");
                String value = JSONUtilities.getStringFromJsonObject(propObject, "value");
                result.setProperty(name, value);
            }
        }

        // No existing graph is available on import, so children are rebuilt by
        // importChildrenFromJSON instead of setChildrenFromJSON.
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }

    /**
     * The factory is fetched from FactoryLookup on each call rather than cached in the resource.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
