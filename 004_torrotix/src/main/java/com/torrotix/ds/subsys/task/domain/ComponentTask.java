/*
 * Links a task to either an application process request or a component process request. The
 * request id is stored as a string in the task's property sheet, and the loaded request is cached
 * in transient fields. Because those fields are not persisted, a reloaded task starts with them
 * null and the getters refill them on first use by parsing the stored id and asking the deploy
 * runtime factory. Application and component lookups go through the component process request.
 * When the task has no role or member mappings, eligible users are taken from read access on that
 * application. Equality and hashing use only the id.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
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

/**
 * This is a specialized form of Task that also includes a
 * reference to a component or application process request.
 */

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@DiscriminatorValue(value = "ComponentTask")
public class ComponentTask extends Task {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log = Logger.getLogger(ComponentTask.class);
    public static final long serialVersionUID = -532423L;

    /**
     * Property-sheet keys. The three-argument constructor sets exactly one of the two request-id
     * keys, and every constructor with a template name sets the template key.
     */
    public static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";
    public static final String COMPONENT_PROCESS_REQUEST_ID = "componentProcessRequestId";
    public static final String TEMPLATE_NAME = "templateName";

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    @Transient
    private transient ApplicationProcessRequest applicationProcessRequest;
    
    /**
     * Only the id string in the property sheet is persisted; this field is a per-instance cache.
     */
    @Transient
    private transient ComponentProcessRequest componentProcessRequest;

    //----------------------------------------------------------------------------------------------
    private ComponentTask() {
    }

    //----------------------------------------------------------------------------------------------
    public ComponentTask(String name, String templateName, ProcessRequestBase request) {
        super(name);
        PropSheet properties = getPropSheet();
        properties.setPropValue(TEMPLATE_NAME, templateName);
        // Every request that is not an ApplicationProcessRequest is treated as a
        // ComponentProcessRequest and cast to it.
        if (request instanceof ApplicationProcessRequest) {
            // The id is stored in string form and parsed back with UUID.fromString by the getters.
            properties.setPropValue(APPLICATION_PROCESS_REQUEST_ID, request.getId().toString());
            applicationProcessRequest = (ApplicationProcessRequest) request;
        }
        else {
            properties.setPropValue(COMPONENT_PROCESS_REQUEST_ID, request.getId().toString());
            componentProcessRequest = (ComponentProcessRequest) request;
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public ComponentTask(String name, String templateName) {
        // No request id is stored, so both request getters return null for a task built this way.
        super(name);
        PropSheet properties = getPropSheet();
        properties.setPropValue(TEMPLATE_NAME, templateName);
    }

    //----------------------------------------------------------------------------------------------
    // Overridden to deny modification when the user may not load the process requests
    @Override
    public boolean canUserModify(SecurityUser user) {
        // Both requests are loaded just to learn whether the user may see them. A
        // SecurityException from either makes the task unmodifiable, while other exceptions
        // propagate. Tasks without stored ids load nothing and fall through to the inherited
        // check.
        try {
            getComponentProcessRequest();
            getApplicationProcessRequest();
        }
        catch (SecurityException e) {
            return false;
        }
        return super.canUserModify(user);
    }

    //----------------------------------------------------------------------------------------------
    public String getNotificationTemplateName() {
        return getPropSheet().getPropValue(ComponentTask.TEMPLATE_NAME);
    }

    //----------------------------------------------------------------------------------------------
    public Component getComponent() {
        // The request is dereferenced directly, so this needs a task that holds a component
        // process request id.
        return getComponentProcessRequest().getComponent();
    }

    //----------------------------------------------------------------------------------------------
    public Application getApplication() {
        Application result = null;
        // Only the component request is consulted, so a task linked solely to an application
        // process request yields null here.
        ComponentProcessRequest componentProcessRequest = getComponentProcessRequest();
        if (componentProcessRequest == null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Cannot find component process request %s for component" +
                        " task %s.",
                        getPropSheet().getPropValue(COMPONENT_PROCESS_REQUEST_ID),
                        getId()));
            }
        }
        else {
            result = componentProcessRequest.getApplication();
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    public ApplicationProcessRequest getApplicationProcessRequest() {
        // The lookup runs whenever the cached field is null. If the factory returns null, the
        // field stays null and the next call queries again.
        if (applicationProcessRequest == null) {
            String processRequestIdString =
                    getPropSheet().getPropValue(APPLICATION_PROCESS_REQUEST_ID);
            if (processRequestIdString != null) {
                // A malformed stored value makes UUID.fromString throw IllegalArgumentException.
                UUID processRequestId = UUID.fromString(processRequestIdString);

                applicationProcessRequest = getDeployRuntimeFactory().
                   getApplicationProcessRequest(processRequestId);
            }
        }

        return applicationProcessRequest;
    }

    //----------------------------------------------------------------------------------------------
    public ComponentProcessRequest getComponentProcessRequest() {
        if (componentProcessRequest == null) {
            String processRequestIdString = getPropSheet().getPropValue(COMPONENT_PROCESS_REQUEST_ID);
            if (processRequestIdString != null) {
                UUID processRequestId = UUID.fromString(processRequestIdString);

                componentProcessRequest = getDeployRuntimeFactory().
                    getComponentProcessRequest(processRequestId);
            }
        }

        return componentProcessRequest;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public List<SecurityUser> getEligibleUsers() {
        List<SecurityUser> result;

        // Explicit resource-role or member mappings take precedence. The application fallback is
        // used only when both are null or empty.
        boolean hasResourceRoleMappings = super.getResourceRoleMappings() != null &&
                !super.getResourceRoleMappings().isEmpty();
        boolean hasMemberMappings = super.getMemberMappings() != null &&
                !super.getMemberMappings().isEmpty();
        if (hasResourceRoleMappings || hasMemberMappings) {
            result = super.getEligibleUsers();
        }
        else {
            Application application = getApplication();

            if (application == null) {
               if (log.isDebugEnabled()) {
                   log.debug(new StringBuilder()
                           .append("Cannot find component for component task ").append(getId())
                           .append(".\n")
                           .append("Unable to determine eligible users. Returning that no users are eligible.")
                           .toString());
               }

               // Collections.emptyList is immutable, so callers cannot add to this result.
               result = Collections.emptyList();
            }
            else {
                // Users count as eligible when they hold the read action defined for the
                // Application class on this application.
                SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
                Action viewAction = helper.getReadActionForSecuredClass(Application.class);
                result = helper.getUsersWithActionOnObject(application, viewAction);
            }
        }

        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Only ids are compared, so two separately loaded instances of the same row are equal; a
        // null id on the other task would throw NullPointerException.
        if (obj instanceof ComponentTask) {
            ComponentTask other = (ComponentTask) obj;

            result = other.getId().equals(getId());
        }

        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;

        // Mixes the class hash and then the id hash. For example, with class hash c and id hash i
        // this gives (31 + c) * 31 + i, with int overflow wrapping.
        hash = (hash * 31) + ComponentTask.class.hashCode();
        hash = (hash * 31) + getId().hashCode();

        return hash;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        // getClass is used, so a subclass prints its own simple name, e.g. "ComponentTask#<id>
        // (<name>)".
        result.append(getClass().getSimpleName())
            .append("#").append(getId())
            .append(" (").append(getName()).append(")");

        return result.toString();
    }

    //----------------------------------------------------------------------------------------------
    private DeployRuntimeFactory getDeployRuntimeFactory() {
       return FactoryLookup.getDeployRuntimeFactory();
    }
}
