package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;

import java.util.List;

/**
 * Manages creation, deletion, and retrieval of Action objects.
 */
public interface ActionFactory {


    /**
     * Create an Action with the specified name, resourceType, and category.
     */
    public Action createAction(SecurityResourceType resourceType, String name, String category);


    /**
     * Create an Action with the specified name and resourceType.
     */
    public Action createAction(SecurityResourceType resourceType, String name);


    /**
     * Delete the given Action.
     */
    public void deleteAction(Action singleAction);


    /**
     * Get the Action with the specified id.
     */
    public Action getActionById(String id);


    /**
     * Get the Action with the specified name.
     */
    public Action getActionByName(String name);


    /**
     * Get the Action with the specified name and resourceType.
     */
    public Action getActionByNameAndResourceType(
            String name, SecurityResourceType resourceType);


    /**
     * Get all the RoleAction objects for the given Role.
     * @return A list of RoleAction objects 
     */
    public List<RoleAction> getAllActionsForRole(Role role);
    
    
    /**
     * Get all the Action objects for the given SecurityResourceType 
     * associated with the given SecurityUser.
     */
    public List<Action> getAllActionsUserHasToResourceType(
        SecurityUser user, SecurityResourceType resourceType);
    
    
    /**
     * Get all the Action objects for the given SecurityResource 
     * associated with the given SecurityUser.
     */
    public List<Action> getAllActionsUserHasToResource(
        SecurityUser user, SecurityResource resource);


    /**
     * Get all the Action objects for the given SecurityResourceType
     * associated with the given Group.
     */
    public List<Action> getAllActionsGroupHasToResourceType(
        Group group, SecurityResourceType resourceType);


    /**
     * Get all the Action objects for the given SecurityResource
     * associated with the given Group.
     */
    public List<Action> getAllActionsGroupHasToResource(
        Group group, SecurityResource resource);
}
