package com.torrotix.ds.security;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

/**
 * Can be used as the base for persisted objects that require security.
 *
 * @param <I> the type of the primary id
 */
@MappedSuperclass
public abstract class SecuredAbstractEntity<I extends Serializable> extends AbstractEntity<I> implements UDSecured {
    private static final long serialVersionUID = 1L;
    
    /**
     * The resource id
     */
    @Basic
    @NotNull
    @Column(name = "sec_resource_id", updatable = false)
    private String resourceId;
    
    /**
     * Neither serialized nor mapped to a column. The helper keeps a back reference and reads the
     * resource id on every call, so it may be built before resourceId is assigned.
     */
    private @Transient transient SecuredHelper helper;
    
    
    /**
     * For hibernate only
     */
    protected SecuredAbstractEntity() {
        // Hibernate sets resourceId after this constructor runs; the helper sees it lazily.
        helper = new SecuredHelper(this);
    }
    
    
    /**
     * Constructor
     * @param resource the security resource for this object
     */
    public SecuredAbstractEntity(SecurityResource resource) {
        // The message names the concrete subclass, not this base class.
        if (resource == null) {
            throw new IllegalArgumentException(getClass().getSimpleName() 
                    + " requires a Resource for security.");
        }
        
        helper = new SecuredHelper(this);
        // Only the id is kept; getSecurityResource looks the resource up again on each call.
        this.resourceId = resource.getId();
    }
    
    @Override
    public String getSecurityResourceId() {
        return resourceId;
    }
    
    /**
     * @param resourceId the security resource id
     * @throws UnsupportedOperationException always
     */
    public void setSecurityResourceId(String resourceId) {
        // Together with updatable = false on the column, this keeps the resource id fixed once it
        // is set at construction or load.
        throw new UnsupportedOperationException("Unsupported method.");
    }
    
    
    /**
     * @return the security resource
     */
    public SecurityResource getSecurityResource() {
        // The methods below only delegate; admin shortcuts and audit entries come from
        // SecuredHelper.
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
     * @param actionName the name of an action
     * @throws SecurityException if user is not allowed actionName to this object
     */
    public void assertAction(String actionName) throws SecurityException {
        helper.assertAction(actionName);
    }
    
    /**
     * Checks the before and after objects for equality. If they
     * differ, then this does the {@link UDSecured#assertAction(String)}
     * with the given action.
     * @param currentObject the current object
     * @param newObject the new object
     * @param actionName the action to assert
     * @throws SecurityException if the current user does not have the
     * indicated security action in his context AND the current object 
     * and new object are different.
     */
    public void assertFieldChange(Object currentObject, Object newObject, String actionName)
    throws SecurityException {
        helper.assertFieldChange(currentObject, newObject, actionName);
    }
    
    /**
     * @return the internal security helper
     */
    protected SecuredHelper getHelper() {
        // Lets subclasses reach helper checks not exposed here, such as hasExecute and
        // assertExecute.
        return helper;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        helper = new SecuredHelper(this);
    }
}
