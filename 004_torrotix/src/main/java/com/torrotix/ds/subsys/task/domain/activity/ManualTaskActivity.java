/*
 * Holds the workflow at a manual step until a person finishes a task, or skips the step when no
 * one is set to receive it. Assigned users and groups are kept as comma-joined id strings in
 * activity properties and turned back into objects each time they are read. execute builds the
 * task in a system-user transaction. It maps the task either to the process request's user or to
 * each configured user and group, then stores property definitions and the continuation to
 * taskFinished. It returns EXECUTING, or CLOSED with activity.not.needed set when no one applies.
 * The caller's previous user is restored afterwards rather than cleared.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Blocks workflow until a human explicitly says to continue along the workflow.
 */
public class ManualTaskActivity extends AbstractTaskActivity {
	private static final long serialVersionUID = 0;

	public ManualTaskActivity(UUID id) {
		super(id);
	}

	public ManualTaskActivity(String name, String templateName, Set<SecurityUser> users, Set<Group> groups) {
		super(name);

		setProperty("templateName", templateName);

		// Ids are joined by commas with a separator only before the second and later ids. For
		// example, users with ids u1 and u2 give "u1,u2".
		String userIds = "";
		for (SecurityUser user : users) {
			if (userIds.length() > 0) {
				userIds += ",";
			}
			userIds += user.getId();
		}
		setProperty("userIds", userIds);

		String groupIds = "";
		for (Group group : groups) {
			if (groupIds.length() > 0) {
				groupIds += ",";
			}
			groupIds += group.getId();
		}
		setProperty("groupIds", groupIds);
	}

	public Set<SecurityUser> getUsers() {
		Set<SecurityUser> result = new HashSet<SecurityUser>();

		// Each comma-separated id is looked up again. Ids the user factory returns null for are
		// dropped, so the result can be smaller than the stored list.
		String userIds = getProperty("userIds");
		for (String userId : userIds.split(",")) {
			SecurityUser user = SecurityConfiguration.getUserFactory().getUserById(userId);
			if (user != null) {
				result.add(user);
			}
		}

		return result;
	}

	public Set<Group> getGroups() {
		Set<Group> result = new HashSet<Group>();

		String groupIds = getProperty("groupIds");
		for (String groupId : groupIds.split(",")) {
			Group group = SecurityConfiguration.getGroupFactory().getGroupById(groupId);
			if (group != null) {
				result.add(group);
			}
		}

		return result;
	}

	public String getTemplateName() {
		return getProperty("templateName");
	}

	@Override
	public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
		ExecutionStatus result = ExecutionStatus.CLOSED;
		Task task = null;
		TxManager txman = UDTxManagerLookup.get();

		txman.forceBegin();
		// The current user is captured before switching to the system user, so the finally block
		// below can restore it rather than set it to null.
		SecurityUser curUser = UserLookup.getUser();
		try {
			UserLookup.setUser(UserLookup.getSystemUser());
			try {
				String name = getName();
				String templateName = getTemplateName();
				String commentPrompt = getCommentPrompt();
				boolean commentRequired = isCommentRequired();
				Set<SecurityUser> users = getUsers();
				Set<Group> groups = getGroups();

				// The step is skipped only when deploying-user approval is off and both sets are
				// empty. result then stays CLOSED and no task is made, but the transaction still
				// commits.
				if (!isOnlyDeployingUserApproval() && users.isEmpty() && groups.isEmpty()) {
					executionContext.setRuntimeProperty("activity.not.needed", "noUsers");
				}
				else {
					task = getTaskFactory().createTask(name, templateName, commentPrompt, commentRequired);

					// process.request.id may be absent. The null value is still stored on the
					// task, and request stays null.
					String processRequestId = executionContext.getRuntimeProperty("process.request.id");
					task.getPropSheet().setPropValue("processRequestId", processRequestId);
					ProcessRequest request = null;
					if (processRequestId != null) {
					    request = ProcessRequestFactory.getInstance().getProcessRequest(UUID.fromString(processRequestId));
					}
					// With deploying-user approval and no process request, this branch maps no
					// member to the task.
					if (isOnlyDeployingUserApproval()) {
					    if (request != null) {
					        getTaskFactory().addTaskMemberMapping(task, request.getUser());
					    }
					}
					else {
					    for (SecurityUser user : users) {
					        getTaskFactory().addTaskMemberMapping(task, user);
					    }
		
					    for (Group group : groups) {
					        getTaskFactory().addTaskMemberMapping(task, group);
					    }
					}
					
					addPropDefsToTask(task, request);

					Continuation continuation = executionContext.continueAt("taskFinished");
					task.getPropSheet().setPropValue("continuation", continuation.toString());

					// taskId is written inside the transaction here, before the task is opened.
					executionContext.setRuntimeProperty("taskId", task.getId().toString());
					result = ExecutionStatus.EXECUTING;
				}
				txman.commit();
			}
			finally {
				UserLookup.setUser(curUser);
			}
		}
		finally {
			txman.forceEnd();
		}
		
		// The task is opened after the transaction ends, and only if one was created; the skip
		// path opens nothing.
		if (task != null) {
			openTask(task);
		}
		return result;
	}

	private TaskFactory getTaskFactory() {
		return FactoryLookup.getTaskFactory();
	}

}
