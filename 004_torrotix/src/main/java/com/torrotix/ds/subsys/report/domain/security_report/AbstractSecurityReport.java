/*
 * Base for reports that list, for each secured entity, which users or groups may perform each
 * action of one security resource type. Subclasses provide the resource type, column headings,
 * entity source and display names. run() builds the columns: an optional parent column, then the
 * object column, then one column per action. It gets the entities and builds a map of resource id
 * to action name to user and group names. It then emits one row per entity. If both setRequest and
 * setUriInfo are called before run(), entities come from a table filter and getContentRangeString
 * returns that query's range. Otherwise entities come from getClassObjectsToGetSecurityFor.
 */
package com.torrotix.ds.subsys.report.domain.security_report;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.ReportResults;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSecurityReport<T extends SecuredAbstractEntity<UUID>> 
extends AbstractReport {

    //----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 8944479173476370789L;
    
    /**
     * Both request and uriInfo must be set for run() to use the table filter. They stay null
     * unless the setters are called.
     */
    private HttpServletRequest request = null;
    private UriInfo uriInfo = null;
    /**
     * Stays null until a run() that goes through the table filter stores the query's content
     * range.
     */
    private String contentRangeString = null;
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************    
    
    //----------------------------------------------------------------------------------------------
    public AbstractSecurityReport(String name, String description, String owner, boolean shared,
                                  Map<String, String> props, List<String> hiddenColumns) {
        
        super(name, description, owner, shared, props, hiddenColumns);
    }
    
    //----------------------------------------------------------------------------------------------
    public AbstractSecurityReport(UUID id, String name, String description, String owner, Date createdDate,
                                  boolean shared, boolean system, Map<String, String> props, 
                                  List<String> hiddenColumns, boolean isRestore) {
        
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
    
    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }
    
    public String getContentRangeString() {
        return contentRangeString;
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************    
    
    //----------------------------------------------------------------------------------------------
    // FEATURES
    //----------------------------------------------------------------------------------------------
    
    protected abstract SecurityResourceType getSecurityResourceType();
    
    /**
     * Heading of the column that holds each entity's display name.
     */
    protected abstract String getObjectColumnName();
    
    /**
     * Returning null leaves out the parent column. This must agree with getParentObjectName: each
     * row adds a parent cell only when that method returns non-null. If the two disagree, the
     * row's cells no longer line up with the headings.
     */
    protected abstract String getParentObjectColumnName();
    
    protected abstract String getParentObjectName(T object);
    
    /**
     * Source of entities whenever request or uriInfo is missing.
     */
    protected abstract Collection<T> getClassObjectsToGetSecurityFor();
    
    /**
     * Source of entities only when both request and uriInfo are set. Its QueryResult also supplies
     * the content range string.
     */
    protected abstract DeployTableFilter<T> getTableFilter(HttpServletRequest request, UriInfo uriInfo);
    
    //----------------------------------------------------------------------------------------------
    // HELPER
    //----------------------------------------------------------------------------------------------
    
    protected abstract String getEntityDisplayName(T entity);
    
    //----------------------------------------------------------------------------------------------
    // OVERRIDES
    //----------------------------------------------------------------------------------------------
    
    //----------------------------------------------------------------------------------------------
    @Override
    public ReportResults run() {

        String parentObjectColumnName = getParentObjectColumnName();
        
        // The leading name columns come first so that the action columns can be sliced off by
        // index for each row.
        List<String> columns = new ArrayList<String>();
        if (parentObjectColumnName != null) {
            columns.add(parentObjectColumnName);
        }
        columns.add(getObjectColumnName());
        SecurityResourceType type = getSecurityResourceType();
        // Copying into a set drops duplicate actions. The iteration order is unspecified, but each
        // row reads its values by column name, so cells still line up with the headings.
        Set<Action> allActions = new HashSet<Action>(type.getActions());
        for (Action action : allActions) {
            columns.add(action.getName());// a unique column for a unique action
        }

        ReportResults results = new ReportResults(columns);
        
        Collection<T> securedObjects = getSecuredEntities();
        
        Map<String, Map<String, LinkedHashSet<String>>> securityMap = getUserActionMap(type, allActions, securedObjects);
        
        // report on each object and the users that can perform the actions.
        for (T entity : securedObjects) {
            
            // Keyed by the entity's security resource id, the same key getUserActionMap uses. An
            // entity with no granted actions gets null here.
            Map<String, LinkedHashSet<String>> actionUserGroupMap = securityMap.get(entity.getSecurityResourceId());
            
            String parentObjectName = getParentObjectName(entity);
            
            List<String> result = new ArrayList<String>();
            
            // Index of the first action column. With headings [Parent, Object, Read, Write] and a
            // parent name present, columnsStart is 2, so the loop covers Read and Write.
            int columnsStart = 1;
            if (parentObjectName != null) {
                result.add(parentObjectName);
                columnsStart = 2;
            }
            result.add(getEntityDisplayName(entity));
            
            for (String columnName : columns.subList(columnsStart, columns.size())) {
                
                // objects without any granted action have no entry in the security map
                String columnValue = actionUserGroupMap != null
                        ? StringUtils.join(actionUserGroupMap.get(columnName),",")
                        : null;
                // An action with no users has no inner entry. StringUtils.join of null gives null,
                // so the cell is empty rather than an empty string. Names appear in first-added
                // order, for example "u1,g1".
                result.add(columnValue);
            }
            
            // add row to results            
            results.addRow(result.toArray(new Object[0]));
        }

        return results;
    }
    
    /**
     * Create a map "Resource ID -> Action Name -> List of user or group names".
     */
    private Map<String, Map<String, LinkedHashSet<String>>> getUserActionMap(SecurityResourceType type,
                                                                             Set<Action> allActions,
                                                                             Collection<T> securedObjects) {
        // When neither request nor uriInfo is set, the team-to-role map is fetched for the whole
        // resource type. If either is set, it is fetched only for the ids of the entities being
        // reported.
        SecurityReportHelper helper = SecurityReportHelper.getInstance();

        Map<String, Map<String, Set<String>>> resource2Team2ResourceRoleMap;
        if (this.request == null && this.uriInfo == null) {
            resource2Team2ResourceRoleMap = helper.getResource2Team2ResourceRoleMap(type);
        }
        else {
            List<String> secResIds = new ArrayList<String>();
            for (T securedObject : securedObjects) {
                secResIds.add(securedObject.getSecurityResourceId()); 
            }
            resource2Team2ResourceRoleMap = helper.getResource2Team2ResourceRoleMap(secResIds);
        }
        
        // Maps each resource role id to role ids and then to the action ids each role grants.
        Map<String, Map<String, Set<String>>> resRole2Role2ActionMap = helper.getResourceRole2Role2ActionMap(type);
        
        // Maps each team id to role ids and then to the users and groups holding each role in that
        // team.
        Map<String, Map<String, LinkedHashSet<String>>> team2Role2UserGroupMap = helper.getTeam2Role2UserGroupMap();
        
        Map<String, Map<String, LinkedHashSet<String>>> securityMap = new HashMap<String, Map<String, LinkedHashSet<String>>>();

        // Walks resource, then team, then resource role, then role, then action ids. For each
        // wanted action, it adds the users and groups holding that role in that team under the
        // resource and action name. For example, team T gives resource R the resource role RR, RR
        // gives role X the action id of Read, and X in T holds {u1, g1]. Then
        // securityMap[R]["Read"] gains u1 and g1.
        for (Map.Entry<String, Map<String, Set<String>>> resTeamEntry : resource2Team2ResourceRoleMap.entrySet()) {
            
            // Get the resource ID
            String resourceId = resTeamEntry.getKey();
            // Get the team to resource role ID (that's a lot of IDs!)
            Map<String, Set<String>> team2ResourceRoleMap = resTeamEntry.getValue();
            for (Map.Entry<String, Set<String>> teamResRoleEntry : team2ResourceRoleMap.entrySet()) {
                // Get team ID
                String teamId = teamResRoleEntry.getKey();
                // Get resource role IDs
                Set<String> resRoleIds = teamResRoleEntry.getValue();
                // Go over all resource role IDs
                for (String resRoleId : resRoleIds) {
                    // Get the resource role ID to role to action IDs map
                    Map<String, Set<String>> role2ActionMap = resRole2Role2ActionMap.get(resRoleId);
                    // For each role ID, get the action IDs
                    for (Map.Entry<String, Set<String>> roleActionEntry : role2ActionMap.entrySet()) {
                        // Get role ID
                        String roleId = roleActionEntry.getKey();
                        // Get the actions
                        Set<String> actionIds = roleActionEntry.getValue();
                        // Now get the team's role to users/groups
                        Map<String, LinkedHashSet<String>> role2UserGroupMap = team2Role2UserGroupMap.get(teamId);
                        // Teams with no role-to-user mapping, and roles with no members in the
                        // team, contribute nothing.
                        if (role2UserGroupMap != null) {
                            LinkedHashSet<String> userGroupSet = role2UserGroupMap.get(roleId);
                            if (userGroupSet != null) {
                                // The action is matched by id but stored by name, because run()
                                // looks up cells by the action-name column headings.
                                for (Action action : allActions) {
                                    // if the action is one we're looking for then
                                    // add all of the users / groups to the security map
                                    if (actionIds.contains(action.getId())) {
                                        // The inner map and set are created on first use and
                                        // written back with put. This is what makes new entries
                                        // visible in securityMap.
                                        Map<String, LinkedHashSet<String>> innerMap = securityMap.get(resourceId);
                                        // Set map if not there
                                        if (innerMap == null) {
                                            innerMap = new HashMap<String, LinkedHashSet<String>>();
                                        }
                                        // Get list of users / groups
                                        LinkedHashSet<String> userGroupList = innerMap.get(action.getName());
                                        if (userGroupList == null) {
                                            userGroupList = new LinkedHashSet<String>();
                                        }
                                        // Sets from several teams and roles are merged.
                                        // LinkedHashSet drops repeated names and keeps the order
                                        // they were first added.
                                        userGroupList.addAll(userGroupSet);
                                        innerMap.put(action.getName(), userGroupList);
                                        securityMap.put(resourceId, innerMap);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return securityMap;
    }
    
    /**
     * Chooses the entity source from the request and uriInfo state. The filter path also stores
     * the content range as a side effect.
     */
    private Collection<T> getSecuredEntities() {
        Collection<T> securedObjects;
        if (this.request != null && this.uriInfo != null) {
            DeployTableFilter<T> filter = getTableFilter(this.request, this.uriInfo);
            QueryResult<T> result = filter.getResult();
            // Stored so that callers can read it through getContentRangeString after run()
            // finishes.
            this.contentRangeString = result.getContentRangeString();
            securedObjects = result.getResults();
        }
        else {
            securedObjects = getClassObjectsToGetSecurityFor();
        }
        return securedObjects;
    }

}
