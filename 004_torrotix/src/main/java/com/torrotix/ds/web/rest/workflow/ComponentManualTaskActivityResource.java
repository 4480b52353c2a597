/*
 * Maps a component manual task activity to and from JSON, delegating role restrictions, user
 * restrictions and property definitions to the helpers of AbstractTaskActivityResource. The basic
 * and export views write the same four keys. They differ in which helpers render roles and
 * property definitions, and in that export trims the template name to empty. The graph-aware
 * fromJSON decrypts HTTP passwords in the property definitions before applying them. The import
 * fromJSON defaults an empty template name to TaskCreated and then requires the name to be a
 * loaded notification template.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.ComponentManualTaskActivity;

import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ComponentManualTaskActivityResource extends
        AbstractTaskActivityResource<ComponentManualTaskActivity> {

    private static final Logger log = Logger.getLogger(ComponentManualTaskActivityResource.class);
    /**
     * Fallback used only by the import path when templateName is empty. It still has to pass the
     * loaded-template check.
     */
    private static final String DEFAULT_TEMPLATE_NAME = "TaskCreated";

    public static ComponentManualTaskActivityResource getInstance()
    {
        return new ComponentManualTaskActivityResource();
    }

    protected JSONObject getBasicJSON(ComponentManualTaskActivity target) throws Exception
    {
        JSONObject result = new JSONObject();
        String templateName = target.getNotificationTemplateName();
        result.put("templateName", templateName);
        result.put("roleRestrictionData", getRoleRestrictionsJson(target));
        result.put("propDefs", getPropDefs(target));
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());

        return result;
    }

    protected JSONObject getExportJSON(ComponentManualTaskActivity target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
        result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
        result.put("propDefs", getExportPropDefs(target));
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());

        return result;
    }

    protected String getSimpleType()
    {
        return ("componentManualTask");
    }

    protected ComponentManualTaskActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws JSONException {
        // The id is not used to build the activity. It is only handed to setPropDefsFromJson
        // together with the existing graph.
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");
        ComponentManualTaskActivity result = new ComponentManualTaskActivity(name, templateName);
        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        // deployingUserOnly is null when the key is absent and is passed on unchanged.
        setUserRestrictions(result, roleRestrictionData, deployingUserOnly);
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // decrypt the http password
        decryptHttpPassword(propDefsJson);
        // Runs after decryptHttpPassword, so the definitions are applied with the password already
        // decrypted.
        setPropDefsFromJson(result, propDefsJson, existingActivityGraph, id);
        return result;
    }

    /**
     * Import path. Unlike the graph-aware overload, it validates the template, skips password
     * decryption and ignores any id.
     */
    @Override
    protected ComponentManualTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception
    {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");
        // ensure the template name is valid
        if (StringUtils.isEmpty(templateName)) {
            log.warn("Empty or missing required field, \"templateName\", on import of ComponentManualTask with name: \""
                + name + "\", templateName has been defaulted to \"" + DEFAULT_TEMPLATE_NAME + "\".");
            templateName = DEFAULT_TEMPLATE_NAME;
        }
        // Validation runs after defaulting. An explicit unknown name such as "Foo" fails with
        // "Template 'Foo' not found!", while an empty name becomes TaskCreated and is checked the
        // same way.
        Set<String> names = NotificationConfig.getInstance().getTemplateLoader().getTemplateNames();
        if (!names.contains(templateName)) {
            throw new TranslatableException("Template '%s' not found!", new Object[] {templateName});
        }

        // The activity is created only after the template passed validation, so an invalid
        // template never produces a partial activity.
        ComponentManualTaskActivity result = new ComponentManualTaskActivity(name, templateName);
        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        setUserRestrictions(result, roleRestrictionData, deployingUserOnly);
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        setPropDefsFromJson(result, propDefsJson);

        return result;
    }
}
