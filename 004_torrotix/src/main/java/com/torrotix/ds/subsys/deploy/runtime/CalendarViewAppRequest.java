package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

/**
 * This class represents an Application Request and extends CalendarViewRequestBase.
 * 
 * Its getters return the additional data related to Application Requests.
 */
public class CalendarViewAppRequest extends CalendarViewRequestBase {

    // private members which represent additional data fields
    private UUID applicationProcessId;
    /**
     * Boxed, so the version stays null until set and getApplicationProcessVersion can return null.
     */
    private Integer applicationProcessVersion;
    /**
     * Set independently of snapshotName; nothing here keeps the two in step.
     */
    private UUID snapshotId;
    private String snapshotName;
    private Boolean onlyChanged;
    /**
     * Stored as given, and null until setDeploymentRequestId is called.
     */
    private UUID deploymentRequestId;
    
    /**
     * All fields here start null. The setters are protected, so values are filled in by this
     * package or subclasses, while the inherited submitted time already defaults to construction
     * time.
     */
    public CalendarViewAppRequest() {
        super();
    }

    /**
     * This method returns the application process id for the application process associated with the request.
     * @return applicationProcessId     id of application process for this request
     */
    public UUID getApplicationProcessId() {
        return applicationProcessId;
    }

    /**
     * This method sets the application process id for the application process associated with this request.
     * @param   applicationProcessId    id of application process for this request
     */
    protected void setApplicationProcessId(UUID applicationProcessId) {
        this.applicationProcessId = applicationProcessId;
    }
    
    /**
     * This method returns the application process version for the application process version associated with the request.
     * @return applicationProcessVersion     version of application process for this request
     */
    public Integer getApplicationProcessVersion() {
        return applicationProcessVersion;
    }

    /**
     * This method sets the application process version for the application process version associated with the request.
     * @param   applicationProcessVersion    version of application process for this request
     */
    protected void setApplicationProcessVersion(Integer applicationProcessVersion) {
        this.applicationProcessVersion = applicationProcessVersion;
    }


    /**
     * This method returns the id for the snapshot (if any) associated with this request, otherwise it returns null.
     * @return snapshotId   the id for the snapshot associated with this request, 
     *                      null if no snapshot associated
     */
    public UUID getSnapshotId() {
        return snapshotId;
    }
    
    /**
     * This method sets the id for the snapshot associated with this request.
     * @param   snapshotId  the id for the snapshot associated with this request
     */
    protected void setSnapshotId(UUID snapshotId) {
        this.snapshotId = snapshotId;
    }

    /**
     * This method returns the name for the snapshot associated with this request.
     * @return snapshotName   the name for the snapshot associated with this request, 
     *                      null if no snapshot associated
     */
    public String getSnapshotName() {
        return snapshotName;
    }
    
    /**
     * This method sets the name for the snapshot associated with this request.
     * @param   snapshotName  the name for the snapshot associated with this request
     */
    protected void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    /**
     * This method returns a boolean with the value of onlyChanged for the associated request.
     * @return onlyChanged     the value of onlyChanged for this request
     */
    public boolean isOnlyChanged() {
        return Boolean.TRUE.equals(onlyChanged);
    }

    /**
     * This method sets the onlyChanged value for the associated request.
     * @param   onlyChanged the value of onlyChanged for this request
     */
    protected void setOnlyChanged(boolean onlyChanged) {
        this.onlyChanged = onlyChanged;
    }
    
    public UUID getDeploymentRequestId() {
        return deploymentRequestId;
    }
    
    protected void setDeploymentRequestId(UUID id) {
        deploymentRequestId = id;
    }
}
