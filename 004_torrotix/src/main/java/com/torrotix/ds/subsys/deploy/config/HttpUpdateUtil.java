/*
 * Rewrites the resolve-HTTP-values URL stored on HTTP-based property definitions so that it points
 * at a REST route built from the process id and the property name. There are two ways in: one
 * walks every task activity under a process's root activity, and the other takes the process's own
 * prop sheet. Both feed createCorrectResolveUrls. That method replaces only URLs that are empty or
 * contain "property/propSheetDef/", and leaves every other URL unchanged. Task properties get a
 * manual or approval route that includes the task name. Process properties get a route chosen by
 * processType.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HttpUpdateUtil { 
    
    /**
     * These are the processType values that createCorrectProcessResolveUrl recognises. Any other
     * value, including genericType, produces the plain rest/process/ form.
     */
    public static final String applicationType = "application";
    public static final String componentType = "component";
    public static final String genericType = "generic";
    
    /**
     *
     * Description: Based on url defined in PropSheet, update the resolve http value url that is stored into correct URL to be used
     *
     */
    public void updateManualOrApprovalTaskResolveUrl(PersistentProcess process, boolean isApprovalProcess) {
        Activity rootActivity = process.getActivityGraph().getRootActivity();
        
        // A process with no root activity has no tasks, so nothing is rewritten.
        if (rootActivity != null) {
            // Only descendants of class AbstractTaskActivity are collected, which is what makes
            // the cast on the next line hold.
            List<Activity> taskList = rootActivity.getDescendantsWithClass(new Class[] {AbstractTaskActivity.class});
            for (Activity task : taskList) {
                PropSheetDef taskPropSheet = ((AbstractTaskActivity)task).getPropSheetDef();
                List<PropDef> propDefs = taskPropSheet.getPropDefList();
                // processType is null here because the manual branch never reads it. The task name
                // becomes a segment of the generated URL.
                createCorrectResolveUrls(process, propDefs, null, task.getName(), true, isApprovalProcess);
            }
        }
    }

    
    /**
     *
     * Description: Based on url defined in PropSheet, update the resolve http value url that is stored into correct URL to be used
     *
     */
    public void updatePropDefResolveUrl(PersistentProcess process, String processType) {
        PropSheetDef processPropSheet = process.getPropSheetDef();
        // Only the sheet's direct definitions are used, whereas the task path reads
        // getPropDefList.
        List<PropDef> propDefs = processPropSheet.getDirectPropDefList();
        // isApprovalProcess is passed as null. It is only read when isManual is true, so it is
        // never unboxed on this path.
        createCorrectResolveUrls(process, propDefs, processType, null, false, null);
    }
    
    private void createCorrectResolveUrls(PersistentProcess process, List<PropDef> propDefs, String processType, String taskName, boolean isManual, Boolean isApprovalProcess) {
        String invalidUrlPortion = "property/propSheetDef/";
        for (PropDef propDef: propDefs) {
            if (propDef.getType().isHttpBased()) {
                HttpPropInfo httpInfo = propDef.getHttpPropInfo();
                String resolveHttpValuesUrl = httpInfo.getResolveHttpValuesUrl();
                // StringUtils.isEmpty is true for both null and "". An unset URL and an old
                // propSheetDef-style URL are therefore rewritten the same way.
                if (StringUtils.isEmpty(resolveHttpValuesUrl) || resolveHttpValuesUrl.contains(invalidUrlPortion)) {
                    String setUpUrl = "";
                    if (isManual) {
                        // For example, process id P, task Deploy, property host and a non-approval
                        // process give rest/process/P/Deploy/propDefs/resolveHttpValues/host.
                        setUpUrl = createCorrectManualResolveUrl(process.getId().toString(), taskName, propDef.getName(), isApprovalProcess);
                    } else {
                        setUpUrl = createCorrectProcessResolveUrl(process.getId().toString(), propDef.getName(), processType);
                    }
                    // The new URL is written into the HttpPropInfo object returned by the
                    // definition.
                    httpInfo.setResolveHttpValuesUrl(setUpUrl);
                }
            }
        }
    }
    
    
    /**
     *
     * Description: To actually build up the new correct resolve value URL
     *
     */
    private String createCorrectManualResolveUrl(String id, String taskName, String propDefName, boolean isApprovalProcess) {
        String result = null;
        
        // Approval tasks use the approval route. Any other manual task uses the generic process
        // route.
        if (isApprovalProcess) {
            result = "rest/approval/approvalProcess/" + id + "/" + taskName + "/propDefs/resolveHttpValues/" + propDefName;
        } else {
            result = "rest/process/" + id + "/" + taskName + "/propDefs/resolveHttpValues/" + propDefName;
        }
        return result;
    }
    
    /**
     *
     * Description: To actually build up the new correct resolve value URL
     *
     */
    private String createCorrectProcessResolveUrl(String id, String propDefName, String processType) {
        String result = null;
        
        // processType must be non-null because equals is called on it. For example, "component"
        // with id P and property host gives
        // rest/deploy/componentProcess/P/propDefs/resolveHttpValues/host.
        if (processType.equals(applicationType)) {
            result = "rest/deploy/applicationProcess/" + id + "/propDefs/resolveHttpValues/" + propDefName;
        } else if (processType.equals(componentType)) {
            result = "rest/deploy/componentProcess/" + id + "/propDefs/resolveHttpValues/" + propDefName;
        } else {
            result = "rest/process/" + id + "/propDefs/resolveHttpValues/" + propDefName;
        }
        
        return result;
    }
}
