/*
 * An approval task entity that keeps its approval id, target type, target id, notification
 * template name and an optional excluded user id as string values on its own property sheet, and
 * rebuilds them through getters that parse UUIDs and enum names. The list of eligible users comes
 * from the parent with the excluded user removed. On close, property values whose names start with
 * "p:" are first copied, while acting as the system user, into the property context of the linked
 * application or component process request. Each value's new name is an "approval/..." path that
 * depends on the task type, and the parent close runs after the copy. Factories are looked up
 * through FactoryLookup on each use and are never held in fields.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction.RoleRestrictionContextType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;

import java.util.List;
import java.util.UUID;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@DiscriminatorValue(value="ApprovalTask")
public class ApprovalTask extends Task {

    /**
     * ApprovalTask properties
     */
    public static final long serialVersionUID = -532423L;
    public static final String APPROVAL_ID = "approvalId";
    public static final String TASK_TYPE = "taskType";
    public static final String TARGET_ID = "targetId";
    public static final String TEMPLATE_NAME = "templateName";
    public static final String NO_SELF_APPROVAL_USER_ID = "noSelfApprovalUserId";
    
    private ApprovalTask() {
       super();
    }
    
    /**
     * The approval's id is stored with toString, so the approval must already have an id. When
     * noSelfApproval is false, a null excluded user id is stored, which getEligibleUsers then
     * ignores.
     */
    public ApprovalTask(Approval approval, String name, RoleRestrictionContextType taskType, String targetId,
                        String templateName, boolean noSelfApproval) {
        super(name);
        
        getPropSheet().setPropValue(APPROVAL_ID, approval.getId().toString());
        getPropSheet().setPropValue(TASK_TYPE, taskType.toString());
        getPropSheet().setPropValue(TARGET_ID, targetId);
        getPropSheet().setPropValue(TEMPLATE_NAME, templateName);
        
        String noSelfApprovalUserId = null;
        if (noSelfApproval) {
            noSelfApprovalUserId = approval.getStartedByUserId();
        }
        getPropSheet().setPropValue(NO_SELF_APPROVAL_USER_ID, noSelfApprovalUserId);
    }

    @Override
    public List<SecurityUser> getEligibleUsers() {
        // The list from the parent is changed in place and returned. Only the first user whose id
        // matches is removed. For example, with users [a, b, c] and b excluded, the result is [a,
        // c]. A null or empty excluded id, or a null list, leaves the result untouched.
        List<SecurityUser> resultList = super.getEligibleUsers();
        String noSelfApprovalUserId = getNoSelfApprovalUserId();
        if ((noSelfApprovalUserId != null) && (noSelfApprovalUserId.length() > 0) && (resultList != null)) {
            int ct = resultList.size();
            for (int i = 0; i < ct; i++) {
                if (resultList.get(i).getId().equals(noSelfApprovalUserId)) {
                    // Returning right after the removal keeps the loop from reading indexes up to
                    // the old size ct, which the list no longer has.
                    resultList.remove(i); 
                    return resultList;
                }
            }
        }
        return resultList; 
    }

    @Override
    public void close(SecurityUser user, String comment)
    throws AuthorizationException {
        // The current user is swapped for the system user only while output properties are copied,
        // and the finally block restores it even if the copy throws. If the copy throws,
        // super.close is never reached, so the task stays open.
        SecurityUser storedUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            applyOutputPropsToRequest();
        }
        finally {
            UserLookup.setUser(storedUser);
        }

        super.close(user, comment);
    }

    private void applyOutputPropsToRequest() {
    	// The application request's context is tried first and the component request's context is
    	// used only when that is absent. If neither context exists, the exception stops the close.
    	PropertyContext context = getApplicationProcessRequestPropertyContext();
    	if 	(context == null)
    		context = getComponentProcessRequestPropertyContext();
    	
        if 	(context == null) {
        	throw new TranslatableException("Could not find associated process request for approval");
        }
        
        for (PropValue propValue : getPropSheet().getPropValueList()) {
            // Only names with the "p:" prefix are copied, and the prefix is dropped before the
            // definition lookup and renaming. For example, "p:ticket" on a COMPONENT task for
            // component "web" is written as "approval/component/web/ticket".
            if (propValue.getName().startsWith("p:")) {
            	String name = propValue.getName().substring(2);
                String resolvableName = getResolvablePropName(name);
            	String value = propValue.getValue();

            	PropDef def = getPropSheetDef().getPropDef(name);
            	if (def != null && def.isSecure()) {
            		// For a property defined as secure, a value of exactly "****" is replaced by
            		// the definition's default before it is stored with setSecurePropValue.
            		if ("****".equals(value)) {
            			value = def.getDefaultValue();
            		}
            		context.getPropSheet().setSecurePropValue(resolvableName, value);
            	}
            	else {
            		context.getPropSheet().setPropValue(resolvableName, value);
            	}
            }
        }
    }
    
    private String getResolvablePropName(String name) {
		// Any task type other than COMPONENT, ENVIRONMENT or APPLICATION gives an empty name. Only
		// the COMPONENT form includes the component's name.
		String resolvableName = "";
		if   	(RoleRestrictionContextType.COMPONENT.equals(getTaskType())) {
			resolvableName = "approval/component/" +  getComponent().getName() + "/" + name;
		}
		else if (RoleRestrictionContextType.ENVIRONMENT.equals(getTaskType())) {
			resolvableName = "approval/environment/" +  name;
		}
		else if (RoleRestrictionContextType.APPLICATION.equals(getTaskType())) {
			resolvableName = "approval/application/" +  name;
		}
		
		return resolvableName;
    }
    
    private PropertyContext getApplicationProcessRequestPropertyContext() {
        PropertyContext context = null;
        
        // This returns null when the "appRequestId" value is absent or no request has that id. A
        // value that is not a valid UUID makes UUID.fromString throw IllegalArgumentException. The
        // component variant below works the same way with "compRequestId".
        String appRequestId = getPropSheet().getPropValue("appRequestId");
        if (appRequestId != null) {
	        ApplicationProcessRequest request = FactoryLookup.getDeployRuntimeFactory().getApplicationProcessRequest(UUID.fromString(appRequestId));
	        if (request != null) {
	        	context = request.getContext();
	        }
        }
        
        return context;
    }
    
    private PropertyContext getComponentProcessRequestPropertyContext() {
        PropertyContext context = null;
        
        String compRequestId = getPropSheet().getPropValue("compRequestId");
        if (compRequestId != null) {
	        ComponentProcessRequest request = FactoryLookup.getDeployRuntimeFactory().getComponentProcessRequest(UUID.fromString(compRequestId));
	        if (request != null) {
	        	context = request.getContext();
	        }
        }
        
        return context;
    }

    @Override
    public boolean canUserModify(SecurityUser user) {
    	// Each target getter is called only so that it can fail. A SecurityException or
    	// IllegalArgumentException from any of them, such as a bad UUID or an unknown task type
    	// name, denies modification before the parent check runs.
    	try {
	        getComponent();
	        getEnvironment();
	        getApplication();
    	}
    	catch(SecurityException|IllegalArgumentException e) {
    		return false;
    	}
        return super.canUserModify(user);
    }

    /**
     * The getters
     */

    public Approval getApproval() {
        // UUID.fromString throws IllegalArgumentException on a malformed stored id.
        String approvalIdString = getPropSheet().getPropValue(APPROVAL_ID);
        UUID approvalId = UUID.fromString(approvalIdString);
        return getTaskFactory().getApprovalForId(approvalId);
    }

    public RoleRestrictionContextType getTaskType() {
        String taskTypeString = getPropSheet().getPropValue(TASK_TYPE);
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when no task type is stored.
        return RoleRestrictionContextType.valueOf(taskTypeString);
    }

    public Application getApplication() {
        // This returns null unless the task type is APPLICATION. getEnvironment and getComponent
        // follow the same pattern for their own types, and all three read the shared TARGET_ID
        // value.
        Application result = null;
        
        RoleRestrictionContextType taskType = getTaskType();
        if (RoleRestrictionContextType.APPLICATION.equals(taskType)) {
            String applicationIdString = getPropSheet().getPropValue(TARGET_ID);
            UUID applicationId = UUID.fromString(applicationIdString);
            result = getApplicationFactory().getApplicationForId(applicationId);
        }
        return result;
    }
    
    public Environment getEnvironment() {
        Environment result = null;
        
        RoleRestrictionContextType taskType = getTaskType();
        if (RoleRestrictionContextType.ENVIRONMENT.equals(taskType)) {
            String environmentIdString = getPropSheet().getPropValue(TARGET_ID);
            UUID environmentId = UUID.fromString(environmentIdString);
            result = getEnvironmentFactory().getEnvironmentForId(environmentId);
        }
        return result;
    }
    
    public Component getComponent() {
        Component result = null;
        
        RoleRestrictionContextType taskType = getTaskType();
        if (RoleRestrictionContextType.COMPONENT.equals(taskType)) {
            String componentIdString = getPropSheet().getPropValue(TARGET_ID);
            UUID componentId = UUID.fromString(componentIdString);
            result = getComponentFactory().getComponentForId(componentId);
        }
        return result;
    }
    
    public String getNoSelfApprovalUserId() {
        return getPropSheet().getPropValue(NO_SELF_APPROVAL_USER_ID);
    }
    
    /** 
     * Hash code and equals
     */

    @Override
    public boolean equals(Object obj) {
        // Two tasks are equal when the other object is an ApprovalTask with an equal id. Other
        // fields and the name are ignored.
        boolean result = false;
        if (obj instanceof ApprovalTask) {
            ApprovalTask other = (ApprovalTask)obj;
            result = other.getId().equals(getId());
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        // The class hash and the id hash are folded in with the usual multiply-by-31 step.
        hash = prime * hash + getClass().hashCode();
        hash = prime * hash + getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        // This produces text such as "ApprovalTask#<id> (<name>)".
        return this.getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
    
    public String getNotificationTemplateName() {
        return getPropSheet().getPropValue(TEMPLATE_NAME);
    }

    /**
     * Helper methods
     */
    
    private EnvironmentFactory getEnvironmentFactory() {
        // These helpers look up the factory again on every call, and nothing is cached on the
        // entity.
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
