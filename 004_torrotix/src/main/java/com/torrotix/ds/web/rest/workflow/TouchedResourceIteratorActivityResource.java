/*
 * Converts touched-resource iterator activities to and from JSON, including per-process properties
 * that may be secure. Basic JSON carries maxIteration, failFast and the properties returned by
 * getSafeProperties, while export carries only the precondition script. The editing fromJSON looks
 * up each child's process as the system user and registers secure names from that process's
 * property sheet. If the caller can read the process, the submitted values are applied and any
 * "****" is replaced by the stored value. Otherwise the stored activity's properties are copied,
 * or a read assertion is made. The import fromJSON applies the submitted values with none of these
 * checks.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.workflow.activity.TouchedResourceIteratorActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.security.SecurityUser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Converter for TouchedResourceIteratorActivity <--> JSON.
 */
public class TouchedResourceIteratorActivityResource
        extends AbstractActivityResource<TouchedResourceIteratorActivity> {
    /**
     * Each call returns a new converter; the class holds no fields.
     */
    public static TouchedResourceIteratorActivityResource getInstance() {
        return new TouchedResourceIteratorActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(TouchedResourceIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // maxIteration stays a string, while failFast becomes a JSON boolean through
        // Boolean.valueOf: "true" gives true and any other text, such as "yes", gives false.
        // Either key is omitted when the property is unset.
        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        String failFast = target.getProperty("failFast");
        if (failFast != null) {
            result.put("failFast", Boolean.valueOf(failFast));
        }

        JSONObject propertiesJson = new JSONObject();
        for (Map.Entry<String, String> property : target.getSafeProperties().entrySet()) {
            propertiesJson.put(property.getKey(), property.getValue());
        }
        result.put("properties", propertiesJson);
        return result;
    }

    @Override
    protected JSONObject getExportJSON(TouchedResourceIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();

        // The export form omits maxIteration, failFast and properties.
        result.put("preconditionScript", target.getPreconditionScript());

        return result;
    }
    
    @Override
    protected String getSimpleType() {
        return "touchedResourceIterator";
    }
    
    @Override
    protected TouchedResourceIteratorActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        TouchedResourceIteratorActivity result = new TouchedResourceIteratorActivity(name, preconditionScript);
        // Unlike the import form, both values are set even when the key is absent, passing
        // whatever getStringFromJsonObject returns.
        result.setProperty("failFast",  JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast"));
        result.setProperty("maxIteration",  JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration"));
        result.setName(name);
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        
        // The children array is read again here only for each child's processName. The properties
        // applied in each pass come from the activity-level object, so every child re-sets the
        // same keys. Secure registration depends on each child's process: with children on
        // processes A and B, a "pwd" secure only in B is registered during B's pass.
        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
        for (int i = 0; i < children.length(); ++i) {
            JSONObject child = children.getJSONObject(i);

            String processName = JSONUtilities.getStringFromJsonObject(child, "processName");
            // The current user is saved before the lookup runs as the system user, so a process
            // the caller cannot read is still found. The finally block restores the caller even if
            // getProcess throws, and read rights are then checked explicitly through hasRead.
            SecurityUser currentUser = UserLookup.getUser();
            SecuredPersistentProcess process = null;
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                process = getProcessFactory().getProcess(processName);
            } finally {
                UserLookup.setUser(currentUser);
            }

            // An unknown process name (null) takes this branch too; getSecurePropertyNames then
            // returns an empty set, so nothing is registered.
            if (process == null || process.hasRead()) {
                for (String propertyName : getSecurePropertyNames(activityJsonObject, process)) {
                    result.registerSecureProperty(propertyName);
                }

                // A submitted "****" stands for an unchanged secure value; the
                // previous value (or the default) is kept instead.
                if (properties != null) {
                    Iterator<?> submittedPropertyIterator = properties.keys();
                    while (submittedPropertyIterator.hasNext()) {
                        String propertyName = (String) submittedPropertyIterator.next();
                        String propValue = properties.getString(propertyName);
                        // Masked values are resolved only when an existing graph is given; without
                        // one, "****" is stored as submitted.
                        if (existingActivityGraph != null && StringUtils.equals(propValue, "****")) {
                            propValue = getPreviousSecureValue(activityJsonObject, existingActivityGraph,
                                    process, propertyName);
                        }

                        result.setProperty(propertyName, propValue);
                    }
                }
            } else {
                // When the caller cannot read the process, the submitted property values are
                // ignored entirely. Values and secure flags are copied from the stored activity
                // with the same id.
                Activity rootActivity = existingActivityGraph == null ? null : existingActivityGraph.getRootActivity();
                String existingActivityId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "id");
                // With no graph, no root activity or no submitted id there are no stored values to copy, so
                // the read check on the process applies.
                if (rootActivity == null || StringUtil.isEmpty(existingActivityId)) {
                    // Reached when there is nothing stored to copy from.
                    process.assertRead();
                } else {
                    // UUID.fromString throws IllegalArgumentException on a malformed id.
                    Activity existingActivity = rootActivity.getDescendantWithId(UUID.fromString(existingActivityId));
                    // The type check ensures properties are copied only from an activity of the
                    // same kind; it is false for null too.
                    if (existingActivity != null && existingActivity instanceof TouchedResourceIteratorActivity) {
                        Map<String, String> existingProperties = existingActivity.getProperties();

                        for (String key : existingProperties.keySet()) {
                            if (existingActivity.isPropertySecure(key)) {
                                result.registerSecureProperty(key);
                            }
                            result.setProperty(key, existingProperties.get(key));
                        }
                    } else {
                        // The id matched no descendant or a different activity type.
                        process.assertRead();
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected TouchedResourceIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        TouchedResourceIteratorActivity result = new TouchedResourceIteratorActivity(
                actName, preconditionScript);

        result.setName(actName);
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");

        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        if (!StringUtils.isEmpty(failFast)) {
            result.setProperty("failFast", failFast);
        }

        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }

        importChildrenFromJSON(result, activityJsonObject);
        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
        for (int i = 0; i < children.length(); ++i) {
            JSONObject child = children.getJSONObject(i);
            String processName = JSONUtilities.getStringFromJsonObject(child, "processName");
            // This lookup runs as the current user.
            SecuredPersistentProcess process = getProcessFactory().getProcess(processName);
            for (String propertyName : getSecurePropertyNames(activityJsonObject, process)) {
                result.registerSecureProperty(propertyName);
            }

            if (properties != null) {
                Iterator<?> submittedPropertyIterator = properties.keys();
                while (submittedPropertyIterator.hasNext()) {
                    String propertyName = (String) submittedPropertyIterator.next();
                    String propValue = properties.getString(propertyName);

                    result.setProperty(propertyName, propValue);
                }
            }
        }

        return result;
    }

    /**
     * Collects the names in the activity's properties object whose definition on the process's
     * property sheet is marked secure. Names without a PropDef are skipped. For example,
     * {"user":"a","pwd":"x"} with only pwd secure gives {"pwd"}. The set is empty when the process
     * or the properties object is missing.
     */
    protected Set<String> getSecurePropertyNames(JSONObject activityJsonObject, PersistentProcess process) {
        Set<String> result = new HashSet<>();

        JSONObject propertiesJsonObject = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        if (process != null && propertiesJsonObject != null) {
            Iterator<?> propertyIterator = propertiesJsonObject.keys();
            while (propertyIterator.hasNext()) {
                String propertyName = (String) propertyIterator.next();
                PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);

                if (propDef != null && propDef.isSecure()) {
                    result.add(propertyName);
                }
            }
        }

        return result;
    }

    /**
     * Resolves a masked value first from the stored activity with the submitted id, then from the
     * property definition's default. It returns null when there is no id match and no process.
     */
    private String getPreviousSecureValue(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph, PersistentProcess process, String propertyName) {
        String result = null;

        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        if (id != null) {
            Activity originalActivity = existingActivityGraph.getRootActivity().getDescendantWithId(id);
            if (originalActivity != null) {
                result = originalActivity.getProperty(propertyName);
            }
        }

        if (result == null && process != null) {
            PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);
            result = propDef.getDefaultValue();
        }

        return result;
    }

    /**
     * Fetched from FactoryLookup on each call rather than held in a field.
     */
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
