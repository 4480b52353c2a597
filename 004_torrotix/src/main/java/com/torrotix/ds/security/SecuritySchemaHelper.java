/*
 * Maps secured domain classes to security resource types and their actions, and checks or lists
 * what the current user may do with them. Most calls start from a secured class, which
 * getResourceTypeForSecuredClass turns into a SecurityResourceType. Action lookups then choose an
 * Action from that type's action list, either by exact name or by a name pattern such as a
 * "Create", "View" or "Execute" prefix. Permission checks hand the chosen Action to hasAction, or
 * to Hibernate criteria built by the resource factory, always for the user returned by
 * UserLookup.getUser(). The team helpers add or remove a secured object's team mappings and work
 * out which teams and resource roles the user may assign.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.hibernate.HibernateResourceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Helpful methods for doing typical UCD security tasks.
 */
public class SecuritySchemaHelper {
    
    // security resource types
    public static final String AGENT_RESOURCE_TYPE_ID = "20000000000000000000000000000106";
    /**
     * Resource type IDs are passed to ResourceTypeFactory.getResourceTypeById.
     * getResourceTypeForSecuredClass picks one of them by the runtime class of a secured object.
     */
    public static final String AGENT_POOL_RESOURCE_TYPE_ID = "20000000000000000000000000000107";
    public static final String APPLICATION_RESOURCE_TYPE_ID = "20000000000000000000000000000100";
    public static final String APPLICATION_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000112";
    public static final String COMPONENT_RESOURCE_TYPE_ID = "20000000000000000000000000000101";
    public static final String COMPONENT_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000102";
    public static final String ENVIRONMENT_RESOURCE_TYPE_ID = "20000000000000000000000000000103";
    public static final String ENVIRONMENT_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000113";
    public static final String LICENSE_RESOURCE_TYPE_ID = "20000000000000000000000000000108";
    public static final String PROCESS_RESOURCE_TYPE_ID = "20000000000000000000000000000109";
    public static final String RESOURCE_RESOURCE_TYPE_ID = "20000000000000000000000000000104";
    public static final String RESOURCE_TEMPLATE_RESOURCE_TYPE_ID = "20000000000000000000000000000110";
    public static final String CLOUD_CONNECTION_RESOURCE_TYPE_ID = "20000000000000000000000000000111";
    public static final String SYSTEM_RESOURCE_TYPE_ID = "20000000000000000000000000000201";
    public static final String UI_RESOURCE_TYPE_ID = "20000000000000000000000000000200";
    
    // common action names
    public static final String DELETE = "Delete";
    /**
     * Action names are compared by exact, case-sensitive equality in getActionForResourceType.
     * Several constants share one string, such as "Manage Processes" and "Create Resources", so
     * the same name resolves to a different Action depending on the resource type it is looked up
     * in.
     */
    public static final String EDIT_BASIC_SETTINGS = "Edit Basic Settings";
    public static final String MANAGE_PROPERTIES = "Manage Properties";
    public static final String MANAGE_TEAMS = "Manage Teams";
    
    // common create action names
    public static final String CREATE_FROM_TEMPLATE = "Create From Template";

    // agent actions
    public static final String AGENT_ADD_TO_AGENT_POOL = "Add to Agent Pool";
    public static final String AGENT_CREATE_RESOURCES = "Create Resources";
    public static final String AGENT_MANAGE_IMPERSONATION = "Manage Impersonation";
    public static final String AGENT_MANAGE_VERSION_IMPORTS = "Manage Version Imports";
    
    // agent pool
    public static final String AGENTPOOL_CREATE_RESOURCES = "Create Resources";
    public static final String AGENTPOOL_MANAGE_POOL_MEMBERS = "Manage Pool Members";
    
    // application actions
    public static final String APPLICATION_MANAGE_BLUEPRINTS = "Manage Blueprints";
    public static final String APPLICATION_MANAGE_COMPONENTS = "Manage Components";
    public static final String APPLICATION_MANAGE_ENVIRONMENTS = "Manage Environments";
    public static final String APPLICATION_MANAGE_PROCESSES = "Manage Processes";
    public static final String APPLICATION_MANAGE_SNAPSHOTS = "Manage Snapshots";
    public static final String APPLICATION_RUN_COMPONENT_PROCESSES = "Run Component Processes";
    
    // application template actions
    public static final String APPLICATION_TEMPLATE_MANAGE_PROCESSES = "Manage Processes";
    
    // component actions
    public static final String COMPONENT_MANAGE_CONFIG_TEMPLATES = "Manage Configuration Templates";
    public static final String COMPONENT_MANAGE_PROCESSES = "Manage Processes";
    public static final String COMPONENT_MANAGE_VERSIONS = "Manage Versions";
    
    // component template actions
    public static final String COMPONENT_TEMPLATE_MANAGE_PROCESSES = "Manage Processes";
    
    // environment actions
    public static final String ENVIRONMENT_MANAGE_APPROVAL_PROCESSES = "Manage Approval Processes";
    public static final String ENVIRONMENT_MANAGE_BASE_RESOURCES = "Manage Base Resources";
    
    // resource actions
    public static final String RESOURCE_MANAGE_IMPERSONATION = "Manage Impersonation";
    
    // resource actions/components
    public static final String RESOURCE_MANAGE_CHILDREN = "Manage Children";
    
    // resource actions/applications
    public static final String RESOURCE_MAP_TO_ENVIRONMENTS = "Map to Environments";
    
    // resource template actions
    public static final String RESOURCE_TEMPLATE_MANAGE_RESOURCES = "Manage Resources";
    
    // system actions
    public static final String SYSTEM_ADD_TEAM_MEMBERS = "Add Team Members";
    public static final String SYSTEM_MANAGE_RESOURCE_ROLES = "Manage Resource Roles";
    public static final String SYSTEM_MANAGE_SECURITY = "Manage Security";
    public static final String SYSTEM_MANAGE_PLUGINS = "Manage Plugins";
    public static final String SYSTEM_READ_ARTIFACT_LIST = "Read Artifact Set List";
    
    // UI actions
    public static final String UI_DASHBOARD_TAB = "Dashboard Tab";
    public static final String UI_COMPONENTS_TAB = "Components Tab";
    public static final String UI_APPLICATIONS_TAB = "Applications Tab";
    public static final String UI_CONFIGURATION_TAB = "Configuration Tab";
    public static final String UI_RESOURCES_TAB = "Resources Tab";
    public static final String UI_INVENTORY_TAB = "Inventory Tab";
    public static final String UI_CALENDAR_TAB = "Deployment Calendar Tab";
    public static final String UI_WORK_ITEMS_TAB = "Work Items Tab";
    public static final String UI_REPORTS_TAB = "Reports Tab";
    public static final String UI_SETTINGS_TAB = "Settings Tab";
    public static final String UI_PROCESSES_TAB = "Processes Tab";
    
    // well-known IDs
    public static final String ADMIN_USER_ID = "20000000000000000000000001000000";       // Admin user
    public static final String ADMIN_ROLE_ID = "20000000000000000000000000010001";       // Administrator role
    /**
     * addTeamMapping and removeTeamMapping compare a team's ID against this value to give the
     * system team special handling.
     */
    public static final String SYSTEM_TEAM_ID = "20000000000000000000000100000000";      // "System" team
    
    //****************************************************************************
    // Class methods
    //****************************************************************************
    private static SecuritySchemaHelper instance = new SecuritySchemaHelper();
    public static SecuritySchemaHelper getInstance() {
        return instance;
    }
    
    //****************************************************************************
    // Instance methods
    //****************************************************************************
    /**
     * @return the ID of the security resource type for the specified secured object.
     */
    public String getResourceTypeIdForSecuredObject(UDSecured secured) {
        // Passes the runtime class, so a subclass of Application or Component resolves to its
        // parent's resource type through isAssignableFrom. A null argument throws
        // NullPointerException at getClass().
        return getResourceTypeIdForSecuredClass(secured.getClass());
    }
    
    public String getResourceTypeIdForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        
        return resourceType.getId();
    }
    
    public SecurityResourceType getResourceTypeForSecuredObject(UDSecured secured) {
        return getResourceTypeForSecuredClass(secured.getClass());
    }
    
    /**
     * The checks run in order and the first assignable class wins, so a class that extends or
     * implements two listed types gets the type of the earlier check. Any class matching none of
     * them ends in IllegalArgumentException rather than a null return.
     */
    public SecurityResourceType getResourceTypeForSecuredClass(Class<? extends UDSecured> securedClass) {
        ResourceTypeFactory factory = SecurityConfiguration.getResourceTypeFactory();
        
        if (Application.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(APPLICATION_RESOURCE_TYPE_ID);
        }
        else if (ApplicationTemplate.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(APPLICATION_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (Environment.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(ENVIRONMENT_RESOURCE_TYPE_ID);
        }
        else if (EnvironmentTemplate.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(ENVIRONMENT_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (Component.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(COMPONENT_RESOURCE_TYPE_ID);
        }
        else if (ComponentTemplate.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(COMPONENT_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (Resource.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(RESOURCE_RESOURCE_TYPE_ID);
        }
        else if (ResourceTemplate.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(RESOURCE_TEMPLATE_RESOURCE_TYPE_ID);
        }
        else if (CloudConnection.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(CLOUD_CONNECTION_RESOURCE_TYPE_ID);
        }
        else if (Agent.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(AGENT_RESOURCE_TYPE_ID);
        }
        else if (AgentPool.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(AGENT_POOL_RESOURCE_TYPE_ID);
        }
        else if (Relay.class.isAssignableFrom(securedClass)) {
            // relays are secured as the agents that reach the server through them
            return factory.getResourceTypeById(AGENT_RESOURCE_TYPE_ID);
        }
        else if (SecuredPersistentProcess.class.isAssignableFrom(securedClass)) {
            return factory.getResourceTypeById(PROCESS_RESOURCE_TYPE_ID);
        }
        
        // The message uses only the simple class name, so two classes with the same simple name in
        // different packages read the same.
        throw new IllegalArgumentException(
            "Unrecognized secured type: " + securedClass.getSimpleName());
    }
    
    /**
     * Returns null, not an exception, when the mapped resource type has no action whose name
     * qualifies under isCreateAction.
     */
    public Action getCreateActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        
        return getCreateActionForResourceType(resourceType);
    }
    
    public Action getCreateFromTemplateActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        
        return getCreateFromTemplateActionForResourceType(resourceType);
    }
    
    /**
     * Scans the type's actions in list order and stops at the first name isCreateAction accepts,
     * so list order decides the result when a type has several "Create..." actions. Returns null
     * when none matches.
     */
    public Action getCreateActionForResourceType(SecurityResourceType resourceType) {
        Action action = null;
        
        for (Action typeAction : resourceType.getActions()) {
            if (isCreateAction(typeAction)) {
                action = typeAction;
                break;
            }
        }
        
        return action;
    }
    
    /**
     * Same first-match scan as the create lookup, but it uses the from-template test, so "Create
     * From Template" is found here and never by getCreateActionForResourceType.
     */
    public Action getCreateFromTemplateActionForResourceType(SecurityResourceType resourceType) {
        Action action = null;
        
        for (Action typeAction : resourceType.getActions()) {
            if (isCreateFromTemplateAction(typeAction)) {
                action = typeAction;
                break;
            }
        }
        
        return action;
    }
    
    /**
     * Split on the name suffix. "Create Resources" gives true, while "Create From Template" starts
     * with "Create" but ends with "From Template", so it gives false.
     */
    public boolean isCreateAction(Action typeAction) {
        String name = typeAction.getName();
        
        return name.startsWith("Create") && !name.endsWith("From Template");
    }
    
    public boolean isCreateFromTemplateAction(Action action) {
        String name = action.getName();
        
        // Complement of isCreateAction among names that start with "Create". A name such as
        // "Create Resources" gives false here.
        return name.startsWith("Create") && name.endsWith("From Template");
    }
    
    public Action getReadActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        
        return getReadActionForResourceType(resourceType);
    }
    
    /**
     * Has no break, so when several actions start with "View" the last one in getActions() order
     * is returned. Returns null if none does.
     */
    protected Action getReadActionForResourceType(SecurityResourceType resourceType) {
        Action action = null;
        
        for (Action typeAction : resourceType.getActions()) {
            if (isReadAction(typeAction)) {
                action = typeAction;
            }
        }
        
        return action;
    }
    
    public boolean isReadAction(Action typeAction) {
        // Prefix test only and case-sensitive: "View Agents" counts, "view" or "Read ..." do not.
        return typeAction.getName().startsWith("View");
    }
    
    /**
     * Unlike the create and read lookups, a missing action is reported by throwing
     * IllegalArgumentException naming the class and the requested action, never by returning null.
     */
    public Action getActionForSecuredClass(Class<? extends UDSecured> securedClass, String actionName) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        Action action = getActionForResourceType(resourceType, actionName);
        
        if (action == null) {
            throw new IllegalArgumentException("Unknown action for " + 
                securedClass.getSimpleName() + ": " + actionName);
        }
        
        return action;
    }

    /**
     * First exact name match in list order, or null. Callers that must not get null go through
     * getActionForSecuredClass instead.
     */
    protected Action getActionForResourceType(SecurityResourceType resourceType, String actionName) {
        Action action = null;
        
        for (Action typeAction : resourceType.getActions()) {
            if (typeAction.getName().equals(actionName)) {
                action = typeAction;
                break;
            }
        }
        
        return action;
    }
    
    /**
     * Resolves the "Manage Teams" action of the given type. The team helpers below use it to
     * decide which teams and resource roles the user may assign.
     */
    public Action getTeamActionForResourceType(SecurityResourceType resourceType) {
        return getActionForResourceType(resourceType, MANAGE_TEAMS);
    }
    
    /**
     * Throws if the type has no "Edit Basic Settings" action. The message is the same text used
     * for an unmapped class.
     */
    public Action getWriteActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        Action action = getWriteActionForResourceType(resourceType);
        
        if (action == null) {
            throw new IllegalArgumentException(
                "Unrecognized secured type: " + securedClass.getSimpleName());
        }
        
        return action;
    }

    /**
     * As with the read lookup, there is no break, so the last action accepted by isWriteAction
     * wins. It matters only if a type lists "Edit Basic Settings" more than once.
     */
    protected Action getWriteActionForResourceType(SecurityResourceType resourceType) {
        Action action = null;
        
        for (Action typeAction : resourceType.getActions()) {
            if (isWriteAction(typeAction)) {
                action = typeAction;
            }
        }
        
        return action;
    }

    /**
     * Exact match against EDIT_BASIC_SETTINGS, so write access means only that one named action.
     */
    public boolean isWriteAction(Action typeAction) {
        return typeAction.getName().equals(EDIT_BASIC_SETTINGS);
    }
    
    /**
     * Throws IllegalArgumentException when the mapped type has no action whose name starts with
     * "Execute".
     */
    public Action getExecuteActionForSecuredClass(Class<? extends UDSecured> securedClass) {
        SecurityResourceType resourceType = getResourceTypeForSecuredClass(securedClass);
        Action action = getExecuteActionForResourceType(resourceType);
        
        if (action == null) {
            throw new IllegalArgumentException(
                "Unrecognized secured type: " + securedClass.getSimpleName());
        }
        
        return action;
    }
    
    /**
     * Keeps overwriting on each match, so the last "Execute..." action in list order is returned.
     */
    protected Action getExecuteActionForResourceType(SecurityResourceType resourceType) {
        Action action = null;
        
        for (Action typeAction : resourceType.getActions()) {
            if (isExecuteAction(typeAction)) {
                action = typeAction;
            }
        }
        
        return action;
    }

    public boolean isExecuteAction(Action typeAction) {
        return typeAction.getName().startsWith("Execute");
    }
    
    /**
     * Resolves the action by exact name first, so an unknown name throws before any query runs. It
     * then queries with a null filter, which means every resource of the type the user holds the
     * action on.
     */
    public Set<String> getResourceIdSetUserHasActionTo(Class<? extends UDSecured> securedClass,
            String actionName) {
        Action action = getActionForSecuredClass(securedClass, actionName);
        
        return getResourceIdSetUserHasActionTo(action, null);
    }
    
    /**
     * A null or empty ID list means no filtering. A non-empty list restricts the result to those
     * IDs, queried in batches.
     */
    public Set<String> getResourceIdSetUserHasActionTo(Action action,
            List<String> securityResourceIds) {
        return getResourceIdSetForAction(action, securityResourceIds);
    }
    
    /**
     * Throws NullPointerException downstream if the type has no "View" action, because the null
     * Action is dereferenced for its resource type.
     */
    public Set<String> getResourceIdSetUserHasReadAccessTo(Class<? extends UDSecured> securedClass) {
        return getResourceIdSetUserHasActionTo(
            getReadActionForSecuredClass(securedClass), null);
    }

    
    /**
     * Returns the IDs produced by the factory's criteria for the current user, action and the
     * action's own resource type. A filter list is split into batches capped at
     * HIBERNATE_MAX_LIST_QUERY entries, with one query per batch, while no filter runs a single
     * query. Results from all batches merge into one HashSet, so order is lost and duplicates
     * collapse.
     */
    private Set<String> getResourceIdSetForAction(Action action,
            List<String> resourceIdFilter) {
        HibernateResourceFactory resourceFactory = (HibernateResourceFactory)
            SecurityConfiguration.getResourceFactory();
        Set<String> result = new HashSet<String>();
        
        if (resourceIdFilter != null && !resourceIdFilter.isEmpty()) {
            // query the filter ids in batches of at most 500
            resourceIdFilter = new ArrayList<String>(resourceIdFilter);
            while (resourceIdFilter.size() > 0) {
                // subList is only a view of resourceIdFilter, and the removeAll below structurally
                // changes that list. The batch is therefore copied first, or the view would become
                // invalid before it reaches Restrictions.in.
                List<String> resourceIds = new ArrayList<String>(
                    resourceIdFilter.subList(0, Math.min(resourceIdFilter.size(),
                        HibernateResourceFactory.HIBERNATE_MAX_LIST_QUERY)));
                // removeAll drops every occurrence of each batched ID, so an ID repeated later in
                // the input is removed with its first copy and queried once. With a limit of 500,
                // 1200 distinct IDs run as batches of 500, 500 and 200, and the loop stops when
                // the list is empty.
                resourceIdFilter.removeAll(resourceIds);

                // Fresh criteria are built on every pass because each batch adds its own IN
                // restriction to the DetachedCriteria.
                DetachedCriteria detachedCriteria = 
                    resourceFactory.getCriteriaForResourcesUserHasActionTo(UserLookup.getUser(),
                        action, action.getResourceType());
                detachedCriteria.add(Restrictions.in("resource.id", resourceIds));
                Criteria executableCriteria = 
                    UDTxManagerLookup.get().getExecutableCriteria(detachedCriteria);
                // The fetch size is only a JDBC hint. It stays smaller here because each batch
                // returns at most one batch's worth of IDs.
                executableCriteria.setFetchSize(500);
                // The query's rows are added to the result set as returned. list() is raw, so the
                // element type of the result set depends on the projection the factory put on the
                // criteria.
                result.addAll(executableCriteria.list());
            }
        }
        else {
            DetachedCriteria detachedCriteria =
                resourceFactory.getCriteriaForResourcesUserHasActionTo(UserLookup.getUser(),
                    action, action.getResourceType());
            Criteria executableCriteria = 
                UDTxManagerLookup.get().getExecutableCriteria(detachedCriteria);
            // The unfiltered query can return every matching resource of the type, so it asks the
            // driver for larger row blocks.
            executableCriteria.setFetchSize(4000);
            result.addAll(executableCriteria.list());
        }

        return result;
    }
    
    /**
     * Users who hold SYSTEM_MANAGE_SECURITY see every team. Other users see only the teams where
     * one of their roles grants the type's "Manage Teams" action.
     */
    public List<TeamSpace> getTeamsUserCanEditTeamsIn(SecurityResourceType type) {
        TeamFactory securityFactory = SecurityConfiguration.getTeamFactory();
        SecurityUser user = UserLookup.getUser();
        Action teamAction = getTeamActionForResourceType(type);
        
        List<TeamSpace> teams;
        
        // The lookup is by name alone, with no resource type, and it throws TranslatableException
        // if no such action exists. The Boolean is unboxed by the if below.
        Boolean canEditAny = hasAction(SYSTEM_MANAGE_SECURITY, null);
        if (canEditAny) {
            teams = securityFactory.getAllTeams();
        }
        else {
            teams = securityFactory.getAllTeamsWhereUserHasAction(user, teamAction);
        }
        
        return teams;
    }
    
    /**
     * Starts from the teams where the user holds the type's "Manage Teams" action and narrows them
     * using the user's default team mapping preference. It then keeps, for each remaining team,
     * the resource roles the user can assign there. A team with no such roles is left out of the
     * returned map.
     */
    public Map<TeamSpace, List<SecurityResourceRole>> getDefaultTeamsForUserAndType(SecurityResourceType type) {
        TeamFactory securityFactory = SecurityConfiguration.getTeamFactory();
        SecurityUser user = UserLookup.getUser();
        Action teamAction = getTeamActionForResourceType(type);
        
        // Unlike getTeamsUserCanEditTeamsIn, there is no all-teams shortcut here, so even a
        // security manager only gets teams found through their own role actions.
        List<TeamSpace> teams = securityFactory.getAllTeamsWhereUserHasAction(user, teamAction);
        
        UserPreferences preferences = new UserPreferences(user);
        UserPreferences.DefaultTeamMappingType defaultTeamMappingType = preferences.getDefaultTeamMappingType();
        // With the "none" preference the list is emptied, so the result map is always empty.
        if (defaultTeamMappingType == UserPreferences.DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_NONE) {
            teams.clear();
        }
        else if (defaultTeamMappingType == UserPreferences.DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS) {
            List<TeamSpace> defaultTeamMappings = preferences.getDefaultTeamMappings();
            // ListUtils.retainAll builds a new list of the elements of teams that
            // defaultTeamMappings contains, keeping the order of teams. A default team the user
            // cannot manage is therefore dropped.
            teams = (List<TeamSpace>) ListUtils.retainAll(teams, defaultTeamMappings);
        }
        // otherwise all teams found above are kept
        
        return getTeamMappingsForUserActionAndTeams(user, teamAction, teams);
    }
    
    /**
     * The create action comes from a first-match name scan and can be null when the type has no
     * qualifying action. hasAction then receives that null.
     */
    public boolean userCanCreate(Class<? extends UDSecured> securedClass) {
        final Action createAction = 
            getCreateActionForSecuredClass(securedClass);
        
        return hasAction(createAction);
    }
    
    public boolean userCanCreateFromTemplate(Class<? extends UDSecured> securedClass) {
        return hasAction(getCreateFromTemplateActionForSecuredClass(securedClass));
    }
    
    /**
     * Gives HTTP status 403 to the TranslatableException so callers can report it as forbidden.
     */
    public void assertUserCanCreate(Class<? extends UDSecured> securedClass) {
        if (!userCanCreate(securedClass)) {
            throw new TranslatableException("User lacks privilege to create object.")
                .setStatus(403);
        }
    }
    
    /**
     * With a null resourceType the action is found by name alone. Otherwise the name is resolved
     * within that type, which matters for names shared across types, such as "Manage Processes".
     * An unknown name throws instead of returning false.
     */
    public boolean hasAction(String actionName, SecurityResourceType resourceType) {

        ActionFactory securityFactory = SecurityConfiguration.getActionFactory();
        Action action = null;
        if (resourceType == null) {
            action = securityFactory.getActionByName(actionName);
        }
        else {
            action = securityFactory.getActionByNameAndResourceType(actionName, resourceType);
        }
        if (action == null) {
           // The second argument is null when no resource type was given, so the message then
           // shows no type name.
           throw new TranslatableException(
               "No such action (%1) for resource type (%2)", actionName,
               resourceType == null ? null : resourceType.getName()); 
        }

        return hasAction(action);
    }

    /**
     * Admins are granted every action without a query. Other users are checked against all actions
     * their roles give them on the action's resource type.
     */
    public boolean hasAction(Action action) {

        boolean result = false;
        
        ActionFactory securityFactory = SecurityConfiguration.getActionFactory();
        SecurityUser user = UserLookup.getUser();
        
        
        if(UserLookup.isAdmin(user)) {
            result = true;
        }
        else {
            List<Action> actions = securityFactory.getAllActionsUserHasToResourceType(user,
                action.getResourceType());
            // Membership uses Action.equals on the list returned for that resource type.
            result = actions.contains(action);
        }
        
        return result;
    }
    
    /**
     * The action is looked up by name only, and the failure carries status 403. An unknown action
     * name throws from hasAction before that status is set.
     */
    public void assertAction(String actionName) {
        if (!hasAction(actionName, null)) {
            throw new TranslatableException("User lacks privilege: %s", actionName)
                .setStatus(403);
        }
    }
    
    /**
     * Admins get the type's full action list. Other users get only the actions their roles grant
     * on that type, so the two branches may return lists of different sizes for the same type.
     */
    public List<Action> getActionsForResourceType(String resourceTypeId) {
        SecurityResourceType resourceType = 
            SecurityConfiguration.getResourceTypeFactory().getResourceTypeById(resourceTypeId);
        SecurityUser user = UserLookup.getUser();
        
        List<Action> result;
        if (UserLookup.isAdmin(user)) {
            result = resourceType.getActions();
        }
        else {
            result = SecurityConfiguration.getActionFactory().getAllActionsUserHasToResourceType(
                user, resourceType);
        }
        
        return result;
    }
    
    public List<Action> getActionsForResourceType(Class<? extends UDSecured> securedClass) {
        return getActionsForResourceType(getResourceTypeIdForSecuredClass(securedClass));
    }
    
    /**
     * Resolves the named resource role within the object's resource type. An empty or null name
     * leaves the role null, and that null is passed on to the team factory.
     */
    public void addTeamMapping(UDSecured secured, TeamSpace team, String resourceRoleName) {
        SecurityResourceType type = getResourceTypeForSecuredClass(secured.getClass());
    
        SecurityResourceRole resourceRole = null;
        if (!StringUtils.isEmpty(resourceRoleName)) {
            resourceRole = SecurityConfiguration.getResourceRoleFactory()
                .getResourceRoleByName(type, resourceRoleName);
        }
        
        // The role lookup above still runs for the system team even though its result is then
        // discarded.
        if (!team.getId().equals(SYSTEM_TEAM_ID)) {
            // adding to the system team is a no-op
            SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(
                resourceRole, secured.getSecurityResource(), team);
        }
    }
    
    /**
     * Removes the object, optionally for one resource role, from the team. The system team is
     * refused with an exception rather than ignored, unlike addTeamMapping.
     */
    public void removeTeamMapping(UDSecured secured, TeamSpace team, String resourceRoleName) {
        SecurityResourceType type = getResourceTypeForSecuredClass(secured.getClass());
        
        SecurityResourceRole resourceRole = null;
        if (!StringUtils.isEmpty(resourceRoleName)) {
            resourceRole = SecurityConfiguration.getResourceRoleFactory()
                .getResourceRoleByName(type, resourceRoleName);
        }
        
        // The ID comparison calls equals on the team's ID, so it throws NullPointerException if
        // the team has no ID.
        if (!team.getId().equals(SYSTEM_TEAM_ID)) {
            SecurityConfiguration.getTeamFactory().removeResourceFromTeam(
                team, resourceRole, secured.getSecurityResource());
        }
        else {
            // mappings of the system team cannot be removed
            throw new TranslatableException("Cannot remove objects from the system team.");
        }
    }
    
    /**
     * Gathers, for every team holding the object, the users in each role that grants the action. A
     * user reached through several teams or roles appears once per match, so the list can contain
     * duplicates.
     */
    public List<SecurityUser> getUsersWithActionOnObject(UDSecured secured, Action action) {
        List<SecurityUser> result = new ArrayList<SecurityUser>();
        List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRolesWithAction(action);
        
        for (TeamSpace team : secured.getSecurityResource().getTeamSpaces()) {
            for (Role role : roles) {
                result.addAll(team.getUsersInRole(role));
            }
        }
        
        return result;
    }
    
    /**
     * For each team, the resource roles of every role action whose action equals teamAction across
     * the user's roles in that team go into a set, which removes duplicates. The set is copied
     * into a list, so the role order is not defined. Example: two roles in team T that both grant
     * teamAction for resource role R give T mapped to a one-element list containing R.
     */
    private Map<TeamSpace, List<SecurityResourceRole>> getTeamMappingsForUserActionAndTeams(
            SecurityUser user, Action teamAction, List<TeamSpace> teams) {
        Map<TeamSpace, List<SecurityResourceRole>> result = 
            new HashMap<TeamSpace, List<SecurityResourceRole>>();
        for (TeamSpace team : teams) {
            Set<SecurityResourceRole> creatableResourceRolesOnTeam = 
                new HashSet<SecurityResourceRole>();
            for (Role role : team.getRolesForUser(user)) {
                for (RoleAction roleAction : role.getActions()) {
                    if (roleAction.getAction().equals(teamAction)) {
                        creatableResourceRolesOnTeam.add(roleAction.getResourceRole());
                    }
                }
            }
            // Teams where none of the user's role actions match teamAction are omitted, so every
            // entry in the map has at least one resource role.
            if (creatableResourceRolesOnTeam.size() > 0) {
                result.put(team, new ArrayList<SecurityResourceRole>(
                    creatableResourceRolesOnTeam) );
            }
        }
        
        return result;
    }
}
