/*
 * Holds the shared string keys for approval work: ids, activity trace metadata entries, task and
 * template properties, role and user lists, approval task kinds and flags. Code that stores and
 * reads these values uses the same keys from here.
 */
package com.torrotix.ds.subsys.task.domain;

public class ApprovalConstants {

    /**
     * Each constant is only the key string; the values stored under it are defined by the code
     * that uses it.
     */
    public static final String
        RESOURCE_ID = "resourceId",
        ROLE_ID = "roleId",
        USER_ID = "userId",
        CONTINUATION = "continuation",
        WORKFLOW_ID = "workflowId",
        
        ACTIVITY_TRACE_METADATA_TASK = "task",
        ACTIVITY_TRACE_METADATA_TASK_CONTAINER = "taskContainer",
        ACTIVITY_TRACE_METADATA_APPROVAL = "approval",
        
        APPROVAL_ID = "approvalId",
        TASK_DEFINITION_ID = "taskDefinitionId",
        TASK_ID = "taskId",
        TASK_TYPE = "taskType",
        
        TEMPLATE_NAME = "templateName",
        PROCESS_REQUEST_ID = "processRequestId",
        
        USER_IDS = "userIds",
        GROUP_IDS = "groupIds",
        APPLICATION_ROLE_ID = "applicationRoleId",
        COMPONENT_ROLE_ID = "componentRoleId",
        ENVIRONMENT_ROLE_ID = "environmentRoleId",
        RESOURCE_ROLE_ID = "resourceRoleId",
        
        APPLICATION_APPROVAL_TASK = "applicationApprovalTask",
        COMPONENT_APPROVAL_TASK = "componentApprovalTask",
        ENVIRONMENT_APPROVAL_TASK = "environmentApprovalTask",
        
        COMPONENT_APPROVAL_ITERATOR = "componentApprovalIterator",
        RUN_DEPLOYMENT_AFTER_APPROVAL = "approvalScheduledFlag";
}
