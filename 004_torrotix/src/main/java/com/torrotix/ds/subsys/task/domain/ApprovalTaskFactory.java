/*
 * A singleton database factory that loads approval tasks, all of them or only those started or
 * ended after a given time, and builds a JSON array describing them. getDetailedApprovalTasks
 * fetches the tasks and collects their ids. It then runs three native SQL queries over those ids,
 * each in pages of 500: one for team and role rows, one for request details, and one that adds the
 * process name onto those details. The results are held in maps keyed by the task id string, and
 * each task is joined to its map entries to build one JSON object. All queries use the session
 * returned by getSession from DatabaseFactory.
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
     * The single instance is created eagerly when the class loads and is shared by every caller.
     */
    private static ApprovalTaskFactory instance = new ApprovalTaskFactory();
    private static final Logger log = Logger.getLogger(ApprovalTaskFactory.class);

    /**
     * Singleton getter
     */
    public static ApprovalTaskFactory getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public List<ApprovalTask> getApprovalTasks(Long modifiedAfter) {
        // With a null modifiedAfter, every approval task is returned. Otherwise, a task is kept
        // when dateStarted or dateEnded is strictly greater than the value. For example, with
        // 1000, a task started at 900 and ended at 1200 is kept. A task started at 1000 that has
        // not ended is dropped, because a SQL comparison with a null column is never true.
        Criteria criteria = getSession().createCriteria(ApprovalTask.class);
        if (modifiedAfter != null) {
            criteria.add(Restrictions.disjunction().add(Restrictions.gt("dateStarted", modifiedAfter)).add(Restrictions.gt("dateEnded", modifiedAfter)));
        }

        return criteria.list();
    }

    public JSONArray getDetailedApprovalTasks(Long modifiedAfter) throws JSONException {
        List<ApprovalTask> tasks = getApprovalTasks(modifiedAfter);
        
        // Returning early when there are no tasks skips all three detail queries.
        if (tasks.isEmpty()) {
            return new JSONArray();
        }

        if (log.isTraceEnabled()) {
            log.trace("Getting these approvals: " + tasks);
        }
        
        log.trace("About to get taskTeamsMap");
        Map<String, List<TeamRoleObject>> taskTeamsMap = getTaskTeams(tasks);
        log.trace("About to get taskDetailMap");
        Map<String, TaskDetail> taskDetailMap = getTaskDetails(tasks);
        
        JSONArray result = new JSONArray();
        
        log.trace("Iterating through tasks");
        
        for (Task item : tasks) {
            JSONObject obj = new JSONObject();
 
            // This relies on getTaskDetails holding an entry for every task id. Because its first
            // query starts from tsk_task with only left joins, each existing task gets a row even
            // when it has no linked request.
            TaskDetail detail = taskDetailMap.get(item.getId().toString());
            if (log.isTraceEnabled()) {
                log.trace("Detail is obtained for task " + item.getId().toString());
                log.trace(detail);
            }
            
            obj.put("id", item.getId());
            obj.put("name", item.getName());
            obj.put("commentRequired", item.isCommentRequired());
            obj.put("commentPrompt", item.getCommentPrompt());
            obj.put("status", item.getStatus().toString());
            obj.put("requestedDate", detail.getSubmittedDate());
            obj.put("scheduledDate", detail.getScheduledDate());

            JSONObject requesterObj = new JSONObject();
            // The requester fields come from the user who started the approval, and each is null
            // when no such user row was joined.
            requesterObj.put("name", detail.getrequesterName());
            requesterObj.put("email", detail.getrequesterEmail());
            requesterObj.put("displayName", detail.getRequesterActualName());

            obj.put("applicationName", detail.getAppName());
            obj.put("environmentName", detail.getEnvName());
            obj.put("processName", detail.getAppProcName());
            obj.put("requestor", requesterObj);
    
            List<TeamRoleObject> taskTeamRoles = taskTeamsMap.get(item.getId().toString());
            JSONArray teamsArray = new JSONArray();
            // The role is taken from the first team-role row only, while every row adds an entry
            // to "teams". A task with no rows gets no "role" key and an empty "teams" array.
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
    
    private Map<String, TaskDetail> getTaskDetails(List<ApprovalTask> tasks) {
        // The map is keyed by the task id string, matching the keys used by getTaskTeams and the
        // lookups in getDetailedApprovalTasks.
        Map<String, TaskDetail> result = new HashMap<String, TaskDetail>();
        List<String> ids = new ArrayList<String>();

        for (Task task : tasks) {
            ids.add(task.getId().toString());
        }

        if (log.isTraceEnabled()) {
            log.trace("List of Ids: " + ids);
        }
        
        if (ids.size() > 0) {
            
            // The query uses left joins, so a task with no approval, request, application,
            // environment, calendar entry or user still yields a row with nulls in those columns.
            // If one approval links to several process requests, a task yields several rows, and
            // the later row overwrites the earlier one in the map.
            SQLQuery query = getSession().createSQLQuery("select tt.id as taskId, rapr.submitted_time as submittedDate, ce.scheduled_date as scheduledDate, su.email as userEmail, su.name as userName, su.actual_name as actualName, da.name as appName, de.name as envName from {h-schema}tsk_task tt "
                    + " left join {h-schema}tsk_approval_to_task tatt on tatt.task_id = tt.id "
                    + " left join {h-schema}tsk_approval ta on ta.id = tatt.approval_id "
                    + " left join {h-schema}rt_app_process_request rapr on rapr.approval_id = ta.id "
                    + " left join {h-schema}ds_application da on da.id = rapr.application_id "
                    + " left join {h-schema}ds_environment de on de.id = rapr.environment_id "
                    + " left join {h-schema}cal_entry ce on ce.id = rapr.calendar_entry_id "
                    + " left join {h-schema}sec_user su on su.id = ta.started_by_user_id "
                    + " where tt.id in (:taskIds)");
            // These scalar declarations fix the column order read later through row[0] to row[7]
            // and force the type of each column.
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("submittedDate", StandardBasicTypes.LONG);
            query.addScalar("scheduledDate", StandardBasicTypes.LONG);
            query.addScalar("userEmail", StandardBasicTypes.STRING);
            query.addScalar("userName", StandardBasicTypes.STRING);
            query.addScalar("actualName", StandardBasicTypes.STRING);
            query.addScalar("appName", StandardBasicTypes.STRING);
            query.addScalar("envName", StandardBasicTypes.STRING);

            List<Object[]> queryResult = new LinkedList<Object[]>();

            // The id list is sent in pages of at most 500 to keep each IN list bounded. For
            // example, 1203 ids run the same query three times, with 500, 500 and 203 ids, and all
            // rows are gathered before any are read.
            for (List<String> page : Lists.partition(ids, 500)) {
                query.setParameterList("taskIds", page);

                if (log.isTraceEnabled()) {
                    log.trace("About to run query to get details of the following tasks: " + page);
                }

                List<Object[]> pageRows = query.list();
                
                if (log.isTraceEnabled()) {
                    log.trace("Number of detail rows: " + pageRows.size());
                }

                queryResult.addAll(pageRows);

                if (log.isTraceEnabled()) {
                    log.trace("Number of rows in queryResult: " + queryResult.size());
                }
            }
            for (Object[] row : queryResult) {
                String id = row[0].toString();
                
                Long submittedDate = null;
                if (row[1] != null) {
                    // The column is declared as LONG, and parsing its string form gives a Long or
                    // keeps null when no calendar entry or request joined.
                    submittedDate = Long.parseLong(row[1].toString());
                }

                Long scheduledDate = null;
                if (row[2] != null) {
                    scheduledDate = Long.parseLong(row[2].toString());
                }

                String requesterEmail = null;
                if (row[3] != null) {
                    requesterEmail = row[3].toString();
                }

                String requesterName = null;
                if (row[4] != null) {
                    requesterName = row[4].toString();
                }

                String requesterActualName = null;
                if (row[5] != null) {
                    requesterActualName = row[5].toString();
                }
                
                String appName = null;
                if (row[6] != null) {
                    appName = row[6].toString();
                }

                String envName = null;
                if (row[7] != null) {
                    envName = row[7].toString();    
                }

                TaskDetail value = new TaskDetail(submittedDate, scheduledDate, requesterEmail, requesterName, requesterActualName, appName, envName);

                result.put(id, value);
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("About to inject process name for result: " + result);
        }
        
        // This runs even with no ids, because injectProcessName checks for an empty list itself.
        // It must come after the map is filled, since it only updates existing entries.
        injectProcessName(ids, result);

        if (log.isTraceEnabled()) {
            log.trace("About to return result: " + result);
        }

        return result;
    }

    private void injectProcessName(List<String> taskIds, Map<String, TaskDetail> taskMap) {
        if (taskIds.size() > 0) {
            List<Object[]> queryResult = new LinkedList<Object[]>();
            
            // The inner joins return rows only for tasks whose approval has an application process
            // request carrying an "applicationProcess.name" property value. Other tasks keep a
            // null process name.
            SQLQuery query = getSession().createSQLQuery("select tt.id as taskId, ppv.value as procName from {h-schema}tsk_task tt " +
                    "join {h-schema}tsk_approval_to_task tatt on tatt.task_id = tt.id " + 
                    "join {h-schema}rt_app_process_request rapr on tatt.approval_id = rapr.approval_id " + 
                    "join {h-schema}rt_property_context rpc on rpc.id = rapr.property_context_id " +
                    "join {h-schema}ps_prop_sheet pps on rpc.prop_sheet_id = pps.id " +
                    "join {h-schema}ps_prop_value ppv on ppv.prop_sheet_id = pps.id " +
                    "where tt.id in (:taskIds) AND ppv.name = 'applicationProcess.name'");
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("procName", StandardBasicTypes.STRING);

            for (List<String> page : Lists.partition(taskIds, 500)) {
                query.setParameterList("taskIds", page);
                queryResult.addAll(query.list());
            }

            for (Object[] row : queryResult) {
                // Rows with a null name are skipped, and only tasks already in the map are
                // updated. When several rows exist for one task, the last one read wins.
                if (row[1] == null) {
                    continue;
                }

                String taskId = row[0].toString();
                String appProcName = row[1].toString();
                if (taskMap.containsKey(taskId) && taskMap.get(taskId) != null) {
                    taskMap.get(taskId).setAppProcName(appProcName);
                }
            }
        }
    }

    private Map<String, List<TeamRoleObject>> getTaskTeams(List<ApprovalTask> tasks) {
        Map<String, List<TeamRoleObject>> result = new HashMap<String, List<TeamRoleObject>>();
        List<String> ids = new ArrayList<String>();

        for (Task task : tasks) {
            ids.add(task.getId().toString());
        }
        
        if (ids.size() > 0) {

            List<Object[]> queryResult = new LinkedList<Object[]>();

            // The inner joins mean that a task with no resource-role mapping, team or role
            // produces no rows and gets no key in the result map.
            SQLQuery query = getSession().createSQLQuery("select tt.id as taskId, sts.id as teamId, sts.name as teamName, sr.id as roleId, sr.name as roleName from {h-schema}tsk_task tt "
                    + "join {h-schema}tsk_task_resource_role_map ttrrm on tt.id = ttrrm.task_id "
                    + "join {h-schema}sec_resource_for_team srft on srft.sec_resource_id = ttrrm.sec_resource_id "
                    + "join {h-schema}sec_team_space sts on sts.id = srft.sec_team_space_id "
                    + "join {h-schema}sec_role sr on sr.id = ttrrm.sec_role_id "
                    + "where tt.id in (:taskIds)");
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("teamId", StandardBasicTypes.STRING);
            query.addScalar("teamName", StandardBasicTypes.STRING);
            query.addScalar("roleId", StandardBasicTypes.STRING);
            query.addScalar("roleName", StandardBasicTypes.STRING);

            for (List<String> page : Lists.partition(ids, 500)) {
                query.setParameterList("taskIds", page);
                queryResult.addAll(query.list());
            }

            for (Object[] row : queryResult) {
                String id = row[0].toString();
                String teamId = row[1].toString();
                String teamName = row[2].toString();
                String roleId = row[3].toString();
                String roleName = row[4].toString();

                TeamRoleObject value = new TeamRoleObject(teamId, teamName, roleId, roleName);
                // Rows are grouped per task in the order the queries return them. Each row is one
                // team and role pair, so one team can appear several times when it carries several
                // roles for the task.
                if (!result.containsKey(id)) {
                    result.put(id, new ArrayList<TeamRoleObject>());
                }
 
                result.get(id).add(value);
            }
        }
        
        return result;
    }

    /**
     * This holds one team and role pair from the team query, kept only for building the JSON
     * "role" and "teams" entries.
     */
    private class TeamRoleObject {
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

    private class TaskDetail {
        /**
         * Every field may be null when the matching left join found no row.
         */
        private final Long submittedDate;
        private final Long scheduledDate;
        private final String requesterEmail;
        private final String requesterName;
        private final String requesterActualName;
        private final String appName;
        private final String envName;

        /**
         * This is the only field that can change. It is filled in by injectProcessName after
         * construction and stays null when no process name was found.
         */
        private String appProcName;
        public TaskDetail(Long submittedDate, Long scheduledDate, String requesterEmail, String requesterName, String requesterActualName, String appName, String envName) {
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
