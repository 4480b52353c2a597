/*
 * Converts environment approval task activities to and from JSON, building on
 * AbstractTaskActivityResource for role restrictions and property definitions. Basic and export
 * renderings share getJSON and differ only in which base helpers they call, whether the template
 * name is trimmed, and the output type used for the role. Parsing checks the template name against
 * the notification templates currently loaded, then sets the comment settings, role restrictions
 * and property definitions on the new activity; the one-argument fromJSON delegates to the
 * two-argument overload with a null graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.EnvironmentApprovalTaskActivity;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.rest.role.RoleResource;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class EnvironmentApprovalTaskActivityResource
extends AbstractTaskActivityResource<EnvironmentApprovalTaskActivity> {

    private static final Logger log = Logger.getLogger(EnvironmentApprovalTaskActivityResource.class);

    public static EnvironmentApprovalTaskActivityResource getInstance() {
        return new EnvironmentApprovalTaskActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        // The display name is a fixed translated label and does not include the trace's own name.
        result.put("displayName", TranslateUtil.getInstance().getValue("Environment Approval"));
        return result;
    }

    private JSONObject getJSON(EnvironmentApprovalTaskActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();
        JSONOutputType outputType;

        // The flag also fixes the role's output type, so the whole object is consistently basic or
        // export.
        if (export == false) {
            result.put("roleRestrictionData", getRoleRestrictionsJson(target));
            result.put("propDefs", getPropDefs(target));
            result.put("templateName", target.getNotificationTemplateName());
            outputType = JSONOutputType.BASIC;
        }
        else {
            result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
            result.put("propDefs", getExportPropDefs(target));
            // Export turns a null template name into "" and trims it; basic writes the value as
            // stored.
            result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
            outputType = JSONOutputType.EXPORT;

        }

        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());

        // Only the first role restriction is rendered as "role"; with no restrictions the key is
        // omitted.
        if (target.getRoleRestrictions().size() > 0) {
            String roleId = target.getRoleRestrictions().get(0).getRoleId();
            Role role = SecurityConfiguration.getRoleFactory().getRoleById(roleId);
            result.put("role", new RoleResource().toJSON(role, outputType));
        }

        return result;
    }

    @Override
    protected JSONObject getBasicJSON(EnvironmentApprovalTaskActivity target)
    throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(
            EnvironmentApprovalTaskActivity target) throws Exception {
        return getJSON(target, true);
    }
    @Override
    protected String getSimpleType() {
        return "environmentApprovalTask";
    }

    @Override
    protected EnvironmentApprovalTaskActivity fromJSON(
            JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph)
    throws JSONException {
        String name =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName =
            JSONUtilities.getStringFromJsonObject(activityJsonObject,
                    "templateName");
        Set<String> names = NotificationConfig.getInstance().getTemplateLoader()
                .getTemplateNames();
        // A null or empty template name skips validation; a non-empty name that the template
        // loader does not list, such as "custom", fails before any activity is built.
        if (!StringUtils.isEmpty(templateName)
            && !names.contains(templateName)) {
            throw new TranslatableException("Template '%s' not found!",
                    templateName);
        }
        EnvironmentApprovalTaskActivity result =
            new EnvironmentApprovalTaskActivity(name, templateName);

        Boolean commentRequired = JSONUtilities.getBooleanFromJsonObject(
                activityJsonObject, "commentRequired");
        // A missing or null "commentRequired" becomes false.
        commentRequired = Boolean.TRUE.equals(commentRequired);

        String commentPrompt
                = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                        "commentPrompt");

        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);

        JSONObject roleRestrictionData
            = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject,
                                                 "roleRestrictionData");
        setRoleRestrictionsFromJson(result, roleRestrictionData);

        JSONArray propDefsJson =
            JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject,
                                              "propDefs");
        // decryptHttpPassword processes the raw property definition array before
        // setPropDefsFromJson reads it, so the definitions are set from its output.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson);

        return result;
    }
    @Override
    protected EnvironmentApprovalTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // The graph argument is not read by the two-argument overload, so passing null changes
        // nothing.
        return fromJSON(activityJsonObject, null);
    }

}
