package com.torrotix.ds.security;

import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.Check;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Can be used as the base for persisted objects that require security.
 */
public abstract class SecuredAbstractPersistent implements UDSecured, Persistent {
    private static final long serialVersionUID = -5519931006036147830L;
    
    /** The resource id */
    private String resourceId;
    
    /**
     * Never serialized. It holds only a back reference and reads resourceId on each call, so
     * building it before resourceId is set is fine.
     */
    private transient SecuredHelper helper;
    
    /**
     * For Serialization Only
     */
    protected SecuredAbstractPersistent() {
        // Leaves resourceId null; because the helper reads it on each call, any value set
        // afterwards is seen.
        helper = new SecuredHelper(this);
    }
    
    /**
     * Constructor that takes a SecurityResource
     * @param resource the security resource for this object
     */
    protected SecuredAbstractPersistent(SecurityResource resource) {
        // A null resource is rejected here, before any field is set.
        Check.nonNull(resource, "security resource");
        helper = new SecuredHelper(this);
        this.resourceId = resource.getId();
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        helper = new SecuredHelper(this);
    }
    
    @Override
    public String getSecurityResourceId() {
        return resourceId;
    }
    
    /**
     * The resource can only be given in the constructor.
     * @param resourceId the security resource id
     * @throws UnsupportedOperationException always
     */
    public void setSecurityResourceId(String resourceId) {
        // There is no setter path for the resource id; it can only come from the constructor.
        throw new UnsupportedOperationException("Unsupported method.");
    }
    
    
    /**
     * @return the security resource
     */
    public SecurityResource getSecurityResource() {
        return helper.getResource();
    }
    
    /**
     * @return the id of the {@link SecurityResourceType} for this class
     */
    public String getResourceTypeId() {
        return helper.getResourceTypeId();
    }
    
    /**
     * @return the {@link SecurityResourceType} for this object
     */
    public SecurityResourceType getResourceType() {
        return helper.getResourceType();
    }
    
    /**
     * @return all of the actions the current user has to this object
     */
    public List<Action> getUserActions() {
        return helper.getUserActions();
    }
    
    /**
     * @return whether or not the current user hasRead to this object
     */
    public boolean hasRead() {
        return helper.hasRead();
    }
    
    /**
     * @return whether or not the current user has EXECUTE permissions to this object.
     */
    public boolean hasExecute() {
        // Admins are granted execute without a permission lookup.
        return helper.hasExecute();
    }
    
    /**
     * @param actionName the name of an action
     * @return whether or not the current user hasAction the action
     */
    public boolean hasAction(String actionName) {
        return helper.hasAction(actionName);
    }
    
    /**
     * @param action an action
     * @return whether or not the current user hasAction the action
     */
    public boolean hasAction(Action action) {
        return helper.hasAction(action);
    }
    
    /**
     * @throws SecurityException if user is not allowed READ to this object
     */
    public void assertRead() throws SecurityException {
        helper.assertRead();
    } 
    
    /**
     * @throws SecurityException if user is not allowed EXECUTE to
     *         this object.
     */
    public void assertExecute() throws SecurityException {
        // Writes an audit entry for both success and failure, before returning or throwing.
        helper.assertExecute();
    } 
    
    /**
     * @param actionName the name of an action
     * @throws SecurityException if user is not allowed actionName to this object
     */
    public void assertAction(String actionName) throws SecurityException {
        helper.assertAction(actionName);
    }
    
    /**
     * Checks the before and after objects for equality. If they differ, then this does the
     * {@link UDSecured#assertAction(String)} with the given action.
     * 
     * @param currentObject the current object
     * @param newObject the new object
     * @param actionName the action to assert
     * @throws SecurityException if the current user does not have the indicated security action in
     *         his context AND the current object and new object are different.
     */
    public void assertFieldChange(Object currentObject, Object newObject, String actionName)
        throws SecurityException {
        helper.assertFieldChange(currentObject, newObject, actionName);
    }
}
