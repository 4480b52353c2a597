/*
 * Lists access actions as fixed pairs of a type name, such as Component, and an action name, such
 * as Manage Versions. The static helpers scan values() on each call: getAllTypeNames collects the
 * distinct type names, getActionsForType gives the action names of one type, and getAction maps a
 * type and action name back to the constant. Both list helpers sort alphabetically, so their
 * results do not follow declaration order.
 */
package com.torrotix.ds.upgrade.upgrade50;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enum listing the Migration actions
 */
public enum MigrationAction50 {
    /**
     * The pair of strings in each constant is what getAction matches on, so changing either text
     * changes which lookups find it; each pair shown is unique.
     */
    AGENT_READ("Agent", "View Agents"),
    AGENT_WRITE("Agent", "Edit Agents"),

    AGENT_POOL_CREATE("Agent Pool", "Create Agent Pools"),
    AGENT_POOL_READ("Agent Pool", "View Agent Pools"),
    AGENT_POOL_WRITE("Agent Pool", "Edit Agent Pools"),

    APPLICATION_CREATE("Application", "Create Applications"),
    APPLICATION_READ("Application", "View Applications"),
    APPLICATION_WRITE("Application", "Edit Applications"),
    APPLICATION_RUN_COMPONENT_PROCESSES("Application", "Run Component Processes"),
    APPLICATION_SNAPSHOTS("Application", "Manage Snapshots"),

    COMPONENT_CREATE("Component", "Create Components"),
    COMPONENT_READ("Component", "View Components"),
    COMPONENT_WRITE("Component", "Edit Components"),
    COMPONENT_VERSIONS("Component", "Manage Versions"),

    COMPONENT_TEMPLATE_CREATE("Component Template", "Create Component Templates"),
    COMPONENT_TEMPLATE_READ("Component Template", "View Component Templates"),
    COMPONENT_TEMPLATE_WRITE("Component Template", "Edit Component Templates"),

    ENVIRONMENT_CREATE("Environment", "Create Environments"),
    ENVIRONMENT_READ("Environment", "View Environments"),
    ENVIRONMENT_WRITE("Environment", "Edit Environments"),
    ENVIRONMENT_EXECUTE("Environment", "Execute on Environments"),

    LICENSE_CREATE("License", "Create Licenses"),
    LICENSE_READ("License", "View Licenses"),
    LICENSE_WRITE("License", "Edit Licenses"),

    PROCESS_CREATE("Process", "Create Processes"),
    PROCESS_READ("Process", "View Processes"),
    PROCESS_WRITE("Process", "Edit Processes"),
    PROCESS_EXECUTE("Process", "Execute Processes"),

    RESOURCE_CREATE("Resource", "Create Resources"),
    RESOURCE_READ("Resource", "View Resources"),
    RESOURCE_WRITE("Resource", "Edit Resources"),

    RESOURCE_GROUP_CREATE("Resource Group", "Create Resource Groups"),
    RESOURCE_GROUP_READ("Resource Group", "View Resource Groups"),
    RESOURCE_GROUP_WRITE("Resource Group", "Edit Resource Groups"),

    SYSTEM_TEAM_MEMBERS("System", "Add Team Members"),
    SYSTEM_RESOURCE_ROLES("System", "Manage Resource Roles"),
    SYSTEM_SECURITY("System", "Manage Security"),
    SYSTEM_PLUGINS("System", "Manage Plugins"),

    UI_COMPONENTS("Web UI", "Components Tab"),
    UI_APPLICATIONS("Web UI", "Applications Tab"),
    UI_RESOURCES("Web UI", "Resources Tab"),
    UI_CALENDAR("Web UI", "Calendar Tab"),
    UI_WORK_ITEMS("Web UI", "Work Items Tab"),
    UI_SETTINGS("Web UI", "Settings Tab"),
    UI_DASHBOARD("Web UI", "Dashboard Tab"),
    UI_PROCESSES("Web UI", "Processes Tab"),
    UI_REPORTS("Web UI", "Reports Tab");

    public static List<String> getAllTypeNames() {
        List<String> result = new ArrayList<String>();
        for (MigrationAction50 action : values()) {
            // List.contains keeps only the first occurrence of each type name before sorting;
            // String order is case-sensitive, and Agent sorts before Agent Pool because it is a
            // prefix of it.
            if (!result.contains(action.getTypeName())) {
                result.add(action.getTypeName());
            }
        }
        Collections.sort(result);
        return result;
    }


    /**
     * Matching is exact and case-sensitive, and an unknown or null type name gives an empty list.
     * For Agent the result is Edit Agents then View Agents, the reverse of declaration order.
     */
    public static List<String> getActionsForType(String typeName) {
        List<String> result = new ArrayList<String>();
        for (MigrationAction50 action : values()) {
            if (action.getTypeName().equals(typeName)) {
                result.add(action.getActionName());
            }
        }
        Collections.sort(result);
        return result;
    }

    public static MigrationAction50 getAction(String typeName, String actionName) {
        MigrationAction50 result = null;
        // The loop does not stop at a match and keeps the last one, which is the only one while
        // pairs stay unique. No match returns null; for example, getAction("process", "Execute
        // Processes") returns null because the case differs.
        for (MigrationAction50 action : values()) {
            if (action.getTypeName().equals(typeName) && action.getActionName().equals(actionName)) {
                result = action;
            }
        }
        return result;
    }
    
    private String typeName;
    private String actionName;


    /**
     * Enum constructors are implicitly private, so only the constants above create instances.
     */
    MigrationAction50(String typeName, String actionName) {
        this.typeName = typeName;
        this.actionName = actionName;
    }
    
    
    public String getTypeName() {
        return this.typeName;
    }
    

    public String getActionName() {
        return this.actionName;
    }
}
