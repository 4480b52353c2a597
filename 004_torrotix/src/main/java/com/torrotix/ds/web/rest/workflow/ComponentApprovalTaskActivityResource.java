/*
 * Converts the component approval task activity to and from JSON. The activity ties an approval
 * step to role restrictions, an optional notification template, comment settings and property
 * definitions. getBasicJSON and getExportJSON both call the private getJSON with a flag that
 * switches between the editor helpers and the export helpers. The graph-aware fromJSON checks that
 * the template name is known before building the activity. The import overload simply delegates to
 * it with a null graph, so both paths parse the input the same way. traceToJSON resolves the role
 * shown for a trace.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalTaskActivity;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.rest.role.RoleResource;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ComponentApprovalTaskActivityResource
    extends AbstractTaskActivityResource<ComponentApprovalTaskActivity> {

    public static final Logger log = Logger.getLogger(ComponentApprovalTaskActivityResource.class);

    public static ComponentApprovalTaskActivityResource getInstance() {
        return new ComponentApprovalTaskActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        result.put("displayName", TranslateUtil.getInstance().getValue("Component Approval"));
        // prefer the roleId, but fall back to the first entry of the roleRestrictions property
        String roleId = activityTrace.getPropertyValue("roleId");
        if (roleId == null && !StringUtil.isEmpty(activityTrace.getPropertyValue("roleRestrictions"))) {
            roleId = activityTrace.getPropertyValue("roleRestrictions").split("\\|")[0];
        }

        if (roleId != null) {
            Role role = SecurityConfiguration.getRoleFactory().getRoleById(roleId);
            JSONObject roleJson = new RoleResource().toJSON(role);
            result.put("role", roleJson);
        }
        return result;
    }

    private JSONObject getJSON(ComponentApprovalTaskActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();

        JSONOutputType outputType;

        // Editor and export output differ in the restriction and propDef helpers used. They also
        // differ in that export trims templateName so a null becomes "", and in the output type
        // used to render the role.
        if (!export) {
            result.put("roleRestrictionData", getRoleRestrictionsJson(target));

            result.put("propDefs", getPropDefs(target));
            result.put("templateName", target.getNotificationTemplateName());
            outputType = JSONOutputType.BASIC;
        }
        else {
            result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));

            result.put("propDefs", getExportPropDefs(target));
            result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
            outputType = JSONOutputType.EXPORT;
        }


        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());
        // Only the first role restriction is rendered as "role". Further restrictions appear only
        // inside roleRestrictionData.
        if(target.getRoleRestrictions().size() > 0) {
            String roleId = target.getRoleRestrictions().get(0).getRoleId();
            Role role = SecurityConfiguration.getRoleFactory().getRoleById(roleId);
            result.put("role", new RoleResource().toJSON(role, outputType));
        }
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ComponentApprovalTaskActivity target) throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(ComponentApprovalTaskActivity target) throws Exception {
        return getJSON(target, true);
    }

    @Override
    protected String getSimpleType() {
        return "componentApprovalTask";
    }

    @Override
    protected ComponentApprovalTaskActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws JSONException {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        // A null or empty template name skips validation and is accepted. Any other name must be
        // one of the template loader's names, or a TranslatableException aborts the conversion
        // before the activity is created.
        Set<String> names = NotificationConfig.getInstance().getTemplateLoader().getTemplateNames();
        if (!StringUtils.isEmpty(templateName) && !names.contains(templateName)) {
            throw new TranslatableException("Template '%s' not found!", templateName);
        }

        ComponentApprovalTaskActivity result = new ComponentApprovalTaskActivity(name, templateName);

        Boolean commentRequired = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "commentRequired");
        // A missing or non-true commentRequired becomes false, so the setter below never receives
        // null.
        commentRequired = Boolean.TRUE.equals(commentRequired);

        String commentPrompt = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commentPrompt");

        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);

        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        this.setRoleRestrictionsFromJson(result, roleRestrictionData);
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // The raw propDefs array goes through decryptHttpPassword before setPropDefsFromJson, so
        // the definitions are applied from the array as that call leaves it.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson);

        return result;
    }

    @Override
    protected ComponentApprovalTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // The two-argument overload never reads its graph argument, so passing null gives the same
        // result as the editor path.
        return fromJSON(activityJsonObject, null);
    }
}
