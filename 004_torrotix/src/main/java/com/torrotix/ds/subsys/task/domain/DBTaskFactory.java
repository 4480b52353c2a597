/*
 * Creates, saves and queries tasks and approvals through the Hibernate session inherited from
 * DatabaseFactory. Each create method builds the entity, saves it in the current session and
 * returns it, with no flush or commit here. Approval tasks are added to their approval before
 * saving, and member mappings are saved and then added to their task. To find a user's tasks,
 * every open task is loaded and filtered in memory by its own canUserModify check.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

public class DBTaskFactory extends DatabaseFactory implements TaskFactory {

    /**
     * @deprecated Use FactoryLookup
     */
    @Deprecated
    public static TaskFactory getInstance() {
        // Delegates to FactoryLookup, which is where callers should obtain the factory.
        return FactoryLookup.getTaskFactory();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Approval createApproval(SecurityUser user, String name) {
        Approval approval = new Approval(user, name);
        getSession().save(approval);

        return approval;
    }

    //----------------------------------------------------------------------------------------------
    @Override
   public Approval getApprovalForId(UUID approvalId) {
        return (Approval) getEntityForId(Approval.class, approvalId, "Approval");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Approval getApprovalForIdWithLock(UUID approvalId) {
        return (Approval)
                getEntityForIdWithLock(Approval.class, approvalId, "Approval");
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Return an approval if any of its tasks are task.
     * @param task will not be null.
     * @return Null if none found; otherwise an existing approval for this task
     */
    @Override
    public Approval getApprovalForTask(Task task) {
        // The WHERE on t turns the outer join into an effective inner join, so only approvals that
        // contain the task match. Distinct collapses the repeated rows. uniqueResult throws if the
        // task belongs to more than one approval.
        Query query = getSession().createQuery(
                "select distinct a "
                + "from Approval a "
                + "left outer join a.tasks t where t = :task");
        query.setParameter("task", task);
        return (Approval)query.uniqueResult();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public ApprovalTask createApprovalTask(Approval approval, String name,
            ActivityRoleRestriction.RoleRestrictionContextType taskType, String targetId, String templateName,
            boolean noSelfApproval) {

        ApprovalTask result = new ApprovalTask(approval, name, taskType, targetId, templateName,
                                               noSelfApproval);
        // The task is added to the approval's collection before saving, so the in-session approval
        // already lists it.
        approval.addTask(result);
        getSession().save(result);
        
        return result;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Task getTaskForId(UUID taskId) {
        return (Task) getEntityForId(Task.class, taskId, "Task");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public List<Task> getOpenTasks() {
        Criteria criteria = getSession().createCriteria(Task.class);
        // Only tasks whose status is OPEN are returned; closed tasks are never seen by
        // getTasksForUser.
        criteria.add(Restrictions.eq("status", Task.TaskStatus.OPEN));
        return criteria.list();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public List<Task> getTasksForUser(SecurityUser user) {
        List<Task> result = new ArrayList<Task>();
        // Each open task is checked one by one, so cost grows with the number of open tasks. For a
        // ComponentTask the check loads its process requests and returns false when the user may
        // not see them.
        List<Task> taskList = getOpenTasks();
        for(Task task : taskList) {
            if(task.canUserModify(user)) {
                result.add(task);
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public ComponentTask createComponentTask(String name, String templateName, ProcessRequestBase request) {
        ComponentTask result = new ComponentTask(name, templateName, request);
        getSession().save(result);

        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public ComponentTask createComponentTask(String name, String templateName) {
        ComponentTask result = new ComponentTask(name, templateName);
        getSession().save(result);

        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public ApplicationTask createApplicationTask(String name, String templateName, ApplicationProcessRequest request) {
        ApplicationTask result = new ApplicationTask(name, templateName, request);
        getSession().save(result);

        return result;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Task createTask(String name, String templateName,
            String commentPrompt, boolean commentRequired) {

        Task result = new Task(name);
        result.setCommentPrompt(commentPrompt);
        result.setCommentRequired(commentRequired);

        // Plain tasks reuse the ComponentTask template key, so the notification template is read
        // from the same property for both kinds.
        result.getPropSheet().setPropValue(ComponentTask.TEMPLATE_NAME, templateName);

        getSession().save(result);

        return result;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void addTaskMemberMapping(Task task, SecurityUser user) {
        TaskMemberMapping mapping = new TaskMemberMapping(task, user);
        // The mapping is saved before being added to the task, so the task's collection refers to
        // an entity already in the session.
        getSession().save(mapping);
        task.addMemberMapping(mapping);
    }

    @Override
    public void addTaskMemberMapping(Task task, Group group) {
        TaskMemberMapping mapping = new TaskMemberMapping(task, group);
        getSession().save(mapping);
        task.addMemberMapping(mapping);
    }
    
    @Override
    public Approval prepareApproval(Environment environment, SecurityUser user)
                                                                    throws Exception {
        // The environment must have an application, or this throws NullPointerException. For
        // example, application "Shop" and environment "Prod" give the name "Approval of Shop for
        // Prod".
        Application application = environment.getApplication();
        Approval approval = createApproval(user,
                                           "Approval of " + application.getName()
                                               + " for " + environment.getName());

        // createApproval has already saved this approval; the environment id is set as a string
        // property on that same object afterwards.
        approval.getPropSheet().setPropValue("environmentId", environment.getId().toString());
        getSession().save(approval);
        
        return approval;
    }

}
