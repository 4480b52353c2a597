package com.torrotix.ds.subsys.task.domain;

import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.UUID;

/**
 * Factory for creating and looking up tasks.
 */
public interface TaskFactory {

    // Simple Task Operations ///////////////////////////////////////////////////
    /**
     * Creates a new Task.
     * 
     * @param name the name of the task
     * @return the new task
     */
    public Task createTask(String name, String templateName, String commentPrompt, boolean commentRequired);

    /**
     * Get a Task object by id
     */
    public Task getTaskForId(UUID id);

    /**
     * Add Mapping for the new user
     * 
     * @param task Task that was created
     * @param user User to add as a mapping
     */
    public void addTaskMemberMapping(Task task, SecurityUser user);

    /**
     * Add Mapping for the new group
     * 
     * @param task Task that was created
     * @param group Group to add as a mapping
     */
    public void addTaskMemberMapping(Task task, Group group);

    /**
     * Gets the tasks that the user can be on.
     */
    public List<Task> getTasksForUser(SecurityUser user);

    /**
     * Gets the all open tasks
     */
    public List<Task> getOpenTasks();

    // Approvals ////////////////////////////////////////////////////////////////
    /**
     * Create an approval for a deploy action.
     */
    public Approval createApproval(SecurityUser user, String name);

    /**
     * Prepare and initialize an approval for the given environment and user
     */
    public Approval prepareApproval(Environment environment, SecurityUser user) throws Exception;
    
    /**
     * Creates an application task tied to the given application process request.
     */
    public ApplicationTask createApplicationTask(String name, String templateName, ApplicationProcessRequest request);
    
    /**
     * Creates a component task that is not tied to any process request.
     */
    public ComponentTask createComponentTask(String name, String templateName);
    
    /**
     * Same as the two-argument form, but tied to the given process request.
     */
    public ComponentTask createComponentTask(String name, String templateName, ProcessRequestBase request);
    
    /**
     * Creates an approval task under the given approval. contextType and contextId are passed with
     * templateName, and noSelfApproval keeps the user who started the approval from approving.
     */
    public ApprovalTask createApprovalTask(Approval approval, String name, ActivityRoleRestriction.RoleRestrictionContextType contextType, String contextId, String templateName, boolean noSelfApproval);
    
    /**
     * Returns the approval that owns the given task.
     */
    public Approval getApprovalForTask(Task task);
    
    /**
     * Plain lookup without a lock. Use getApprovalForIdWithLock() when exclusive access is needed.
     */
    public Approval getApprovalForId(UUID id);

    /**
     * Acquires an exclusive lock on the approval.
     * @param id  the approval id
     * @return a locked approval
     */
    public Approval getApprovalForIdWithLock(UUID id);

}
