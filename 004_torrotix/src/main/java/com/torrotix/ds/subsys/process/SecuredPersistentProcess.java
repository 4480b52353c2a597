package com.torrotix.ds.subsys.process;

import com.torrotix.ds.security.SecuredHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.UUID;

/**
 * A base encapsulation of a Process object.
 */
public class SecuredPersistentProcess
        extends AbstractPersistentProcess
        implements UDSecured {
    
    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************

    /**
     * The SUID.
     */
    private static final long serialVersionUID = 3233651488631332801L ;
    
    /**
     * The ID of the resource that is secured.
     */
    private String resourceId ;
    
    /**
     * The security resource wrapper.
     */
    private transient SecuredHelper helper ;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    /**
     * Constructor.
     * Creates a new instance of SecuredPersistentProcess.
     */
    protected SecuredPersistentProcess(
            String resId) {
        // The helper wraps this instance. The resource id is assigned after it.
        super() ;
        
        this.helper = new SecuredHelper(this) ;
        this.resourceId = resId ;
    }

    
    /**
     * Constructor.
     * Creates a new instance of SecuredPersistentProcess.
     * This uses the specified UUID to avoid the creation of a new one.
     */
    protected SecuredPersistentProcess(
            UUID id) {
        // resourceId stays null here, so getSecurityResourceId returns null.
        super(id) ;
        
        this.helper = new SecuredHelper(this) ;
    }

    
    /**
     * Constructor.
     * Creates a new instance of SecuredPersistentProcess.
     * This uses the specified UUID to avoid the creation of a new one.
     */
    protected SecuredPersistentProcess(
            String resId, 
            UUID id) {
        super(id) ;
        
        this.helper = new SecuredHelper(this) ;
        this.resourceId = resId ;
    }

    
    /**
     * Constructor.
     * Creates a new instance of SecuredPersistentProcess with the given name.
     */
    protected SecuredPersistentProcess(
            String resId,
            String name) {
        // The name goes to both the security resource and the process. Unlike setName, no
        // control-character check is made.
        this(resId) ;
        
        getSecurityResource().setName(name) ;
        super.setName(name) ;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject() ;
        this.helper = new SecuredHelper(this) ;
    }
    
    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    
    /** 
     * Get the security resource ID that is secured by this process.
     * @return the ID.
     */
    public String getSecurityResourceId() {
        return resourceId ;
    }
    
    //**********************************************************************************************
    // SECURED MODEL OBJECT METHODS

    public void setSecurityResourceId(String id) {
        // The resource id is fixed at construction. This always throws.
        throw new UnsupportedOperationException("Unsupported method.") ;
    }
    
    //**********************************************************************************************
    // GETTERS/SETTERS

    @Override
    public void setName(String name) {
        // Validation runs first, so a rejected name changes neither the security resource nor the
        // process.
        Validate.checkStringForControlCharacters(name);
        getSecurityResource().setName(name) ;
        super.setName(name) ;
    }

    @Override
    public void delete() {
        // Requires the Delete action. It only sets the deleted flag.
        assertAction("Delete");
        getPersistenceData().setDeleted(true);
    }

    @Override
    public void setAsLatest() {
        // All four checks must pass before anything changes. The first failure throws
        // SecurityException.
        assertRead();
        assertAction("Edit Basic Settings");
        assertAction("Manage Properties");
        assertAction("Manage Teams");
        
        super.setAsLatest();
    }
    
    //**********************************************************************************************
    // SECURED OBJECT METHODS

    /**
     * Get the security resource that is being wrapped.
     * @return the security resource.
     */
    public SecurityResource getSecurityResource() {
        return helper.getResource();
    }

    public String getResourceTypeId() {
        return helper.getResourceTypeId();
    }

    public SecurityResourceType getResourceType() {
        return helper.getResourceType();
    }

    public List<Action> getUserActions() {
        return helper.getUserActions();
    }

    public boolean hasRead() {
        return helper.hasRead();
    }

    public boolean hasExecute() {
        return helper.hasExecute();
    }

    public boolean hasAction(String actionName) {
        return helper.hasAction(actionName);
    }

    public boolean hasAction(Action action) {
        return helper.hasAction(action);
    }

    public void assertRead() throws SecurityException {
        helper.assertRead();
    }

    public void assertExecute() throws SecurityException {
        helper.assertExecute();
    }

    public void assertAction(String actionName) throws SecurityException {
        helper.assertAction(actionName);
    }

    public void assertFieldChange(Object currentObject, Object newObject, String fieldActionName) throws SecurityException {
        helper.assertFieldChange(currentObject, newObject, fieldActionName);
    }
}
