/*
 * Maps application manual task activities to and from JSON. Both output forms write the template
 * name, role restrictions, property definitions and the deploying-user-only flag; the export form
 * uses the export helpers and trims the template name. The graph-aware fromJSON decrypts the
 * property definitions and sets them with the existing graph and the activity's own id. The import
 * overload defaults an empty template name to DEFAULT_TEMPLATE_NAME, checks that the template
 * exists, and sets the property definitions without decryption. Both overloads apply user
 * restrictions from the role restriction data together with the flag.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationManualTaskActivity;

import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ApplicationManualTaskActivityResource extends AbstractTaskActivityResource<ApplicationManualTaskActivity> {
    private static final Logger log = Logger.getLogger(ApplicationManualTaskActivityResource.class);

    /**
     * Fallback template name used on import when "templateName" is null or empty; a warning is
     * logged each time it is applied.
     */
    private static final String DEFAULT_TEMPLATE_NAME = "TaskCreated";

    public static ApplicationManualTaskActivityResource getInstance() {
        return new ApplicationManualTaskActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationManualTaskActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("templateName", target.getNotificationTemplateName());
        result.put("roleRestrictionData", getRoleRestrictionsJson(target));
        result.put("propDefs", getPropDefs(target));
        // The flag is written unchanged in both the basic and export forms.
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ApplicationManualTaskActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // trimToEmpty writes a null template name as an empty string in exports.
        result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
        result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
        result.put("propDefs", getExportPropDefs(target));
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "applicationManualTask";
    }

    @Override
    protected ApplicationManualTaskActivity fromJSON(JSONObject activityJsonObject,
                                                     ActivityGraph existingActivityGraph) throws JSONException {
        // The activity id is read only in this overload, and it is passed to setPropDefsFromJson
        // along with the existing graph.
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        String name =  JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");
        // This overload builds the activity with the template name as given; the default and the
        // existence check happen only in the import overload.
        ApplicationManualTaskActivity result =
                new ApplicationManualTaskActivity(name, templateName);

        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");

        // The deploying-user-only flag goes to setUserRestrictions together with the role
        // restriction data rather than being set on the activity directly.
        setUserRestrictions(result, roleRestrictionData, deployingUserOnly);

        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // The property definitions are decrypted before they are applied to the activity.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson, existingActivityGraph, id);
        return result;
    }

    @Override
    protected ApplicationManualTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name =  JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");

        // isEmpty treats both null and "" as missing, so an absent key becomes "TaskCreated"; a
        // whitespace-only name is not empty and is kept as it is.
        if (StringUtils.isEmpty(templateName)) {
            log.warn("Empty or missing required field, \"templateName\", on import of ApplicationManualTask with name: "
                + "\"" + name + "\", templateName has been defaulted to \"" + DEFAULT_TEMPLATE_NAME + "\".");
            templateName = DEFAULT_TEMPLATE_NAME;
        }

        Set<String> names = NotificationConfig.getInstance().getTemplateLoader().getTemplateNames();
        // The check runs after defaulting, so an import that falls back to the default still fails
        // if the loader has no "TaskCreated" template.
        if (!names.contains(templateName)) {
            throw new TranslatableException("Template '%s' not found!", new Object[] {templateName});
        }

        ApplicationManualTaskActivity result =
                new ApplicationManualTaskActivity(name, templateName);

        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        setUserRestrictions(result, roleRestrictionData, deployingUserOnly);
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // Import sets property definitions without a graph or id and without the decryption step
        // used in the other overload.
        setPropDefsFromJson(result, propDefsJson);
        return result;
    }
}
