package com.torrotix.ds.security;

import com.torrotix.security.Action;
import com.torrotix.security.Secured;

import java.util.List;

/**
 * Adds per-user permission queries to Secured: the has* methods answer with a boolean, while the
 * assert* methods report a denial by throwing SecurityException.
 */
public interface UDSecured extends Secured {
    
    /**
     * For display to user
     */
    public String getName();

    /**
     * @return The ID of the type of resource this is.
     */
    public String getResourceTypeId();

    /**
     * @return The actions this user can take on this resource
     */
    public List<Action> getUserActions();

    /**
     * @return if user is allowed READ on this object
     */
    public boolean hasRead();
    
    public boolean hasAction(String actionName);
    
    public boolean hasAction(Action action);

    public void assertRead() throws SecurityException;
    
    public void assertAction(String actionName) throws SecurityException;
    
    public void assertFieldChange(Object currentObject, Object newObject, String actionName) throws SecurityException;
}
