/*
 * Models a task that is raised by an application process request. The constructor records the
 * request id and the notification template name in the task's property sheet. Later calls turn
 * that stored id back into the request on demand and keep it in a transient field. That request,
 * and the application behind it, decide who may modify the task and who is eligible for it when no
 * explicit role or member mappings exist.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@DiscriminatorValue("ApplicationTask")
public class ApplicationTask
    extends Task {
    /**
     * Property-sheet keys under which the constructor stores the template name and the request id
     * as strings.
     */
    private static final Logger log = Logger.getLogger(ApplicationTask.class);
    public static final long serialVersionUID = -532423L;
    public static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";
    public static final String TEMPLATE_NAME = "templateName";

    /**
     * Cache of the looked-up request; it is not persisted, so after loading from the database it
     * is rebuilt from the stored id on first use.
     */
    @Transient
    private transient ApplicationProcessRequest applicationProcessRequest;


    //============================================================================================
    // Methods
    //============================================================================================
    // Construction
    //----------------------------------------

    /**
     * Constructor for Hibernate
     */
    private ApplicationTask() {
        // Used by Hibernate only; the request is then loaded lazily from the property sheet.
        super();
    }
    
    public ApplicationTask(String name, String templateName, ApplicationProcessRequest request) {
        super(name);
        
        // The request must be non-null with an id, because its id is read here to be stored as a
        // string.
        PropSheet properties = getPropSheet();
        properties.setPropValue(TEMPLATE_NAME, templateName);
        properties.setPropValue(APPLICATION_PROCESS_REQUEST_ID, request.getId().toString());
        
        // Pre-fills the cache so the creating code needs no lookup through the deploy runtime
        // factory.
        this.applicationProcessRequest = request;
    }

    //----------------------------------------
    // Accessors
    //----------------------------------------

    /*
     * If looking up the associated request throws a SecurityException, the user
     * cannot modify this task.
     */
    @Override
    public boolean canUserModify(SecurityUser user) {
        // The lookup serves as a permission check: a SecurityException from loading the request
        // denies modification before the inherited checks run. The factory is only called while
        // nothing is cached yet.
        try {
            getApplicationProcessRequest();
        }
        catch (SecurityException e) {
            return false;
        }
        return super.canUserModify(user);
    }

    public String getNotificationTemplateName() {
        PropSheet properties = getPropSheet();
        return properties.getPropValue(TEMPLATE_NAME);
    }

    /**
     * @return the Application associated with the application process request that triggered this task
     */
    public Application getApplication() {
        // Null when no request id was stored or the factory found no request for it; callers such
        // as getEligibleUsers must handle a null result.
        ApplicationProcessRequest applicationProcessRequest = getApplicationProcessRequest();
        if (applicationProcessRequest == null) {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format("Cannot find application process request %s for application task %s.",
                    getPropSheet().getPropValue(APPLICATION_PROCESS_REQUEST_ID),
                    getId()));
            }
            return null;
        }

        return applicationProcessRequest.getApplication();
    }

    /**
     * @return The request that created this task
     *
     * @throws SecurityException if the user doesnt have permission to
     * view the requesting application.
     */
    public ApplicationProcessRequest getApplicationProcessRequest() {
        // Lazy load: runs only while the cache is empty, so a null result from the factory is
        // looked up again on the next call.
        if (applicationProcessRequest == null) {
            String processRequestIdString = getPropSheet().getPropValue(APPLICATION_PROCESS_REQUEST_ID);
            if (processRequestIdString != null) {
                // Throws IllegalArgumentException if the stored string is not a valid UUID.
                UUID processRequestId = UUID.fromString(processRequestIdString);
                applicationProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(processRequestId);
            }
        }
        return applicationProcessRequest;
    }


    @Override
    public List<SecurityUser> getEligibleUsers() {
        // if there is a mapping, use it.  Otherwise, get users who can read the app
        boolean hasResourceRoleMappings = ((getResourceRoleMappings() != null) && !getResourceRoleMappings().isEmpty());
        boolean hasMemberMappings = ((getMemberMappings() != null) && !getMemberMappings().isEmpty());
        
        // An explicit mapping of either kind wins, and the inherited rules decide eligibility.
        if (hasResourceRoleMappings || hasMemberMappings) {
            return super.getEligibleUsers();
        }
        else {
            List<SecurityUser> result;
            Application application = getApplication();
            if (application == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot find application for application task "
                        + getId() + ".\n"
                        + "Unable to determine eligible users. Returning that no users are eligible.");
                }
                // With no application to check read rights against, no user is eligible.
                result = Collections.emptyList();
            }
            else {
                SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
                // Falls back to every user who holds the read action on the application.
                Action viewAction = helper
                    .getReadActionForSecuredClass(Application.class);
                result = helper.getUsersWithActionOnObject(application, viewAction);
            }
            return result;
        }
    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ApplicationTask) {
            ApplicationTask other = (ApplicationTask) obj;
            // Identity rests on the task id alone, so two instances loaded for the same row
            // compare equal.
            result = other.getId().equals(this.getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Combines the runtime class and the id hash: hash = 31 * (31 + classHash) + idHash.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
            + "#" + getId()
            + " (" + getName() + ")";
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
 }
