/*
 * Converts manual task activities to and from JSON, covering who may respond, comment settings,
 * the template and property definitions. getJSON flattens the assigned users and groups into
 * comma-separated name strings. fromJSON splits those strings, resolves each name, and rejects a
 * task that both names responders and is limited to the deploying user. Property definitions go
 * through the AbstractTaskActivityResource helpers in both directions, and export uses the export
 * form and a trimmed template name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.task.domain.activity.ManualTaskActivity;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.user.UserParam;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ManualTaskActivityResource
        extends AbstractTaskActivityResource<ManualTaskActivity> {
    public static ManualTaskActivityResource getInstance() {
        return new ManualTaskActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(ManualTaskActivity target) throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(ManualTaskActivity target) throws Exception {
        return getJSON(target, true);
    }

    protected JSONObject getJSON(ManualTaskActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();

        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());

        // A comma is added only between entries, so no users gives an empty string and two users
        // named a and b give "a,b".
        String userNames = "";
        for (SecurityUser user : target.getUsers()) {
            if (userNames.length() > 0) {
                userNames += ",";
            }

            userNames += user.getName();
        }
        result.put("userNames", userNames);

        String groupNames = "";
        for (Group group : target.getGroups()) {
            if (groupNames.length() > 0) {
                groupNames += ",";
            }

            groupNames += group.getName();
        }
        result.put("groupNames", groupNames);

        if (export) {
            result.put("propDefs", getExportPropDefs(target));
            result.put("templateName", StringUtils.trimToEmpty(target.getTemplateName()));
        }
        else {
            result.put("propDefs", getPropDefs(target));
            result.put("templateName", target.getTemplateName());
        }
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());

        return result;
    }

    @Override
    protected String getSimpleType() {
        return "manualTask";
    }

    @Override
    protected ManualTaskActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");

        Set<SecurityUser> users = new HashSet<SecurityUser>();
        Set<Group> groups = new HashSet<Group>();
        String userNames = JSONUtilities.getStringFromJsonObject(activityJsonObject, "userNames");
        String groupNames = JSONUtilities.getStringFromJsonObject(activityJsonObject, "groupNames");
        // Empty entries, such as the middle of "a,,b", are skipped, and names that resolve to no
        // user are dropped without error.
        if (userNames != null) { 
            for (String userName : userNames.split(",")) {
                if (StringUtils.isEmpty(userName)) {
                    continue;
                }
                SecurityUser user = new UserParam(userName).getValue();
                if (user != null) {
                    users.add(user);
                }
            }
        }
        if (groupNames != null) {
            for (String groupName : groupNames.split(",")) {
                if (StringUtils.isEmpty(groupName)) {
                    continue;
                }
                Group group = new GroupParam(groupName).getValue();
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        
        // The rule is checked on the resolved sets, so a list whose names all fail to resolve does
        // not conflict with deployingUserOnly. A missing flag counts as false.
        boolean hasUsersOrGroups = !users.isEmpty() || !groups.isEmpty();
        boolean hasDeployingUserOnly =  (deployingUserOnly == null) ? false : deployingUserOnly.booleanValue();
        if (hasUsersOrGroups && hasDeployingUserOnly) {
            throw new TranslatableException("A manual task cannot be configured to be restricted to only allow the deploying user and some other set of users to respond simultaneously.");
        }
        
        ManualTaskActivity result = new ManualTaskActivity(name, templateName, users, groups);

        Boolean commentRequired = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "commentRequired");
        String commentPrompt = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commentPrompt");
        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);

        // The raw Boolean is passed on, so a missing key reaches the setter as null even though
        // the check above treated it as false.
        result.setOnlyDeployingUserApproval(deployingUserOnly);

        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        decryptHttpPassword(propDefsJson);
        // The JSON id is passed along with the existing graph, which is null on import, and a
        // missing propDefs key hands a null array to both helper calls.
        setPropDefsFromJson(result, propDefsJson, existingActivityGraph, id);

        return result;
    }

    @Override
    protected ManualTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        return fromJSON(activityJsonObject, null);
    }
}
