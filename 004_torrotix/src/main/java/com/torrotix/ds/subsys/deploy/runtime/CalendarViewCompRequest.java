package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

/**
 * This class represents a Component Request and extends CalendarViewRequestBase.
 * 
 * Its getters return the additional data related to Component Requests.
 */
public class CalendarViewCompRequest extends CalendarViewRequestBase {


    // private members which represent additional data fields
    
    private UUID componentId;
    /**
     * Names and security resource ids are plain values set independently of the matching ids.
     * Nothing here checks that they describe the same component, version or resource.
     */
    private String componentName;
    /**
     * Security resource ids are strings, unlike the UUID ids beside them.
     */
    private String componentSecResourceId;
    
    private UUID versionId;
    private String versionName;
    
    private UUID componentProcessId;
    /**
     * Boxed, so this is null until set and is returned to callers as null.
     */
    private Integer componentProcessVersion;

    private UUID resourceId;
    private String resourceName;
    private String resourceSecResourceId;
    
    private UUID parentRequestId;
    
    /**
     * Every field declared here starts null. The setters are protected, so only this package or
     * subclasses fill in an entry, and other callers can only read it. The common calendar,
     * request, application and environment fields come from CalendarViewRequestBase.
     */
    public CalendarViewCompRequest() {
        super();
    }

    /**
     * This method returns the component id for the component associated with this request.
     * @return componentId  the component id for the component associated with this request
     */
    public UUID getComponentId() {
        return componentId;
    }

    /**
     * This method sets the component id for the component associated with this request.
     * @param   componentId the id for the component associated with this request
     */
    protected void setComponentId(UUID componentId) {
        this.componentId = componentId;
    }
    
    /**
     * This method returns the component name for the component associated with this request.
     * @return componentName  the component name for the component associated with this request
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * This method sets the component name for the component associated with this request.
     * @param   componentName  the name for the component associated with this request
     */
    protected void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * This method returns the security resource id for the component associated with this request.
     * @return componentSecResourceId  the security resource id for the component associated with this request
     */
    public String getComponentSecResourceId() {
        return componentSecResourceId;
    }

    /**
     * This method sets the security resource id for the component associated with this request.
     * @param   componentSecResourceId  the security resource id for the component associated with this request
     */
    protected void setComponentSecResourceId(String componentSecResourceId) {
        this.componentSecResourceId = componentSecResourceId;
    }

    /**
     * This method returns the version id for the version associated with this request.
     * @return versionId  the version id for the version associated with this request
     */
    public UUID getVersionId() {
        return versionId;
    }
    
    /**
     * This method sets the version id for the version associated with this request.
     * @param   versionId  the version id for the version associated with this request
     */
    protected void setVersionId(UUID versionId) {
        this.versionId = versionId;
    }

    /**
     * This method returns the name for the version associated with this request.
     * @return versionName  the name for the version associated with this request
     */
    public String getVersionName() {
        return versionName;
    }
    
    /**
     * This method sets the name for the version associated with this request.
     * @param   versionName  the name for the version associated with this request
     */
    protected void setVersionName(String versionName) {
        this.versionName = versionName;
    }


    /**
     * This method returns the component process id for the component process associated with this request.
     * @return componentProcessId  the component process id for the component process associated with this request 
     */
    public UUID getComponentProcessId() {
        return componentProcessId;
    }
    
    /**
     * This method sets the component process id for the component process associated with this request.
     * @param   componentProcessId  the component process id for the component process associated with this request 
     */
    protected void setComponentProcessId(UUID componentProcessId) {
        this.componentProcessId = componentProcessId;
    }

    /**
     * This method returns the component process version for the component process associated with this request.
     * @return componentProcessVersion  the component process version for the component process associated with this request
     */
    public Integer getComponentProcessVersion() {
        return componentProcessVersion;
    }
    
    /**
     * This method sets the component process version for the component process associated with this request.
     * @param componentProcessVersion  the component process version for the component process associated with this request
     */
    protected void setComponentProcessVersion(Integer componentProcessVersion) {
        this.componentProcessVersion = componentProcessVersion;
    }

    /**
     * This method returns the resource id for the resource associated with this request.
     * @return resourceId  the resource id for the resource associated with this request
     */
    public UUID getResourceId() {
        return resourceId;
    }
    
    /**
     * This method sets the resource id for the resource associated with this request.
     * @param   resourceId  the resource id for the resource associated with this request
     */
    protected void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * This method returns the name of the resource associated with this request.
     * @return resourceName  the name of the resource associated with this request
     */
    public String getResourceName() {
        return resourceName;
    }
    
    /**
     * This method sets the name of the resource associated with this request.
     * @param resourceName  the name of the resource associated with this request
     */
    protected void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
    
    /**
     * This method returns the security resource id of the resource associated with this request.
     * @return resourceSecResourceId  the security resource id of the resource associated with this request
     */
    public String getResourceSecResourceId() {
        return resourceSecResourceId;
    }
    
    /**
     * This method sets the security resource id of the resource associated with this request.
     * @param resourceSecResourceId  the security resource id of the resource associated with this request
     */
    protected void setResourceSecResourceId(String resourceSecResourceId) {
        this.resourceSecResourceId = resourceSecResourceId;
    }


    /**
     * This method returns the id of the parent request for the associated request, otherwise it returns null.
     * @return parentRequestId   the id of the parent request for the associated request, or null
     */
    public UUID getParentRequestId() {
        return parentRequestId;
    }
    
    /**
     * This method sets the id of a parent request or null.
     * @param   parentRequestId  the id of the parent request for the associated request, or null
     */
    protected void setParentRequestId(UUID parentRequestId) {
        this.parentRequestId = parentRequestId;
    }

}
