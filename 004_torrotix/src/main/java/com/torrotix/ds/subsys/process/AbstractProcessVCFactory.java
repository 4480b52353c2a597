/*
 * Saves edited process activities from submitted JSON and reports which required process
 * properties have neither a stored value nor a supplied one. Subclasses supply the lookup of a
 * process by id, which both getUnfilledProperties and the missing-property check go through.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractProcessVCFactory extends VCFactory {
    public void saveActivities(
            PersistentProcess process,
            JSONObject submittedJson,
            String comment
        ) throws Exception {
        VersionedActivityGraph existingActivityGraph = 
            (VersionedActivityGraph) process.getActivityGraph();
        Activity rootActivity = 
            ActivityResource.getInstance().fromJSON(submittedJson, existingActivityGraph);
        process.getActivityGraph().setRootActivity(rootActivity);
        process.getPersistenceData().setDirty(true);
        
        // Runs after the root is replaced and the data is marked dirty. If it throws, those
        // in-memory changes remain and no commit comment is set.
        new RootActivityValidator(rootActivity).assertValid();
        setTransactionCommentForVCCommit(comment);
    }
    
    protected abstract PersistentProcess getPersistentProcessForId(UUID processId);
    
    public JSONArray getUnfilledProperties(UUID processId) throws Exception {
        // The process is fetched by id through the subclass lookup, then its property-definition
        // tree is flattened into a JSON array.
        PersistentProcess process = getPersistentProcessForId(processId);
        PropSheetDefTree unfilledProperties = process.getUnfilledProperties();
        return PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties);
    }
  
    public List<String> getMissingRequiredProcessProperties(PersistentProcess process,
            JSONObject givenProperties) throws Exception {
        // Names are added in the order of the flattened array.
        List<String> result = new ArrayList<>();
        
        // Fetches the process again by its id instead of using the passed object's tree directly.
        JSONArray unfulfilledProps = getUnfilledProperties(process.getId());
        
        for (int i = 0; i < unfulfilledProps.length(); i++) {
            JSONObject propJson = unfulfilledProps.getJSONObject(i);
            boolean isRequired = JSONUtilities.getBooleanFromJsonObject(propJson, "required");
            String propVal = JSONUtilities.getStringFromJsonObject(propJson, "value");
            // Example: a required "port" with an empty stored value is reported unless
            // givenProperties holds a non-empty "port". A non-empty stored value alone satisfies
            // the property.
            if (isRequired && StringUtils.isEmpty(propVal)) {
                String propName = propJson.getString("name");
                String givenValue = JSONUtilities.getStringFromJsonObject(givenProperties, propName);
                if (StringUtils.isEmpty(givenValue)) {
                    result.add(propName);
                }
            }
        }
        
        return result;
    }
}
