/*
 * Implements every ActionFactory method with a fixed default and keeps no state. Creation and the
 * single lookups return null, list queries return null rather than an empty list, and deleteAction
 * does nothing. A subclass can extend it and override only the operations it backs, inheriting
 * these defaults for the rest.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ActionFactory;

import java.util.List;

public class ActionFactoryAdapter implements ActionFactory {


    /**
     * Both createAction overloads return null whatever the resource type, name or category, so a
     * caller gets the same result for every input.
     */
    @Override
    public Action createAction(SecurityResourceType resourceType, String actionName) {
        return null;
    }

    @Override
    public Action createAction(SecurityResourceType resourceType, String actionName, String category) {
        return null;
    }

    @Override
    public void deleteAction(Action action) {
    }

    @Override
    public Action getActionById(String id) {
        return null;
    }

    @Override
    public Action getActionByName(String name) {
        return null;
    }

    @Override
    public Action getActionByNameAndResourceType(String name, SecurityResourceType resourceType) {
        return null;
    }

    /**
     * Each list query from here down returns null, not an empty list, so a caller that loops over
     * the result without a null check throws NullPointerException.
     */
    @Override
    public List<RoleAction> getAllActionsForRole(Role role) {
        return null;
    }

    @Override
    public List<Action> getAllActionsGroupHasToResource(Group group, SecurityResource resource) {
        return null;
    }

    @Override
    public List<Action> getAllActionsGroupHasToResourceType(Group group,
    		SecurityResourceType resourceType) {
        return null;
    }

    @Override
    public List<Action> getAllActionsUserHasToResource(SecurityUser user, SecurityResource resource) {
        return null;
    }

    @Override
    public List<Action> getAllActionsUserHasToResourceType(SecurityUser user,
    		SecurityResourceType resourceType) {
        return null;
    }
}
