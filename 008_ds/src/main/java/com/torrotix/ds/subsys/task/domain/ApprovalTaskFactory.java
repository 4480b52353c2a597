/*
 * Loads approval tasks and turns them into a JSON array that adds request, requester, application,
 * environment, process name and team/role data to each task. getDetailedApprovalTasks drives the
 * work: it fetches tasks with a Hibernate criteria query, then builds two lookup maps keyed by the
 * task id's string form. getTaskTeams builds the team/role map, and getTaskDetails builds the
 * detail map and then calls injectProcessName to fill in the one mutable field on the TaskDetail
 * objects it just created. Each native query binds task ids in pages of 1000 and reuses one
 * SQLQuery per method, and all queries go through the session from getSession().
 */
package com.torrotix.ds.subsys.task.domain;

import com.google.common.collect.Lists;
import com.torrotix.ds.persistence.database.DatabaseFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

public class ApprovalTaskFactory extends DatabaseFactory {
    /**
     * Eagerly created shared instance that getInstance hands out.
     */
    private static ApprovalTaskFactory instance = new ApprovalTaskFactory();

    private static final Logger log = Logger.getLogger(ApprovalTaskFactory.class);

    public static ApprovalTaskFactory getInstance() {
        return instance;
    }

    /**
     * With a null modifiedAfter no restriction is added, so every ApprovalTask row is returned.
     * Otherwise a task matches when either timestamp is strictly greater. For example, with
     * modifiedAfter=1000, a task started at 900 and ended at 1001 matches, but one started at 1000
     * and never ended does not.
     */
    public List<ApprovalTask> getApprovalTasks(Long modifiedAfter) {
        Criteria criteria = getSession().createCriteria(ApprovalTask.class);

        if (modifiedAfter != null) {
            criteria.add(Restrictions.disjunction().
                add(Restrictions.gt("dateStarted", modifiedAfter)).
                add(Restrictions.gt("dateEnded", modifiedAfter)));
        }

        List<ApprovalTask> approvalTasks = criteria.list();
        return approvalTasks;
    }

    /**
     * Produces one JSON object per task, in the order the criteria query returned them. The early
     * return on an empty list skips all three native queries.
     */
    public JSONArray getDetailedApprovalTasks(Long modifiedAfter) throws JSONException {
        List<ApprovalTask> tasks = getApprovalTasks(modifiedAfter);
        if (tasks.isEmpty()) {
            return new JSONArray();
        }

        log.trace("Getting these approvals: " + tasks);

        log.trace("About to get taskTeamsMap");
        Map<String, List<TeamRoleObject>> taskTeamsMap = getTaskTeams(tasks);
        log.trace("About to get taskDetailMap");
        Map<String, TaskDetail> taskDetailMap = getTaskDetails(tasks);
        JSONArray result = new JSONArray();
        log.trace("Iterating through tasks");
        for (Task item : tasks) {
            JSONObject obj = new JSONObject();
            // The key is the id's string form, to match the STRING scalar that the detail query
            // declares for taskId.
            TaskDetail detail = taskDetailMap.get(item.getId().toString());
            log.trace("Detail is obtained for task " + item.getId().toString());
            log.trace(detail);

            obj.put("id", item.getId());
            obj.put("name", item.getName());
            obj.put("commentRequired", item.isCommentRequired());
            obj.put("commentPrompt", item.getCommentPrompt());
            obj.put("status", item.getStatus().toString());
            obj.put("requestedDate", detail.getSubmittedDate());
            obj.put("scheduledDate", detail.getScheduledDate());

            JSONObject requesterObj = new JSONObject();
            // "name" carries the user's name column and "displayName" carries the actual_name
            // column from the detail query.
            requesterObj.put("name", detail.getrequesterName());
            requesterObj.put("email", detail.getrequesterEmail());
            requesterObj.put("displayName", detail.getRequesterActualName());
            obj.put("applicationName", detail.getAppName());
            obj.put("environmentName", detail.getEnvName());
            obj.put("processName", detail.getAppProcName());
            obj.put("requestor", requesterObj);

            List<TeamRoleObject> taskTeamRoles = taskTeamsMap.get(item.getId().toString());
            JSONArray teamsArray = new JSONArray();
            // The role is taken from the first team/role row only, while every row adds a team. A
            // task with no team rows gets no "role" key and an empty "teams" array.
            if (taskTeamRoles != null && taskTeamRoles.size() > 0) {
                JSONObject roleObj = new JSONObject();
                roleObj.put("id", taskTeamRoles.get(0).getRoleId());
                roleObj.put("name", taskTeamRoles.get(0).getRoleName());
                obj.put("role", roleObj);

                for (TeamRoleObject taskTeamRole : taskTeamRoles) {
                    JSONObject teamObj = new JSONObject();
                    teamObj.put("id", taskTeamRole.getTeamId());
                    teamObj.put("name", taskTeamRole.getTeamName());
                    teamsArray.put(teamObj);
                }
            }
            obj.put("teams", teamsArray);

            result.put(obj);
        }

        return result;
    }

    /**
     * Maps each task id string to a TaskDetail. Because every join is a left join, a task with no
     * approval, request, calendar entry or starting user still yields a row, with nulls in those
     * columns. If a task joins to several rows, each result.put overwrites the previous one, so
     * the last row read wins.
     */
    private Map<String, TaskDetail> getTaskDetails(List<ApprovalTask> tasks) {
        Map<String, TaskDetail> result = new HashMap<String, TaskDetail>();
        List<String> ids = new ArrayList<String>();

        for (Task task : tasks) {
            ids.add(task.getId().toString());
        }
        log.trace("List of Ids: " + ids);

        if (ids.size() > 0) {
            SQLQuery query = getSession().createSQLQuery(
                "select tt.id as taskId, rapr.submitted_time as submittedDate, ce.scheduled_date as scheduledDate, "
                + "su.email as userEmail, su.name as userName, su.actual_name as actualName, "
                + "da.name as appName, de.name as envName "
                + "from {h-schema}tsk_task tt "
                + " left join {h-schema}tsk_approval_to_task tatt on tatt.task_id = tt.id "
                + " left join {h-schema}tsk_approval ta on ta.id = tatt.approval_id "
                + " left join {h-schema}rt_app_process_request rapr on rapr.approval_id = ta.id "
                + " left join {h-schema}ds_application da on da.id = rapr.application_id "
                + " left join {h-schema}ds_environment de on de.id = rapr.environment_id "
                + " left join {h-schema}cal_entry ce on ce.id = rapr.calendar_entry_id "
                + " left join {h-schema}sec_user su on su.id = ta.started_by_user_id "
                + "where tt.id in (:taskIds)"
            );
            // Declaring taskId as STRING makes row[0] a string, so the map keys match the
            // toString() ids used by the caller.
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("submittedDate", StandardBasicTypes.LONG);
            query.addScalar("scheduledDate", StandardBasicTypes.LONG);
            query.addScalar("userEmail", StandardBasicTypes.STRING);
            query.addScalar("userName", StandardBasicTypes.STRING);
            query.addScalar("actualName", StandardBasicTypes.STRING);
            query.addScalar("appName", StandardBasicTypes.STRING);
            query.addScalar("envName", StandardBasicTypes.STRING);

            List<Object[]> queryResult = new LinkedList<Object[]>();
            // Guava's partition keeps each IN list to at most 1000 ids. For example, 2500 ids run
            // as pages of 1000, 1000 and 500, and their rows are concatenated. The same query
            // object is rebound for each page.
            for (List<String> page : Lists.partition(ids, 1000)) {
                query.setParameterList("taskIds", page);
                log.trace("About to run query to get details of the following tasks: " + page);
                List<Object[]> tempValue = query.list();
                log.trace("Number of detail rows: " + tempValue.size());
                queryResult.addAll(tempValue);
                log.trace("Number of rows in queryResult: " + queryResult.size());
            }

            for (Object[] row : queryResult) {
                String id = row[0].toString();
                // Null columns stay null rather than failing the parse. Non-null values go through
                // toString and parseLong to become Long.
                Long submittedDate = (row[1] == null ? null : Long.parseLong(row[1].toString()));
                Long scheduledDate = (row[2] == null ? null : Long.parseLong(row[2].toString()));
                String requesterEmail = (row[3] == null ? null : row[3].toString());
                String requesterName = (row[4] == null ? null : row[4].toString());
                String requesterActualName = (row[5] == null ? null : row[5].toString());
                String appName = (row[6] == null ? null : row[6].toString());
                String envName = (row[7] == null ? null : row[7].toString());
                TaskDetail value = new TaskDetail(submittedDate, scheduledDate, requesterEmail, requesterName, requesterActualName, appName, envName);
                result.put(id, value);
            }
        }

        log.trace("About to inject process name for result: " + result);
        // This must run after the map is filled, because it only sets a field on entries that
        // already exist. It is also called with an empty id list, in which case it does nothing.
        injectProcessName(ids, result);

        log.trace("About to return result: " + result);

        return result;
    }

    /**
     * Uses inner joins, so only tasks whose approval has a request whose property sheet holds a
     * value named 'applicationProcess.name' produce rows. Rows with a null value are skipped, and
     * ids missing from taskMap are ignored, so no entries are added. When a task has several such
     * rows, the last one wins.
     */
    private void injectProcessName(List<String> taskIds, Map<String, TaskDetail> taskMap) {
        if (taskIds.size() > 0) {
            List<Object[]> queryResult = new LinkedList<Object[]>();
            SQLQuery query = getSession().createSQLQuery(
                "select tt.id as taskId, ppv.value as procName "
                + "from {h-schema}tsk_task as tt "
                + "join {h-schema}tsk_approval_to_task tatt on tatt.task_id = tt.id "
                + "join {h-schema}rt_app_process_request rapr on tatt.approval_id = rapr.approval_id "
                + "join {h-schema}rt_property_context rpc on rpc.id = rapr.property_context_id "
                + "join {h-schema}ps_prop_sheet pps on rpc.prop_sheet_id = pps.id "
                + "join {h-schema}ps_prop_value ppv on ppv.prop_sheet_id = pps.id "
                + "where tt.id in (:taskIds) AND ppv.name = 'applicationProcess.name'"
            );
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("procName", StandardBasicTypes.STRING);

            for (List<String> page : Lists.partition(taskIds, 1000)) {
                query.setParameterList("taskIds", page);
                queryResult.addAll(query.list());
            }

            for (Object[] row : queryResult) {
                if (row[1] == null) {
                    continue;
                }
                String taskId = row[0].toString();
                String appProcName = row[1].toString();

                // Guards against ids that have no detail entry, so setAppProcName is only called
                // on an existing object.
                if (taskMap.containsKey(taskId) && taskMap.get(taskId) != null) {
                    taskMap.get(taskId).setAppProcName(appProcName);
                }
            }
        }
    }

    /**
     * Inner joins mean a task with no resource/role mapping, team link or role gets no map entry
     * at all, and the caller sees null for it. Each row is one task/team/role combination, and the
     * rows are grouped into a list per task in query order.
     */
    private Map<String, List<TeamRoleObject>> getTaskTeams(List<ApprovalTask> tasks) {
        Map<String, List<TeamRoleObject>> result = new HashMap<String, List<TeamRoleObject>>();
        List<String> ids = new ArrayList<String>();

        for (Task task : tasks) {
            ids.add(task.getId().toString());
        }

        if (ids.size() > 0) {
            List<Object[]> queryResult = new LinkedList<Object[]>();
            SQLQuery query = getSession().createSQLQuery(
                "select tt.id as taskId, sts.id as teamId, sts.name as teamName, sr.id as roleId, sr.name as roleName "
                + "from {h-schema}tsk_task tt "
                + "join {h-schema}tsk_task_resource_role_map ttrrm on tt.id = ttrrm.task_id "
                + "join {h-schema}sec_resource_for_team srft on srft.sec_resource_id = ttrrm.sec_resource_id "
                + "join {h-schema}sec_team_space sts on sts.id = srft.sec_team_space_id "
                + "join {h-schema}sec_role sr on sr.id = ttrrm.sec_role_id "
                + "where tt.id in (:taskIds)"
            );
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("teamId", StandardBasicTypes.STRING);
            query.addScalar("teamName", StandardBasicTypes.STRING);
            query.addScalar("roleId", StandardBasicTypes.STRING);
            query.addScalar("roleName", StandardBasicTypes.STRING);

            for (List<String> page : Lists.partition(ids, 1000)) {
                query.setParameterList("taskIds", page);
                queryResult.addAll(query.list());
            }

            for (Object[] row : queryResult) {
                // Every column is read with toString() without a null check, so all five selected
                // columns must be non-null.
                String id = row[0].toString();
                String teamId = row[1].toString();
                String teamName = row[2].toString();
                String roleId = row[3].toString();
                String roleName = row[4].toString();
                TeamRoleObject value = new TeamRoleObject(teamId, teamName, roleId, roleName);
                // Creates the list the first time an id appears, so later rows for the same task
                // are appended to it.
                if (!result.containsKey(id)) {
                    result.put(id, new ArrayList<TeamRoleObject>());
                }
                result.get(id).add(value);
            }
        }

        return result;
    }

    // A class to hold the results of the team role query
    private class TeamRoleObject {
        /**
         * All four values come straight from the team query as strings and cannot change after
         * construction.
         */
        private final String teamId;
        private final String teamName;
        private final String roleId;
        private final String roleName;

        public TeamRoleObject(String teamId, String teamName, String roleId, String roleName) {
            this.teamId = teamId;
            this.teamName = teamName;
            this.roleId = roleId;
            this.roleName = roleName;
        }

        public String getTeamId() {
            return teamId;
        }

        public String getTeamName() {
            return teamName;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }
    }

    // A class to hold the details of the task so that they can be used when
    // building up the return JSON array
    private class TaskDetail {
        private final Long submittedDate;
        private final Long scheduledDate;
        private final String requesterEmail;
        private final String requesterName;
        private final String requesterActualName;
        private final String appName;
        private final String envName;
        /**
         * The only mutable field. It is left null by the constructor and set only when
         * injectProcessName finds a process name for the task.
         */
        private String appProcName;

        public TaskDetail(Long submittedDate,
            Long scheduledDate,
            String requesterEmail,
            String requesterName,
            String requesterActualName,
            String appName,
            String envName) {
            this.submittedDate = submittedDate;
            this.scheduledDate = scheduledDate;
            this.requesterEmail = requesterEmail;
            this.requesterName = requesterName;
            this.requesterActualName = requesterActualName;
            this.appName = appName;
            this.envName = envName;
        }

        public Long getSubmittedDate() {
            return submittedDate;
        }

        public Long getScheduledDate() {
            return scheduledDate;
        }

        public String getrequesterEmail() {
            return requesterEmail;
        }

        public String getrequesterName() {
            return requesterName;
        }

        public String getRequesterActualName() {
            return requesterActualName;
        }

        public String getAppName() {
            return appName;
        }

        public String getEnvName() {
            return envName;
        }

        public String getAppProcName() {
            return appProcName;
        }

        public void setAppProcName(String appProcName) {
            this.appProcName = appProcName;
        }
    }
}
