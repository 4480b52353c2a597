/*
 * Checks LDAP logins, group lookups, user import and user updates against an in-memory UnboundID
 * directory server started once for the class. Setup seeds the tree, starts listening, then makes
 * one authorization realm and, pointing at it, one search-bind login realm. Later tests add more
 * login realms through the same helper, which records every id so teardown can delete them before
 * the authorization realm. Two tests delete a user from the tree, run updateUsers on the first
 * login realm, and then check what the server kept of that user.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestServerProcess;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP login realms against an in-memory LDAP server on a free loopback port, with an ou=people
 * tree (two users) and an ou=groups tree (groupOfNames): the realms are made over /security as a
 * user makes them.
 */
public class LdapRealmTest {

    private static final String BASE = "dc=example,dc=com";
    private static final String PEOPLE = "ou=people," + BASE;
    /**
     * Suffix from the JVM's nanosecond clock, appended to every user, group and realm name so that
     * names differ from run to run on the shared server.
     */
    private static final String S = "-" + System.nanoTime();
    private static final String ALICE = "alice" + S;
    private static final String BOB = "bob" + S;
    private static final String DEVS = "devs" + S;
    private static final String LEADS = "leads" + S;

    private static InMemoryDirectoryServer ldap;
    private static String url;
    private static String authorizationRealmId;
    /**
     * Ids of every login realm made by createAuthenticationRealm, in creation order. Index 0 is
     * always the search-bind realm made in setup, which the updateUsers tests read, and teardown
     * deletes every id in the list.
     */
    private static final List<String> authenticationRealmIds = new ArrayList<String>();

    @BeforeClass
    public static void startLdapAndMakeRealms() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // An extra bind account that the directory accepts; searchBindProperties binds as it to
        // search for users.
        config.addAdditionalBindCredentials("cn=Directory Manager", "manager-secret");
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // Entries go in parent-first: the base, then the two organizational units, then the
        // people, then the groups whose member values name the people's DNs. DEVS holds both
        // users, LEADS holds only ALICE.
        ldap.add("dn: " + BASE, "objectClass: domain", "dc: example");
        ldap.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        ldap.add("dn: uid=" + ALICE + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + ALICE,
            "cn: Alice Liddell", "sn: Liddell", "mail: alice@example.org", "userPassword: alice-pw");
        ldap.add("dn: uid=" + BOB + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + BOB,
            "cn: Bob Builder", "sn: Builder", "mail: bob@example.org", "userPassword: bob-pw");
        ldap.add("dn: cn=" + DEVS + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + DEVS,
            "member: uid=" + ALICE + "," + PEOPLE, "member: uid=" + BOB + "," + PEOPLE);
        ldap.add("dn: cn=" + LEADS + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + LEADS,
            "member: uid=" + ALICE + "," + PEOPLE);
        ldap.startListening();
        // Built only after startListening, because the listening port is known only from then on.
        url = "ldap://127.0.0.1:" + ldap.getListenPort();

        // The authorization realm is made first because every login realm lists its id.
        // group-search is a filter on member, and group-name points at cn, so groups show up under
        // names such as the value of DEVS.
        Http authorization = Http.post("/security/authorizationRealm", new JSONObject()
            .put("name", "ldap-groups" + S)
            .put("authorizationModuleClassName", "com.torrotix.security.authorization.ldap.LdapAuthorizationModule")
            .put("properties", new JSONObject()
                .put("group-base", "ou=groups," + BASE)
                .put("group-search", "(member={0})")
                .put("group-name", "cn"))
            .toString());
        assertEquals(authorization.toString(), 200, authorization.status);
        authorizationRealmId = new JSONObject(authorization.body).getString("id");

        // the login realm: a search bind as the connection account, the user found by user-search
        createAuthenticationRealm("ldap-login" + S, searchBindProperties());
    }

    @AfterClass
    public static void dropRealmsAndStopLdap() throws Exception {
        // Login realms are deleted first because each one names the authorization realm. Delete
        // answers are not checked, so cleanup carries on past a failed delete.
        for (String id : authenticationRealmIds) {
            Http.delete("/security/authenticationRealm/" + id);
        }
        // Null when setup failed before the authorization realm was made.
        if (authorizationRealmId != null) {
            Http.delete("/security/authorizationRealm/" + authorizationRealmId);
        }
        if (ldap != null) {
            ldap.shutDown(true);
        }
    }

    @Test
    public void ldapUserLogsInWithNameAndEmailFromTheTree() throws Exception {
        // The call carries ALICE's credentials, so it goes through the login realm. The test
        // expects name, actualName and email to come from uid, cn and mail, the attributes named
        // in searchBindProperties.
        Http whoami = Http.call("GET", "/security/user/whoami", (String) null, ALICE, "alice-pw");
        assertEquals(whoami.toString(), 200, whoami.status);
        JSONObject user = new JSONObject(whoami.body);
        assertEquals(ALICE, user.getString("name"));
        assertEquals("Alice Liddell", user.getString("actualName"));
        assertEquals("alice@example.org", user.getString("email"));

        // a wrong password: every realm refuses it
        assertEquals(401, Http.call("GET", "/security/user/whoami", (String) null, ALICE, "bob-pw").status);
    }

    @Test
    public void authorizationRealmGivesTheGroupsOfTheTree() throws Exception {
        // Alice is looked up first so that group members can be matched by id. BOB is checked by
        // name, because he is in DEVS but not in LEADS.
        Http whoami = Http.call("GET", "/security/user/whoami", (String) null, ALICE, "alice-pw");
        assertEquals(whoami.toString(), 200, whoami.status);
        String alice = new JSONObject(whoami.body).getString("id");

        assertTrue(members(DEVS, "id").contains(alice));
        assertTrue(members(LEADS, "id").contains(alice));
        assertFalse(members(LEADS, "name").contains(BOB));
    }

    @Test
    public void importUsersCreatesBothUsersOfTheTree() throws Exception {
        // an anonymous search, the users' DNs made from user-pattern
        Map<String, String> properties = new TreeMap<String, String>();
        // No connection-name is set, so this realm searches without binding first. user-pattern
        // builds a user's DN straight from the name, e.g. uid= plus the value of ALICE plus
        // ,ou=people,dc=example,dc=com.
        properties.put("url", url);
        properties.put("user-pattern", "uid={0}," + PEOPLE);
        properties.put("name-attribute", "cn");
        properties.put("email-attribute", "mail");
        String realm = createAuthenticationRealm("ldap-import" + S, properties);

        // The trailing * path segment is the user argument of importUsers. Only the 200 status is
        // checked here; the users themselves are checked through the realm's own list below.
        Http imported = Http.put("/security/authenticationRealm/" + realm + "/importUsers/*", null);
        assertEquals(imported.toString(), 200, imported.status);

        // Keyed by name, with values in the form "actualName <email>", so a single map comparison
        // checks both the names and each user's attributes, whatever the list order.
        Map<String, String> users = new TreeMap<String, String>();
        JSONArray list = new JSONArray(Http.get("/security/authenticationRealm/" + realm + "/users").body);
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            users.put(user.getString("name"), user.getString("actualName") + " <" + user.getString("email") + ">");
        }
        Map<String, String> expected = new TreeMap<String, String>();
        expected.put(ALICE, "Alice Liddell <alice@example.org>");
        expected.put(BOB, "Bob Builder <bob@example.org>");
        // The realm is new, so exactly the two users seeded in setup are expected.
        assertEquals(expected, users);
    }

    @Test
    public void cliImportLdapUserImportsOneUser() throws Exception {
        String name = "ldap-cli" + S;
        // A second search-bind realm; the CLI command below refers to it by name, not by id.
        String realm = createAuthenticationRealm(name, searchBindProperties());

        Cli imported = Cli.run("importLdapUser", "-user", BOB, "-authenticationRealm", name);
        assertEquals(imported.toString(), 0, imported.exitCode);

        JSONArray users = new JSONArray(Http.get("/security/authenticationRealm/" + realm + "/users").body);
        // Exactly one user is expected: the command imports only BOB into this new realm.
        assertEquals(users.toString(), 1, users.length());
        assertEquals(BOB, users.getJSONObject(0).getString("name"));
    }

    @Test
    public void updateUsersDeletesARemovedUserWithATokenAndAnApplicationAndUpdatesTheNext() throws Exception {
        String carol = "carol" + S;
        String dn = "uid=" + carol + "," + PEOPLE;
        // This user gets a group of her own and no mail attribute. Both new users log in once, so
        // the login realm already holds them before the update runs.
        ldap.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: " + carol, "cn: Carol", "sn: C",
            "userPassword: carol-pw");
        ldap.add("dn: cn=carols" + S + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: carols" + S,
            "member: " + dn);
        String dave = "dave" + S;
        ldap.add("dn: uid=" + dave + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + dave, "cn: Dave",
            "sn: D", "userPassword: dave-pw");
        assertEquals(200, Http.call("GET", "/security/user/whoami", (String) null, dave, "dave-pw").status);
        assertEquals(200, Http.call("GET", "/security/user/whoami", (String) null, carol, "carol-pw").status);
        assertTrue(members("carols" + S, "name").contains(carol));
        // Gives this user the Administrator role in a new team before she creates an application
        // through the CLI.
        Jobs.teamWithAdministrator(carol);
        // carol logs in through the CLI (an auth token of hers) and makes an application with it
        Path home = Files.createTempDirectory("carol-home");
        String web = TestServerProcess.shared().url();
        // Runs in a fresh home directory so the token stored by login belongs to this user alone.
        // Later runs in the same home pass no credentials and act with that token.
        Cli login = Cli.runIn(home, "-weburl", web, "-username", carol, "-password", "carol-pw", "login");
        assertEquals(login.toString(), 0, login.exitCode);
        String application = "carols-app" + S;
        Path json = Files.createTempFile("app", ".json");
        Files.write(json, ("{\"name\":\"" + application + "\"}").getBytes(StandardCharsets.UTF_8));
        Cli created = Cli.runIn(home, "-weburl", web, "createApplication", json.toString());
        assertEquals(created.toString(), 0, created.exitCode);
        // Index 0 is the search-bind login realm made in setup, through which both new users
        // logged in.
        String realm = authenticationRealmIds.get(0);
        assertTrue(Http.get("/security/authenticationRealm/" + realm + "/users").body.contains(carol));

        // Two changes for updateUsers to pick up: one user is removed from the tree and the other
        // has its cn replaced. After the update the first must be gone from the realm and the
        // second must carry the new actualName.
        ldap.delete(dn);
        ldap.modify("dn: uid=" + dave + "," + PEOPLE, "changetype: modify", "replace: cn", "cn: Dave Renamed");
        Http updated = Http.put("/security/authenticationRealm/" + realm + "/updateUsers", null);
        assertEquals(updated.toString(), 200, updated.status);
        JSONArray users = new JSONArray(Http.get("/security/authenticationRealm/" + realm + "/users").body);
        assertFalse(users.toString().contains(carol));
        assertEquals("Dave Renamed", Jobs.named(users, dave).getString("actualName"));
        // The application this user made must survive with no user field and must still be
        // editable by admin, while her stored CLI token must stop working.
        Http app = Http.get("/cli/application/info?application=" + application);
        assertEquals(app.toString(), 200, app.status);
        assertFalse(app.body, new JSONObject(app.body).has("user"));
        Http edited = Http.put("/rest/deploy/application", new JSONObject().put("name", application)
            .put("existingId", new JSONObject(app.body).getString("id")).put("description", "edited").toString());
        assertEquals(edited.toString(), 200, edited.status);
        Cli refused = Cli.runIn(home, "-weburl", web, "getApplications");
        // Only a nonzero exit code is checked for the deleted user's token.
        assertNotEquals(refused.toString(), 0, refused.exitCode);
        // Removes the renamed user so it doesn't stay in the people tree.
        ldap.delete("uid=" + dave + "," + PEOPLE);
    }

    @Test
    public void statusesAndCalendarOfAUserThatUpdateUsersDeletedLeaveTheUserOut() throws Exception {
        String erin = "erin" + S;
        String dn = "uid=" + erin + "," + PEOPLE;
        ldap.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: " + erin, "cn: Erin", "sn: E",
            "userPassword: erin-pw");
        assertEquals(200, Http.call("GET", "/security/user/whoami", (String) null, erin, "erin-pw").status);
        // Gives this user Administrator in System Team (the space encoded as %20) before the calls
        // below that run with her credentials.
        assertEquals(204, Http.put("/cli/teamsecurity/users?team=System%20Team&user=" + erin + "&role=Administrator",
            null).status);
        // Application, environment and empty process, made as admin, along with the request body
        // for running the process.
        JSONObject run = Jobs.processToRun("erins-app" + S);
        String component = "erins-comp" + S;
        Jobs.object(Http.put("/cli/component/create", new JSONObject().put("name", component)
            .put("description", "").put("importAutomatically", "false").put("useVfs", "true")
            .put("defaultVersionType", "FULL").toString()));
        String version = Jobs.object(Http.post("/cli/version/createVersion?component=" + component + "&name=1.0",
            null)).getString("id");
        String snapshot = Jobs.object(Http.put("/cli/snapshot/createSnapshot", new JSONObject().put("name", "snap")
            .put("application", run.getString("application")).toString())).getString("id");
        // Status names carry the suffix S, so each run makes new ones. Each status is then added
        // as this user: passed to the version, gold to the snapshot.
        Jobs.object(Http.post("/cli/status/createStatus?type=version&status=passed" + S, null));
        Jobs.object(Http.post("/cli/status/createStatus?type=snapshot&status=gold" + S, null));
        assertEquals(204, Http.call("PUT", "/cli/version/addStatus?version=" + version + "&status=passed" + S,
            (String) null, erin, "erin-pw").status);
        assertEquals(200, Http.call("PUT", "/cli/snapshot/addStatusToSnapshot?snapshot=" + snapshot
            + "&statusName=gold" + S, (String) null, erin, "erin-pw").status);
        // The calendar window opens a minute before the request and, below, closes a minute after
        // the update, so the request's entry falls inside it.
        long from = System.currentTimeMillis() - 60000;
        Http requested = Http.call("PUT", "/cli/applicationProcessRequest/request", run.toString(), erin, "erin-pw");
        String request = Jobs.object(requested).getString("requestId");

        // Deletes the user from the tree and runs updateUsers on the setup realm. Each record she
        // touched must then lack her: the version's latest status, the first element of each
        // status list (one status was added to each), and the request in the calendar.
        ldap.delete(dn);
        String realm = authenticationRealmIds.get(0);
        Http updated = Http.put("/security/authenticationRealm/" + realm + "/updateUsers", null);
        assertEquals(updated.toString(), 200, updated.status);
        assertFalse(Jobs.object(Http.get("/rest/deploy/version/" + version)).getJSONObject("latestStatus").has("user"));
        assertFalse(Jobs.array(Http.get("/rest/deploy/version/" + version + "/status")).getJSONObject(0).has("user"));
        assertFalse(Jobs.array(Http.get("/rest/deploy/snapshot/" + snapshot + "/status")).getJSONObject(0).has("user"));
        JSONArray entries = Jobs.object(Http.get("/rest/deploy/schedule/calendar/" + from + "/"
            + (System.currentTimeMillis() + 60000))).getJSONArray("entries");
        // Looks for the entry whose request id matches. Both the embedded request and the entry
        // fetched on its own must lack userName, and the test returns on the first match.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject made = entry.optJSONObject("request");
            if (made != null && request.equals(made.getString("id"))) {
                assertFalse(made.has("userName"));
                assertFalse(Jobs.object(Http.get("/rest/calendar/entry/" + entry.getString("id"))).has("userName"));
                return;
            }
        }
        // Reached only when no entry in the window matched the request.
        assertTrue("no entry of the request: " + entries, false);
    }

    /**
     * Properties of a search-bind realm: bind as the extra account from setup, search under PEOPLE
     * with the uid filter, and read cn and mail as the name and email.
     */
    private static Map<String, String> searchBindProperties() {
        Map<String, String> properties = new TreeMap<String, String>();
        properties.put("url", url);
        properties.put("connection-name", "cn=Directory Manager");
        properties.put("connection-password", "manager-secret");
        properties.put("user-base", PEOPLE);
        properties.put("user-search", "(uid={0})");
        properties.put("name-attribute", "cn");
        properties.put("email-attribute", "mail");
        return properties;
    }

    /**
     * Posts a login realm tied to the authorization realm from setup, so authorizationRealmId must
     * already be set. The new id is recorded for teardown before it is returned.
     */
    private static String createAuthenticationRealm(String name, Map<String, String> properties)
            throws Exception {
        Http created = Http.post("/security/authenticationRealm", new JSONObject()
            .put("name", name)
            .put("loginClassName", "com.torrotix.security.authentication.ldap.LdapLoginModule")
            .put("authorizationRealms", new JSONArray().put(authorizationRealmId))
            .put("properties", new JSONObject(properties))
            .toString());
        assertEquals(created.toString(), 200, created.status);
        String id = new JSONObject(created.body).getString("id");
        authenticationRealmIds.add(id);
        return id;
    }

    /**
     * Collects one field, e.g. id or name, of every member of the named group; any answer other
     * than 200 fails the test.
     */
    private static List<String> members(String group, String field) throws Exception {
        Http members = Http.get("/security/group/" + group + "/members");
        assertEquals(members.toString(), 200, members.status);
        JSONArray list = new JSONArray(members.body);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            values.add(list.getJSONObject(i).getString(field));
        }
        return values;
    }

    @Test
    public void aMatchingGroupEntryWithoutTheGroupNameAttributeIsSkippedAtLogin() throws Exception {
        String frank = "frank" + S;
        String dn = "uid=" + frank + "," + PEOPLE;
        ldap.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: " + frank, "cn: Frank", "sn: F",
            "userPassword: frank-pw");
        // This entry under ou=groups matches the member filter but has no cn, the group-name
        // attribute; extensibleObject lets an organizational unit carry member. Login must still
        // succeed, and the user must still land in the real group below.
        ldap.add("dn: ou=nameless" + S + ",ou=groups," + BASE, "objectClass: organizationalUnit",
            "objectClass: extensibleObject", "ou: nameless" + S, "member: " + dn);
        ldap.add("dn: cn=franks" + S + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: franks" + S,
            "member: " + dn);

        Http whoami = Http.call("GET", "/security/user/whoami", (String) null, frank, "frank-pw");
        assertEquals(whoami.toString(), 200, whoami.status);
        assertTrue(members("franks" + S, "name").contains(frank));
        // Removes the three entries this test added, the groups before the user they list.
        ldap.delete("cn=franks" + S + ",ou=groups," + BASE);
        ldap.delete("ou=nameless" + S + ",ou=groups," + BASE);
        ldap.delete(dn);
    }
}
