/*
 * Seeds a new database in two guarded passes, each in its own transaction from the TxManager that
 * UDTxManagerLookup.get returns. writeTablesAndRows runs the SQL lines of two class path
 * resources. writeSecurity then builds actions, role membership and the password on top of the
 * fixed-id rows from the first pass, so it must run after it. Each pass first checks for its own
 * mark (the Application resource type, or any row in sec_action) and, when the mark is found,
 * commits without writing, so a repeated start changes nothing. The caller's Properties object
 * loses the password property only when writeSecurity has written the seed.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Fills a new database on the server's first start, in two steps: the tables that no entity maps
 * (seed-schema.sql) and the rows that the code names by id (seed-rows.sql: the internal realms,
 * the admin and system users, the Administrator role, the system team, the resource types,
 * the system configuration's property sheet, the cleanup HA locks, the first value of the
 * automatic import's lock and the inventory status Active); then the actions of each
 * resource type, the Administrator role of the admin and system users on the system team, the admin's first
 * password and the server's external URL.
 */
public class SeedData {

    private static final Logger log = Logger.getLogger(SeedData.class);

    /** The first password of the admin user; read and removed on the first start. */
    public static final String ADMIN_PASSWORD_PROPERTY = "security.initial.admin.password";

    /**
     * readStatements resolves this prefix through the class loader, so it has no leading slash,
     * and both SQL resources must sit in this folder.
     */
    private static final String RESOURCE_FOLDER = "com/torrotix/ds/persistence/database/";

    /** The actions of each resource type: type id, then its action names. */
    private static final String[][] ACTIONS = {
        { SecuritySchemaHelper.APPLICATION_RESOURCE_TYPE_ID, "Create Applications", "View Applications",
            SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.APPLICATION_MANAGE_BLUEPRINTS, SecuritySchemaHelper.APPLICATION_MANAGE_COMPONENTS,
            SecuritySchemaHelper.APPLICATION_MANAGE_ENVIRONMENTS, SecuritySchemaHelper.APPLICATION_MANAGE_PROCESSES,
            SecuritySchemaHelper.APPLICATION_MANAGE_SNAPSHOTS, SecuritySchemaHelper.APPLICATION_RUN_COMPONENT_PROCESSES,
            SecuritySchemaHelper.CREATE_FROM_TEMPLATE },
        { SecuritySchemaHelper.APPLICATION_TEMPLATE_RESOURCE_TYPE_ID, "Create Application Templates",
            "View Application Templates", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.APPLICATION_TEMPLATE_MANAGE_PROCESSES },
        { SecuritySchemaHelper.COMPONENT_RESOURCE_TYPE_ID, "Create Components", "View Components",
            SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.COMPONENT_MANAGE_CONFIG_TEMPLATES, SecuritySchemaHelper.COMPONENT_MANAGE_PROCESSES,
            SecuritySchemaHelper.COMPONENT_MANAGE_VERSIONS, SecuritySchemaHelper.CREATE_FROM_TEMPLATE },
        { SecuritySchemaHelper.COMPONENT_TEMPLATE_RESOURCE_TYPE_ID, "Create Component Templates",
            "View Component Templates", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.COMPONENT_TEMPLATE_MANAGE_PROCESSES },
        { SecuritySchemaHelper.ENVIRONMENT_RESOURCE_TYPE_ID, "Create Environments", "View Environments",
            "Execute on Environments", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.ENVIRONMENT_MANAGE_APPROVAL_PROCESSES,
            SecuritySchemaHelper.ENVIRONMENT_MANAGE_BASE_RESOURCES, SecuritySchemaHelper.CREATE_FROM_TEMPLATE },
        { SecuritySchemaHelper.ENVIRONMENT_TEMPLATE_RESOURCE_TYPE_ID, "Create Environment Templates",
            "View Environment Templates", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS },
        { SecuritySchemaHelper.RESOURCE_RESOURCE_TYPE_ID, "Create Resources", "View Resources",
            "Execute on Resources", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.RESOURCE_MANAGE_IMPERSONATION, SecuritySchemaHelper.RESOURCE_MANAGE_CHILDREN,
            SecuritySchemaHelper.RESOURCE_MAP_TO_ENVIRONMENTS },
        { SecuritySchemaHelper.RESOURCE_TEMPLATE_RESOURCE_TYPE_ID, "Create Resource Templates",
            "View Resource Templates", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.RESOURCE_TEMPLATE_MANAGE_RESOURCES },
        { SecuritySchemaHelper.CLOUD_CONNECTION_RESOURCE_TYPE_ID, "Create Cloud Connections",
            "View Cloud Connections", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_TEAMS },
        { SecuritySchemaHelper.AGENT_RESOURCE_TYPE_ID, "Create Agents", "View Agents", "Execute on Agents",
            SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS,
            SecuritySchemaHelper.AGENT_ADD_TO_AGENT_POOL, SecuritySchemaHelper.AGENT_MANAGE_IMPERSONATION,
            SecuritySchemaHelper.AGENT_MANAGE_VERSION_IMPORTS },
        { SecuritySchemaHelper.AGENT_POOL_RESOURCE_TYPE_ID, "Create Agent Pools", "View Agent Pools",
            SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_TEAMS, SecuritySchemaHelper.AGENTPOOL_MANAGE_POOL_MEMBERS },
        { SecuritySchemaHelper.PROCESS_RESOURCE_TYPE_ID, "Create Processes", "View Processes",
            "Execute Processes", SecuritySchemaHelper.EDIT_BASIC_SETTINGS, SecuritySchemaHelper.DELETE,
            SecuritySchemaHelper.MANAGE_PROPERTIES, SecuritySchemaHelper.MANAGE_TEAMS },
        { SecuritySchemaHelper.LICENSE_RESOURCE_TYPE_ID, "View Licenses", "Manage Licenses" },
        { SecuritySchemaHelper.SYSTEM_RESOURCE_TYPE_ID, SecuritySchemaHelper.SYSTEM_ADD_TEAM_MEMBERS,
            SecuritySchemaHelper.SYSTEM_MANAGE_RESOURCE_ROLES, SecuritySchemaHelper.SYSTEM_MANAGE_SECURITY,
            SecuritySchemaHelper.SYSTEM_MANAGE_PLUGINS, SecuritySchemaHelper.SYSTEM_READ_ARTIFACT_LIST,
            "View Basic System Settings", "Edit Basic System Settings", "Manage System Properties",
            "View Network Settings", "Edit Network Settings", "Install Remote Agents",
            "View Audit Log", "Manage Audit Log", "Manage Auth Token Restrictions",
            "Manage Component Tags", "Manage Diagnostics", "Manage Environment Templates",
            "Manage Notification Schemes", "Manage Post Processing Scripts", "Manage Statuses",
            "View Locks", "Release Locks", "View Output Log" },
        { SecuritySchemaHelper.UI_RESOURCE_TYPE_ID, SecuritySchemaHelper.UI_DASHBOARD_TAB,
            SecuritySchemaHelper.UI_COMPONENTS_TAB, SecuritySchemaHelper.UI_APPLICATIONS_TAB,
            SecuritySchemaHelper.UI_CONFIGURATION_TAB, SecuritySchemaHelper.UI_PROCESSES_TAB,
            SecuritySchemaHelper.UI_RESOURCES_TAB, SecuritySchemaHelper.UI_INVENTORY_TAB,
            SecuritySchemaHelper.UI_CALENDAR_TAB, SecuritySchemaHelper.UI_WORK_ITEMS_TAB,
            SecuritySchemaHelper.UI_REPORTS_TAB, SecuritySchemaHelper.UI_SETTINGS_TAB },
    };

    /**
     * Writes the tables that no entity maps and the rows with fixed ids into a new database (one
     * without the Application resource type). Needs the persistence and the versioned
     * configuration started. Returns whether the database was new.
     */
    public static boolean writeTablesAndRows() throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        // The finally ends this transaction even when a statement throws; on that path commit is
        // never reached.
        txman.begin();
        try {
            ResourceTypeFactory types = SecurityConfiguration.getResourceTypeFactory();
            // The Application resource type is one of the rows that seed-rows.sql writes, so
            // finding it means an earlier start already seeded the database. The commit closes the
            // read-only transaction, and false tells the caller nothing was written.
            if (types.getResourceTypeById(SecuritySchemaHelper.APPLICATION_RESOURCE_TYPE_ID) != null) {
                txman.commit();
                return false;
            }
            log.info("Writing the seed data of a new database...");
            // seed-schema.sql runs before seed-rows.sql in the same transaction, so rows can go
            // into tables the first file makes. A failing statement in either file throws out
            // before the commit.
            runStatements(txman, RESOURCE_FOLDER + "seed-schema.sql");
            runStatements(txman, RESOURCE_FOLDER + "seed-rows.sql");
            txman.commit();
        }
        finally {
            txman.end();
        }
        // Reached only after the commit, so true means both files ran to the end.
        return true;
    }

    /**
     * Gives the resource types their actions, all held by the Administrator role, puts the admin
     * and system users in that role on the system team, sets the admin's first password from the property
     * {@link #ADMIN_PASSWORD_PROPERTY} (removed from the properties then) and the stored external
     * URL from server.external.web.url, unless the database has actions already. Needs the system
     * configuration, as the password policy reads it.
     */
    public static void writeSecurity(Properties props) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The count comes back as a Number whose concrete class depends on the JDBC driver and
            // dialect, so it is read through Number.intValue rather than cast to a fixed type.
            Number actionCount = (Number) txman.getSession()
                .createSQLQuery("select count(*) from sec_action").uniqueResult();
            // Any single action counts as a done security seed. The password property then stays
            // in props, because the removal at the end is skipped on this path.
            if (actionCount.intValue() > 0) {
                txman.commit();
                return;
            }
            String password = props.getProperty(ADMIN_PASSWORD_PROPERTY);
            // This check comes before any write, so a missing or empty password throws with
            // nothing changed, and the outer finally still ends the transaction.
            if (password == null || password.length() == 0) {
                throw new IllegalStateException("Property " + ADMIN_PASSWORD_PROPERTY
                    + " must give the admin user's first password");
            }
            ResourceTypeFactory types = SecurityConfiguration.getResourceTypeFactory();
            SecurityUser admin = SecurityConfiguration.getUserFactory()
                .getUserById(SecuritySchemaHelper.ADMIN_USER_ID);
            // The writes below run with admin set through UserLookup. The inner finally sets it
            // back to null even when a write throws, so the thread keeps no user afterwards.
            UserLookup.setUser(admin);
            try {
                ActionFactory actions = SecurityConfiguration.getActionFactory();
                Role administrator = SecurityConfiguration.getRoleFactory()
                    .getRoleById(SecuritySchemaHelper.ADMIN_ROLE_ID);
                // Element 0 of each ACTIONS row is the type id and the rest are action names. For
                // example, the License row makes two actions, View Licenses and Manage Licenses,
                // and each goes into the Administrator role as soon as it is created.
                for (String[] typeActions : ACTIONS) {
                    // Each id in ACTIONS must match a resource type that seed-rows.sql wrote,
                    // since the type is looked up here and passed straight to createAction.
                    SecurityResourceType type = types.getResourceTypeById(typeActions[0]);
                    for (int i = 1; i < typeActions.length; i++) {
                        Action action = actions.createAction(type, typeActions[i]);
                        administrator.addAction(action, null);
                    }
                }
                TeamSpace systemTeam = SecurityConfiguration.getTeamFactory()
                    .getTeamById(SecuritySchemaHelper.SYSTEM_TEAM_ID);
                // The role is given only after the loop has filled it, so both users end up in a
                // role that holds every action just created.
                systemTeam.addUserToRole(admin, administrator);
                // the system user acts for the server (reads done "as admin")
                systemTeam.addUserToRole(UserLookup.getSystemUser(), administrator);
                // The password is set in the same transaction as the actions and roles, so a throw
                // here leaves none of them committed.
                SecurityConfiguration.getUserFactory().setUserPassword(admin, password);
                // The value is passed on as read, so when server.external.web.url is absent,
                // setExternalURL receives null.
                SystemConfiguration.getInstance().setExternalURL(props.getProperty("server.external.web.url"));
            }
            finally {
                UserLookup.setUser(null);
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        // Only the in-memory Properties changes here. Nothing in this method writes it back to a
        // file, and it is reached only after a commit.
        props.remove(ADMIN_PASSWORD_PROPERTY);
        log.info("Wrote the security seed; the user admin has its first password.");
    }

    private static void runStatements(TxManager txman, String resource) throws IOException {
        // Statements run in file order as native updates, all inside the caller's open
        // transaction.
        for (String statement : readStatements(resource)) {
            txman.getSession().createSQLQuery(statement).executeUpdate();
        }
    }

    private static List<String> readStatements(String resource) throws IOException {
        // getResourceAsStream returns null for a missing resource instead of throwing, hence the
        // explicit check that follows.
        InputStream in = SeedData.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource + " not found on the class path");
        }
        List<String> result = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Each statement must fit on one trimmed line, since every kept line runs on its
                // own. Blank lines and lines starting with "--" are dropped, so a file with only
                // comments yields an empty list and runStatements does nothing.
                if (line.length() > 0 && !line.startsWith("--")) {
                    result.add(line);
                }
            }
        }
        finally {
            // Closing the reader also closes the underlying stream from the class loader.
            reader.close();
        }
        return result;
    }
}
