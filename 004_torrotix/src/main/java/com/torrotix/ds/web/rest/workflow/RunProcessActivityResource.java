/*
 * Converts generic run-process activities between model objects and JSON, in trace, basic and
 * export forms. traceToJSON adds the child request id unless its lookup throws. Basic and export
 * both carry the process name and resourcePath, but basic copies the safe properties and export
 * the raw ones. The graph-aware fromJSON looks the process up as the system user and, when the
 * caller cannot read it, only lets an existing activity for the same process be kept; the
 * graph-less variant looks it up as the current caller and rejects unknown names.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.security.SecurityUser;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class RunProcessActivityResource extends AbstractRunProcessActivityResource<RunProcessActivity> {
    
    public static RunProcessActivityResource getInstance() {
        return new RunProcessActivityResource();
    }
    
    private static final Logger log = Logger.getLogger(RunProcessActivityResource.class);
    
    /**
     * Builds run generic process json
     *
     * @return activity JSONObject
     */
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The id is put into the JSON unless parsing it or the request lookup throws
        // IllegalArgumentException, which is logged as a warning; the lookup's return value itself
        // is not used.
        String requestId = activityTrace.getPropertyValue("childRequestId");
        if (requestId != null) {
            try {
                FactoryLookup.getProcessRequestFactory().getProcessRequest(UUID.fromString(requestId));
                json.put("childRequestId", requestId);
            }
            catch (IllegalArgumentException e) {
                log.warn("Process request " + requestId + " does not exist. It may have been deleted.",
                    e);
            }
        }
        
        return json;
    }
    

    @Override
    protected JSONObject getBasicJSON(RunProcessActivity target) throws Exception {
        JSONObject result = new JSONObject();

        PersistentProcess process = target.getProcess();
        if (process != null) {
            result.put("processName", process.getName());
        }
        else {
            result.put("processName", target.getProcessName());
        }

        // resourcePath is read from the activity's own properties rather than from the process.
        result.put("resourcePath", target.getProperty("resourcePath"));

        JSONObject propertiesJson = new JSONObject();
        for (Map.Entry<String, String> property : target.getSafeProperties().entrySet()) {
            propertiesJson.put(property.getKey(), property.getValue());
        }
        result.put("properties", propertiesJson);

        return result;
    }

    @Override
    protected JSONObject getExportJSON(RunProcessActivity target) throws Exception {
        JSONObject result = new JSONObject();

        PersistentProcess process = target.getProcess();
        if (process != null) {
            result.put("processName", StringUtils.trimToEmpty(process.getName()));
        }
        else {
            result.put("processName", StringUtils.trimToEmpty(target.getProcessName()));
        }
        result.put("resourcePath", target.getProperty("resourcePath"));

        // Unlike the component export, all raw properties are copied with no key filtered out.
        JSONObject encryptedProperties = new JSONObject();
        for (Map.Entry<String, String> property : target.getRawProperties().entrySet()) {
            encryptedProperties.put(property.getKey(), property.getValue());
        }
        result.put("properties", encryptedProperties);
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "runProcess";
    }

    @Override
    protected RunProcessActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String processName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "processName");
        String resourcePath = JSONUtilities.getStringFromJsonObject(activityJsonObject, "resourcePath");

        // Fetch the process as the system user.
        SecurityUser currentUser = UserLookup.getUser();
        SecuredPersistentProcess process = null;
        try {
            // Looking up as the system user lets an unreadable process still be found, so the read
            // check below can decide; the caller's user is restored in finally even if the lookup
            // throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            process = getProcessFactory().getProcess(processName);
        } finally {
            UserLookup.setUser(currentUser);
        }
        
        RunProcessActivity result = null;
        // Without read access, a save succeeds only by reusing the existing activity for the same
        // process id. Only its name and resourcePath are updated, and its properties are kept.
        // With no graph, the read check on the process applies.
        if (process != null && !process.hasRead()) {
            // Get the reference process ID
            String processId = process.getId().toString();
            
            // Was an existing activity provided?
            Activity rootActivity = existingActivityGraph == null ? null : existingActivityGraph.getRootActivity();
            String existingActivityId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "id");
            // Reuse needs both a root activity and a non-empty activity id in the JSON; otherwise
            // assertRead is called.
            if (rootActivity != null && !StringUtil.isEmpty(existingActivityId)) {
                // Find the activity in the graph
                Activity existingActivity = rootActivity.getDescendantWithId(
                        UUID.fromString(existingActivityId));
                if (existingActivity != null && existingActivity instanceof RunProcessActivity) {
                    // Reuse the existing RunProcessActivity if it references the same process.
                    if (existingActivity.getProperty("processId").equals(processId)) {
                        result = (RunProcessActivity) existingActivity;
                        result.setName(name);
                        result.setProperty("resourcePath", resourcePath);
                    }
                    // The existing activity referenced a different process and we don't have read access to the new process.
                    else {
                        process.assertRead();  // throw exception
                    }
                }
                // The existing activity is not a RunProcessActivity or is not in the graph
                else {
                    process.assertRead();  // throw exception
                }
            }
            // No existing activity was provided.
            else {
                process.assertRead();  // throw exception
            }
        }
        else {
            // resolve property values
           Map<String,String> properties = resolvePropertyValuesFromJson(activityJsonObject, process, existingActivityGraph);
           // Reached when the process is readable or was not found; a null process is passed to
           // the constructor as is, unlike in the graph-less variant.
           result = new RunProcessActivity(name, process, resourcePath,properties);
           
           for (String securePropName : getSecurePropertyNames(activityJsonObject, process)) {
               result.registerSecureProperty("p:" + securePropName);
           }
        }
        return result;
    }

    /**
     * Creates an activity from an activityJsonObject
     */
    @Override
    protected RunProcessActivity fromJSON(JSONObject activityJsonObject)  {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "name");
        String processName = JSONUtilities.getStringFromJsonObject(
                activityJsonObject, "processName");
        String resourcePath = JSONUtilities.getStringFromJsonObject(
                activityJsonObject, "resourcePath");

        // This lookup runs as the current caller with no switch to the system user, and a name it
        // cannot find is rejected with a translatable error.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processName);

        if (process == null) {
          throw new TranslatableException("Generic process with name '%s' does not exist.", new Object[] { processName });
        }

        // resolve property values
        Map<String,String> properties = resolvePropertyValuesFromJson(activityJsonObject, process, null);

        RunProcessActivity result = new RunProcessActivity(name, process, resourcePath, properties);

        for (String securePropName : getSecurePropertyNames(activityJsonObject, process)) {
            result.registerSecureProperty("p:" + securePropName);
        }

        return result;
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
