/*
 * Turns a submitted "properties" JSON object into property name/value pairs for run-process
 * activities, putting stored values back in place of masked secure ones. Whether a property is
 * secure is decided by its definition in the process's property sheet. When a secure value arrives
 * as "****" and an existing graph is given, the value saved on the matching activity replaces the
 * mask; if there is none, the definition's default is used. getSecurePropertyNames reports which
 * of the submitted names are secure.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.AbstractRunProcessActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractRunProcessActivityResource<T extends AbstractRunProcessActivity> 
        extends AbstractActivityResource<T> {
    
    /**
     * Every submitted key ends up in the result. Names with no definition, or any name when there
     * is no process, keep their submitted value.
     */
    protected Map<String, String> resolvePropertyValuesFromJson(JSONObject activityJsonObject, PersistentProcess process,
            ActivityGraph existingActivityGraph) {
        
        Map<String, String> result = new HashMap<String, String>();
        JSONObject propertiesJsonObject = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        if (propertiesJsonObject != null) {
            Iterator<?> propertyIterator = propertiesJsonObject.keys();
            while (propertyIterator.hasNext()) {
                String propertyName = (String) propertyIterator.next();
                String propValue = JSONUtilities.getStringFromJsonObject(propertiesJsonObject, propertyName);

                if (process != null) {
                    PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);
                    if (propDef != null) {
                        // The substitution needs all three: a secure definition, an existing
                        // graph, and a value exactly equal to "****".
                        if (propDef.isSecure() && existingActivityGraph != null && 
                                StringUtils.equals(propValue, "****")) {
                            String newPropValue = getPreviousSecureValue(activityJsonObject, existingActivityGraph, 
                                    process, propertyName);
                            
                            // If we have previously saved a value for this key use it
                            if (!StringUtil.isEmpty(newPropValue)) {
                                propValue = newPropValue;
                            }
                        }
                    }
                }
                
                // If no earlier value or default was found, the mask "****" itself is stored.
                result.put(propertyName, propValue);
            }
        }
        
        return result;
    }
    
    protected Set<String> getSecurePropertyNames(JSONObject activityJsonObject,
            PersistentProcess process) {
        Set<String> result = new HashSet<String>();
        JSONObject propertiesJsonObject = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        // Returns an empty set when there is no process or no properties object. Only submitted
        // names are checked, not every secure definition on the process.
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

    private String getPreviousSecureValue(JSONObject activityJsonObject, ActivityGraph existingActivityGraph,
            PersistentProcess process, String propertyName) {
        String result = null;
        
        // The submitted activity id is used to find its saved counterpart anywhere below the root.
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        if (id != null) {
            Activity originalActivity = existingActivityGraph.getRootActivity().getDescendantWithId(id);
            if (originalActivity != null) {
                // Saved values are stored under a "p:" prefix; for example, the property
                // "password" is read from "p:password".
                result = originalActivity.getProperty("p:" + propertyName);
            }
        }
        
        // If we were unable to find a value to use return the default
        if (result == null && process != null) {
            // The only caller reaches this point after finding a definition for this name, so
            // propDef is non-null here.
            PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);
            result = propDef.getDefaultValue();
        }
        
        return result;
    }
}
