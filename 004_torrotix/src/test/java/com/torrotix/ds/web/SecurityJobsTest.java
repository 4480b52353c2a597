/*
 * Checks users, groups, teams, roles, tokens, realms and preferences on the shared test server
 * over /security, /cli and /rest, and through the command-line client. Most tests make their own
 * users, teams or roles with unique names through the Jobs helpers, then read them back either as
 * admin or as the new user with Http.call and that user's password. Other tests check that the
 * built-in admin user, system user, System Team and Administrator role are refused deletion and
 * are still present afterwards.
 */
package com.torrotix.ds.web;

import static com.torrotix.ds.web.Jobs.array;
import static com.torrotix.ds.web.Jobs.object;
import static com.torrotix.ds.web.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestServerProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Users, groups, teams, tokens, roles, realms and preferences on the test server (begun behind the
 * licence check), over /security, /cli and /rest as the UI and the CLI call them.
 */
public class SecurityJobsTest {

    @Test
    public void userIsCreatedReadAndDeleted() throws Exception {
        String name = unique("user");
        JSONObject created = Jobs.user(name, "secret-" + name);
        assertEquals(name, created.getString("name"));

        JSONObject read = object(Http.get("/security/user/" + name));
        assertEquals(created.getString("id"), read.getString("id"));
        assertEquals(name + "@example.test", read.getString("email"));

        // Delete answers 200, and a later read of the same name answers 404.
        assertEquals(200, Http.delete("/security/user/" + name).status);
        assertEquals(404, Http.get("/security/user/" + name).status);
    }

    @Test
    public void adminAndTheSystemTeamAndRoleAreNotDeleted() throws Exception {
        // The CLI must exit non-zero with the refusal message; the REST delete below must answer
        // with the same text.
        Cli admin = Cli.run("deleteUser", "-user", "admin");
        assertNotEquals(admin.toString(), 0, admin.exitCode);
        assertTrue(admin.output, admin.output.contains("User 'admin' cannot be deleted from the database."));
        Http user = Http.delete("/security/user/admin");
        assertTrue(user.toString(), user.body.contains("User 'admin' cannot be deleted from the database."));
        Cli team = Cli.run("deleteTeam", "-team", "System Team");
        assertNotEquals(team.toString(), 0, team.exitCode);
        assertTrue(team.output, team.output.contains("Team 'System Team' cannot be deleted from the database."));
        Http role = Http.delete("/security/role/Administrator");
        assertTrue(role.toString(), role.body.contains("Role 'Administrator' cannot be deleted from the database."));

        // All four built-in entries are still there after the refused deletions.
        assertEquals("admin", object(Http.get("/security/user/whoami")).getString("name"));
        assertEquals("System Team", object(Http.get("/cli/team/info?team=System%20Team")).getString("name"));
        assertEquals("Administrator", object(Http.get("/security/role/Administrator")).getString("name"));
        // An ordinary team made for a new user can be deleted by the CLI, so the refusals above
        // are specific to System Team.
        String other = Jobs.teamWithAdministrator(Jobs.user(unique("deletable"), "secret-deletable").getString("name"));
        assertEquals(0, Cli.run("deleteTeam", "-team", other).exitCode);
        assertNotEquals(200, Http.get("/cli/team/info?team=" + other).status);
    }

    @Test
    public void theSystemUserIsNotDeletedAndProcessesStillRun() throws Exception {
        // The process request is built before the refused deletion and submitted after it, so the
        // run shows that processes still run.
        JSONObject request = Jobs.processToRun(unique("sysapp"));
        // Deleting by this id must be refused with the system user's message.
        Http system = Http.delete("/security/user/20000000000000000000000111000000");
        assertTrue(system.toString(), system.body.contains("User 'system' cannot be deleted from the database."));

        String id = object(Http.put("/cli/applicationProcessRequest/request", request.toString()))
            .getString("requestId");
        assertEquals("SUCCEEDED", AgentProcessJobsTest.awaitClosed(
            "/cli/applicationProcessRequest/requestStatus?request=" + id, "status").getString("result"));
    }

    @Test
    public void groupIsCreatedGivenAUserAndExported() throws Exception {
        String user = unique("member");
        Jobs.user(user, "secret-" + user);
        String group = unique("group");

        // Internal Security is URL-encoded because it contains a space.
        JSONObject created = object(Http.put("/cli/group/create?group=" + group
            + "&authorizationRealm=Internal%20Security", null));
        assertEquals(group, created.getString("name"));
        // Adding the user answers 204; the export must then list exactly that one user.
        assertEquals(204, Http.put("/cli/group/addUser?group=" + group + "&user=" + user, null).status);

        JSONObject exported = object(Http.get("/cli/group/export?group=" + group));
        assertEquals(group, exported.getString("name"));
        assertEquals(1, exported.getJSONArray("users").length());
        assertEquals(user, exported.getJSONArray("users").getString(0));
    }

    @Test
    public void teamGetsAUserAndAnApplication() throws Exception {
        String user = unique("teamuser");
        Jobs.user(user, "secret-" + user);
        // Team in which the user holds the Administrator role; its first role mapping is checked
        // below.
        String team = Jobs.teamWithAdministrator(user);
        JSONObject application = Jobs.application(unique("teamapp"));

        // Linking the application to the team answers 204, and the application's security resource
        // then has a single team mapping of type Application.
        assertEquals(204, Http.put("/cli/application/teams?application=" + application.getString("id")
            + "&team=" + team, null).status);

        JSONObject mapping = object(Http.get("/cli/team/info?team=" + team)).getJSONArray("roleMappings")
            .getJSONObject(0);
        assertEquals(user, mapping.getJSONObject("user").getString("name"));
        assertEquals("Administrator", mapping.getJSONObject("role").getString("name"));
        JSONArray teams = array(Http.get("/security/resource/" + application.getString("securityResourceId")
            + "/teamMappings"));
        assertEquals(1, teams.length());
        assertEquals(team, teams.getJSONObject(0).getString("teamLabel"));
        assertEquals("Application", teams.getJSONObject(0).getString("resourceTypeName"));
    }

    @Test
    public void authTokenLogsTheCliInAsItsUser() throws Exception {
        String user = unique("tokenuser");
        Jobs.user(user, "secret-" + user);
        Jobs.teamWithAdministrator(user);

        // Token for the user, valid until the end of 2099 in month-day-year-hour:minute form.
        Cli token = Cli.run("createAuthToken", "-user", user, "-expireDate", "12-31-2099-23:59");
        assertEquals(token.toString(), 0, token.exitCode);
        // The JSON in the CLI output starts at the first '{'; text before it is skipped.
        String text = new JSONObject(token.output.substring(token.output.indexOf('{'))).getString("token");

        String application = unique("tokenapp");
        // Temporary file holding the JSON body that createApplication reads.
        Path json = Files.createTempFile("app", ".json");
        Files.write(json, ("{\"name\":\"" + application + "\"}").getBytes(StandardCharsets.UTF_8));
        String url = TestServerProcess.shared().url();
        // The CLI is given the server URL and the token only; the application's user must come out
        // as the token's user.
        Cli created = Cli.runIn(Cli.userHome(), "-weburl", url, "-authtoken", text, "createApplication",
            json.toString());
        assertEquals(created.toString(), 0, created.exitCode);
        assertEquals(user, object(Http.get("/cli/application/info?application=" + application)).getString("user"));

        // An unknown token must make the CLI exit non-zero.
        Cli refused = Cli.runIn(Cli.userHome(), "-weburl", url, "-authtoken", unique("no-such-token"),
            "getApplications");
        assertNotEquals(refused.toString(), 0, refused.exitCode);
    }

    @Test
    public void roleIsCreatedWithAnAction() throws Exception {
        String role = unique("role");
        // The mapping is added through the role's name and read back through its id; both must
        // reach the same role.
        JSONObject created = object(Http.post("/security/role",
            new JSONObject().put("name", role).put("description", "views applications").toString()));
        assertEquals("views applications", created.getString("description"));

        assertEquals(200, Http.post("/security/role/" + role + "/actionMappings",
            "{\"action\":\"View Applications\",\"resourceType\":\"Application\"}").status);

        JSONArray mappings = array(Http.get("/security/role/" + created.getString("id") + "/actionMappings"));
        assertEquals(1, mappings.length());
        assertEquals("View Applications", mappings.getJSONObject(0).getJSONObject("action").getString("name"));
    }

    @Test
    public void resourceOfATemplateShowsWriteOnlyToWhoMayManageItsResources() throws Exception {
        // Role whose only action is viewing resource templates, given to a new user through a new
        // team that the template is mapped to.
        String role = unique("templateviewer");
        object(Http.post("/security/role", new JSONObject().put("name", role).toString()));
        assertEquals(200, Http.post("/security/role/" + role + "/actionMappings",
            "{\"action\":\"View Resource Templates\",\"resourceType\":\"Resource Template\"}").status);
        String user = unique("viewer");
        Jobs.user(user, "secret-" + user);
        String team = unique("team");
        String teamId = object(Http.put("/cli/team/create?team=" + team, null)).getString("id");
        assertEquals(204, Http.put("/cli/teamsecurity/users?team=" + team + "&user=" + user + "&role=" + role,
            null).status);
        String template = object(Http.put("/cli/resourceTemplate/create", new JSONObject().put("name",
            unique("viewed")).put("teamMappings", new JSONArray().put(new JSONObject().put("teamId", teamId)))
            .toString())).getString("id");

        String root = "/rest/resource/resourceTemplate/" + template + "/root";
        // Admin may write the template's root resource; the new user may read it but not write it.
        assertTrue(object(Http.get(root)).getJSONObject("security").getBoolean("write"));
        JSONObject security = object(Http.call("GET", root, (String) null, user, "secret-" + user))
            .getJSONObject("security");
        assertFalse(security.toString(), security.getBoolean("write"));
        assertTrue(security.toString(), security.getBoolean("read"));
    }

    @Test
    public void userOfANewRealmLogsInUntilLockedOut() throws Exception {
        String authorization = unique("groups");
        // Authorization realm on the internal module, and an authentication realm using it that
        // allows 2 login attempts.
        JSONObject authorizationRealm = object(Http.post("/security/authorizationRealm", new JSONObject()
            .put("name", authorization)
            .put("authorizationModuleClassName",
                "com.torrotix.security.authorization.internal.InternalAuthorizationModule")
            .put("properties", new JSONObject()).toString()));
        JSONObject realm = object(Http.post("/security/authenticationRealm", new JSONObject()
            .put("name", unique("logins"))
            .put("loginClassName", "com.torrotix.security.authentication.internal.InternalLoginModule")
            .put("authorizationRealms", new JSONArray().put(authorization))
            .put("allowedAttempts", 2)
            .put("properties", new JSONObject()).toString()));
        assertEquals(authorizationRealm.getString("id"), realm.getJSONArray("authorizationRealmIds").getString(0));
        // The new realm gets a sort order above 0.
        assertTrue(realm.toString(), realm.getInt("sortOrder") > 0);

        String user = unique("realmuser");
        object(Http.post("/security/user", new JSONObject().put("name", user).put("password", "secret-" + user)
            .put("authenticationRealm", realm.getString("name")).toString()));

        // The user's own read works and shows the new realm's id as its authentication realm.
        JSONObject self = object(Http.call("GET", "/security/user/" + user, (String) null, user, "secret-" + user));
        assertEquals(realm.getString("id"), self.getString("authenticationRealm"));

        String preferences = "/rest/security/userPreferences";
        // Two wrong passwords use up the two allowed attempts, so the third call fails with 401
        // even with the right password.
        assertEquals(401, Http.call("GET", preferences, (String) null, user, "wrong").status);
        assertEquals(401, Http.call("GET", preferences, (String) null, user, "wrong").status);
        assertEquals(401, Http.call("GET", preferences, (String) null, user, "secret-" + user).status);
        // Admin sees the lock; after unlock the right password is accepted again.
        assertTrue(object(Http.get("/security/user/" + user)).getBoolean("isLockedOut"));
        assertEquals(200, Http.put("/security/user/" + user + "/unlock", null).status);
        assertEquals(200, Http.call("GET", preferences, (String) null, user, "secret-" + user).status);
    }

    @Test
    public void userPreferencesAreTheUsersOwn() throws Exception {
        String user = unique("prefuser");
        String password = "secret-" + user;
        Jobs.user(user, password);
        String team = Jobs.teamWithAdministrator(user);
        String teamId = object(Http.get("/cli/team/info?team=" + team)).getString("id");

        // Saved and read as the user, so the preferences belong to that user and not to admin.
        Http saved = Http.call("PUT", "/rest/security/userPreferences", new JSONObject().put("locale", "de")
            .put("datePattern", "dd-MM-yyyy").put("defaultTeamMappingType", "DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS")
            .put("defaultTeamMappings", new JSONArray().put(teamId)).toString(), user, password);
        assertEquals(saved.toString(), 200, saved.status);

        JSONObject preferences = object(Http.call("GET", "/rest/security/userPreferences", (String) null, user,
            password));
        assertEquals("de", preferences.getString("locale"));
        assertEquals("dd-MM-yyyy", preferences.getString("datePattern"));
        // No calendar was sent; the read returns Gregorian.
        assertEquals("Gregorian", preferences.getString("calendar"));
        assertEquals(team, preferences.getJSONArray("defaultTeamMappings").getJSONObject(0).getString("name"));
        assertTrue(preferences.getBoolean("hasUserDefinedLocale"));
    }

    @Test
    public void teamKeepsItsNameWhenOnlyItsDescriptionIsUpdated() throws Exception {
        String team = unique("described");
        object(Http.put("/cli/team/create?team=" + team, null));

        // Update with only a description answers 204 and must keep the team's name.
        Http updated = Http.put("/cli/team/update?team=" + team + "&description=second", null);
        assertEquals(updated.toString(), 204, updated.status);
        JSONObject read = object(Http.get("/cli/team/info?team=" + team));
        assertEquals(team, read.getString("name"));
        assertEquals("second", read.getString("description"));
    }

    @Test
    public void realmsAreSavedWithoutProperties() throws Exception {
        String authorization = unique("plain");
        // Neither realm body has a properties key; both must still be saved with 200.
        Http authorizationRealm = Http.post("/security/authorizationRealm", new JSONObject()
            .put("name", authorization)
            .put("authorizationModuleClassName",
                "com.torrotix.security.authorization.internal.InternalAuthorizationModule").toString());
        assertEquals(authorizationRealm.toString(), 200, authorizationRealm.status);
        Http realm = Http.post("/security/authenticationRealm", new JSONObject()
            .put("name", unique("plain"))
            .put("loginClassName", "com.torrotix.security.authentication.internal.InternalLoginModule")
            .put("authorizationRealms", new JSONArray().put(authorization)).toString());
        assertEquals(realm.toString(), 200, realm.status);
    }

    @Test
    public void actionsOfATypeAreRemovedFromARole() throws Exception {
        String id = object(Http.post("/security/role", new JSONObject().put("name", unique("typed")).toString()))
            .getString("id");
        // For each type in turn, one action is added and then removed, and the role must be left
        // with no action mappings.
        for (String type : new String[] {"Application", "Component"}) {
            assertEquals(200, Http.post("/security/role/" + id + "/actionMappings", new JSONObject()
                .put("action", "Edit Basic Settings").put("resourceType", type).toString()).status);
            // Http.call is used because the DELETE carries a body; admin's credentials are passed
            // explicitly.
            Http removed = Http.call("DELETE", "/security/role/" + id + "/actionMappings", new JSONObject()
                .put("actions", new JSONArray().put("Edit Basic Settings")).put("resourceType", type).toString(),
                "admin", TestServerProcess.ADMIN_PASSWORD);
            assertEquals(removed.toString(), 200, removed.status);
            assertEquals(type, 0, array(Http.get("/security/role/" + id + "/actionMappings")).length());
        }
    }

    @Test
    public void authTokenIsEditedByItsUserAndAnUnknownOneIsNotFound() throws Exception {
        String user = unique("tokenowner");
        String password = "secret-" + user;
        String userId = Jobs.user(user, password).getString("id");
        // 86 400 000 ms is one day from now.
        long expiration = System.currentTimeMillis() + 86400000L;
        // The user creates the token for its own id, with its own password.
        String id = object(Http.call("PUT", "/security/authtoken", new JSONObject().put("userId", userId)
            .put("expiration", expiration).toString(), user, password)).getString("id");

        // existingId edits that token, and the response shows the new description.
        Http edited = Http.call("PUT", "/security/authtoken", new JSONObject().put("existingId", id)
            .put("description", "edited").put("expiration", expiration).toString(), user, password);
        assertEquals(edited.toString(), 200, edited.status);
        assertEquals("edited", new JSONObject(edited.body).getString("description"));
        // An existingId that matches no token answers 404, here even for admin.
        Http unknown = Http.put("/security/authtoken", new JSONObject().put("existingId", unique("no-such-token"))
            .put("expiration", expiration).toString());
        assertEquals(unknown.toString(), 404, unknown.status);
    }
}
