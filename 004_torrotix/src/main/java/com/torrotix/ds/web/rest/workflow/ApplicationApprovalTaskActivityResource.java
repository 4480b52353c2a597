/*
 * Maps application approval task activities to and from JSON. getBasicJSON and getExportJSON both
 * delegate to getJSON, which switches between the display and export forms of role restrictions,
 * property definitions and template name, and embeds the role of the first role restriction if one
 * exists. The graph-aware fromJSON rejects a non-empty template name that the notification
 * template loader does not know. It then builds the activity with its comment settings, role
 * restrictions and property definitions. The import overload reuses that path with a null graph.
 * traceToJSON adds a fixed translated display name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationApprovalTaskActivity;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.rest.role.RoleResource;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ApplicationApprovalTaskActivityResource
        extends AbstractTaskActivityResource<ApplicationApprovalTaskActivity> {

    public static ApplicationApprovalTaskActivityResource getInstance() {
        return new ApplicationApprovalTaskActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        // A fixed label with nothing to substitute, hence the empty argument array.
        result.put("displayName",
                TranslateUtil.getInstance().getValue("Application Approval", new Object[0]));
        return result;
    }

    /**
     * The export flag picks both the base-class helpers and the JSONOutputType used for the
     * embedded role, so the role's detail level always matches the rest of the output.
     */
    private JSONObject getJSON(ApplicationApprovalTaskActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();
        JSONOutputType outputType;
        if (!export) {
            result.put("roleRestrictionData", getRoleRestrictionsJson(target));
            result.put("propDefs", getPropDefs(target));
            result.put("templateName", target.getNotificationTemplateName());
            outputType = JSONOutputType.BASIC;
        } else {
            result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
            result.put("propDefs", getExportPropDefs(target));
            // Only the export form trims, turning a null template name into an empty string; the
            // basic form writes it as stored.
            result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
            outputType = JSONOutputType.EXPORT;
        }
        // The comment settings are written the same way in both forms.
        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());
        // Only the first role restriction becomes "role"; with restrictions [A, B] only A's role
        // is embedded, and with none the key is left out.
        if (target.getRoleRestrictions().size() > 0) {
            String roleId = target.getRoleRestrictions().get(0).getRoleId();
            Role role = SecurityConfiguration.getRoleFactory()
                    .getRoleById(roleId);
            result.put("role", new RoleResource().toJSON(role, outputType));
        }
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationApprovalTaskActivity target) throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(ApplicationApprovalTaskActivity target) throws Exception {
        return getJSON(target, true);
    }

    @Override
    protected String getSimpleType() {
        return "applicationApprovalTask";
    }

    @Override
    protected ApplicationApprovalTaskActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws JSONException {
        String name =  JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");

        // Verify that template exists
        Set<String> names = NotificationConfig.getInstance().getTemplateLoader().getTemplateNames();
        // A null or empty template name passes; only a non-empty name the loader doesn't list
        // throws, before any activity is built.
        if (!StringUtils.isEmpty(templateName) && !names.contains(templateName)) {
            throw new TranslatableException("Template '%s' not found!", new Object[] {templateName});
        }

        ApplicationApprovalTaskActivity result =
                new ApplicationApprovalTaskActivity(name, templateName);
        Boolean commentRequired = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "commentRequired");
        // Normalizes the flag so that a missing or null value becomes false before it is set on
        // the activity.
        commentRequired = Boolean.TRUE.equals(commentRequired);
        String commentPrompt = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commentPrompt");
        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);
        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        setRoleRestrictionsFromJson(result, roleRestrictionData);
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // The property definitions are decrypted before setPropDefsFromJson applies them to the
        // activity.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson);
        return result;
    }

    @Override
    protected ApplicationApprovalTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Imports take the same path with a null graph, so they get the same template check and
        // settings handling.
        return fromJSON(activityJsonObject, null);
    }
}
