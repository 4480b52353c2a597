/*
 * Serves REST endpoints under /approval/task that close a task and list the signed-in user's tasks
 * as JSON. Closing is handed straight to ApprovalTaskCLIResource. Listing asks the task factory
 * for the current user's tasks and passes each one through the inherited toJSON. getBasicJSON
 * first writes the fields every task shares, then branches on the task's runtime type (approval,
 * component or application task) to attach its process requests, application, component,
 * environment and approving role. Factories come from FactoryLookup on each call, so the methods
 * share no state.
 */
package com.torrotix.ds.web.rest.approval;

import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.task.domain.ApplicationTask;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.ComponentTask;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction;
import com.torrotix.ds.web.cli.rest.deploy.ApprovalTaskCLIResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/approval/task")
public class TaskResource extends AbstractResource<Task> {
    
    @Context
    UriInfo uriInfo;

    /**
     * Closes the task named in the path. The raw request body string and the id go unparsed to a
     * fresh ApprovalTaskCLIResource, and its JSON result is returned as is, so the body must match
     * what that class expects.
     */
    @PUT
    @Path("{taskId}/close")
    @Produces("application/json")
    public JSONObject closeTask(
            @PathParam("taskId") UUID taskId,
            String input) 
        throws Exception {

        return new ApprovalTaskCLIResource().closeTask(taskId, input);
    }

    /**
     * Returns a JSON array with one object per task that the task factory reports for the user of
     * this request. An empty task list yields an empty array rather than an error.
     */
    @GET
    @Path("tasksForUser")
    @Produces("application/json")
    public JSONArray getTasksForUser() throws Exception {
        SecurityUser user = UserLookup.getUser();
        List<Task> taskList = getTaskFactory().getTasksForUser(user);
        JSONArray result = new JSONArray();
        
        for (Task task : taskList) {
            result.put(toJSON(task));
        }
        
        return result;
    }

    /**
     * A task that is none of the three handled types gets only the common fields and no "type"
     * key, so clients must tolerate that key being absent.
     */
    @Override
    protected JSONObject getBasicJSON(Task task) throws Exception {
        JSONObject taskJsonObject = new JSONObject();
        
        taskJsonObject.put("id", task.getId());
        taskJsonObject.put("name", task.getName());
        taskJsonObject.put("commentRequired", task.isCommentRequired());
        taskJsonObject.put("commentPrompt", task.getCommentPrompt());
        taskJsonObject.put("status", task.getStatus());
        taskJsonObject.put("startDate", task.getDateStarted());
        // Property values and property definitions are rendered by the property sheet resources'
        // shared instances, not built here.
        taskJsonObject.put("properties", PropSheetResource.getInstance().getPropValues(task.getPropSheet()));
        taskJsonObject.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(task.getPropSheetDef()));
        
        if (task instanceof ApprovalTask) {
            ApprovalTask approvalTask = (ApprovalTask) task;
            Approval approval = approvalTask.getApproval();
            
            taskJsonObject.put("type", "approval");
            taskJsonObject.put("approvalType", approvalTask.getTaskType());
            taskJsonObject.put("approval", ApprovalResource.getInstance().toJSON(approval));
            
            // Only an approval linked to a process request gets one of the two request keys. A
            // null result, or a request of another subclass, adds neither key.
            ProcessRequestBase processRequest = getDeployRuntimeFactory().getProcessRequestForApproval(approval);
            
            if (processRequest != null) {
                if (processRequest instanceof ApplicationProcessRequest) {
                    ApplicationProcessRequest appRequest = (ApplicationProcessRequest) processRequest;
                    taskJsonObject.put("applicationProcessRequest", 
                            ApplicationProcessRequestResource.getInstance().toJSON(appRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
                } else if (processRequest instanceof ComponentProcessRequest) {
                    ComponentProcessRequest compRequest = (ComponentProcessRequest) processRequest;
                    taskJsonObject.put("componentProcessRequest", 
                            ComponentProcessRequestResource.getInstance().toJSON(compRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
                }
            }
            
            // Stays null unless the task type matches one of the three role restriction context
            // types tested further down.
            List<String> roles = null;
            Application application = approvalTask.getApplication();
            
            if (application != null) {
                JSONObject appJson = new JSONObject()
                        .put("id", application.getId())
                        .put("name", application.getName());
                
                taskJsonObject.put("application", appJson);
            }
    
            Component component = approvalTask.getComponent();
            
            if (component != null) {
                JSONObject compJson = new JSONObject()
                        .put("id", component.getId())
                        .put("name", component.getName());
                
                taskJsonObject.put("component", compJson);
            }
    
            Environment environment = approvalTask.getEnvironment();
            
            if (environment != null) {
                JSONObject envJson = new JSONObject()
                        .put("id", environment.getId())
                        .put("name", environment.getName());
                
                taskJsonObject.put("environment", envJson);
            }
            
            // The task type decides whose security resource the role ids are looked up for. The
            // object matching that type (application, component or environment) is read here
            // without the null checks used above, so it is expected to be set for that type.
            if (ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION == approvalTask.getTaskType()) {
                roles = approvalTask.getRoleIdsForResource(application.getSecurityResourceId());
            } else if (ActivityRoleRestriction.RoleRestrictionContextType.COMPONENT == approvalTask.getTaskType()) {
                roles = approvalTask.getRoleIdsForResource(component.getSecurityResourceId());
            } else if (ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT == approvalTask.getTaskType()) {
                roles = approvalTask.getRoleIdsForResource(environment.getSecurityResourceId());
            }
            
            // Only the first role id is used. For example, roles ["r1", "r2"] yields roleId and
            // roleName for r1 alone, and an id the role factory cannot resolve leaves both keys
            // out.
            if (roles != null && roles.size() > 0) {
                Role role = SecurityConfiguration.getRoleFactory().getRoleById(roles.get(0));
                
                if (role != null) {
                    taskJsonObject.put("roleId", role.getId());
                    taskJsonObject.put("roleName", role.getName());
                }
            }
    
        } else if (task instanceof ComponentTask) {
            ComponentTask componentTask = (ComponentTask) task;
            
            taskJsonObject.put("type", "componentTask");
    
            ApplicationProcessRequest request = componentTask.getApplicationProcessRequest();
            taskJsonObject.put("applicationProcessRequest", 
                    ApplicationProcessRequestResource.getInstance().toJSON(request, JSONOutputType.BASIC, JSONOutputType.LINKED));
            
            ComponentProcessRequest compRequest = componentTask.getComponentProcessRequest();
            taskJsonObject.put("componentProcessRequest", 
                    ComponentProcessRequestResource.getInstance().toJSON(compRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
    
            Component component = componentTask.getComponent();
            
            if (component != null) {
                JSONObject compJson = new JSONObject()
                        .put("id", component.getId())
                        .put("name", component.getName());
                
                taskJsonObject.put("component", compJson);
            }
    
        } else if (task instanceof ApplicationTask) {
            ApplicationTask applicationTask = (ApplicationTask) task;
            
            taskJsonObject.put("type", "applicationTask");
            
            ApplicationProcessRequest request = applicationTask.getApplicationProcessRequest();
            taskJsonObject.put("applicationProcessRequest", 
                    ApplicationProcessRequestResource.getInstance().toJSON(request, JSONOutputType.BASIC, JSONOutputType.LINKED));
    
            Application application = applicationTask.getApplication();
            
            if (application != null) {
                JSONObject appJson = new JSONObject()
                        .put("id", application.getId())
                        .put("name", application.getName());
                
                taskJsonObject.put("application", appJson);
            }
        }
        
        // userCanModify is written only when true, so clients must treat a missing key as false.
        if (task.canUserModify(UserLookup.getUser())) {
            taskJsonObject.put("userCanModify", true);
        }
        
        // A non-null user on the task is taken as the one who completed it. Only then are
        // completedBy, completedOn and comment added, so open tasks carry none of the three.
        SecurityUser completedBy = task.getUser();
        
        if (completedBy != null) {
            taskJsonObject.put("completedBy", completedBy.getDisplayName());
            taskJsonObject.put("completedOn", task.getDateEnded());
            taskJsonObject.put("comment", task.getComment());
        }
        
        return taskJsonObject;
    }
    
    /**
     * Each helper fetches its factory from FactoryLookup on every call instead of caching it in a
     * field.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
