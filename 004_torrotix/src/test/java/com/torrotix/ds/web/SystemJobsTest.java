/*
 * Exercises server-wide administration over HTTP on the shared test server: agent pools,
 * automation plugins, the security report in its ad hoc and shared forms, post-processing scripts,
 * the release sync feed, audit entries, system configuration, network relays and blob storage.
 * Each test creates its own objects under names from Jobs.unique so it can run beside others on
 * the same server. It then reads them back through a list or a second endpoint. The static helpers
 * turn a response into a JSON object or array, and named picks the entry with a given name or
 * null, which the checks after deletes rely on.
 */
package com.torrotix.ds.web;

import static com.torrotix.ds.web.Jobs.array;
import static com.torrotix.ds.web.Jobs.named;
import static com.torrotix.ds.web.Jobs.object;
import static com.torrotix.ds.web.Jobs.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestPlugins;
import com.torrotix.ds.TestServerProcess;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Server-wide jobs on the test server (begun behind the licence check): agent pools, plugins,
 * reports, post-processing scripts, the release feed, the audit log, the system configuration and
 * the blob store, over /rest and /cli as the UI, the CLI and other tools call them.
 */
public class SystemJobsTest {

    /**
     * Report type used by both report tests, sent as the type query parameter and as reportType.
     */
    private static final String SECURITY_REPORT =
        "com.torrotix.ds.subsys.report.domain.security_report.application.SecurityReportApplication";

    @Test
    public void agentPoolIsCreatedAndDeleted() throws Exception {
        String name = unique("pool");
        JSONObject created = object(Http.put("/cli/agentPool/createAgentPool", new JSONObject().put("name", name)
            .put("description", "no agents yet").put("agents", new JSONArray()).toString()));

        // The info call uses PUT with no body, and the id it returns must match the one from
        // creation.
        JSONObject read = object(Http.put("/cli/agentPool/info?pool=" + name, null));
        assertEquals(created.getString("id"), read.getString("id"));
        assertEquals("no agents yet", read.getString("description"));
        assertEquals(0, read.getJSONArray("agents").length());
        assertNotNull(named(array(Http.get("/cli/agentPool")), name));

        // Delete answers 204, after which the pool is gone from the list.
        assertEquals(204, Http.delete("/cli/agentPool/deleteAgentPool?pool=" + name).status);
        assertNull(named(array(Http.get("/cli/agentPool")), name));
    }

    @Test
    public void pluginIsLoadedListedAndUpgraded() throws Exception {
        String id = unique("plugin");
        // TestPlugins.load(id, n) loads version n under the same plugin id. The first load must
        // report versionNumber 1 and expose exactly one command.
        JSONObject first = object(TestPlugins.load(id, 1));
        assertEquals(1, first.getInt("versionNumber"));
        JSONArray commands = array(Http.get("/rest/plugin/automationPlugin/" + first.getString("id") + "/commands"));
        assertEquals(1, commands.length());
        assertEquals("Run script", commands.getJSONObject(0).getString("name"));

        // Loading version 2 under the same id upgrades it: the listed entry for id now carries the
        // second load's id and versionNumber 2.
        JSONObject second = object(TestPlugins.load(id, 2));
        assertEquals("2.0", second.getString("version"));
        JSONObject listed = named(array(Http.get("/rest/plugin/automationPlugin")), id);
        assertEquals(second.getString("id"), listed.getString("id"));
        assertEquals(2, listed.getInt("versionNumber"));
    }

    @Test
    public void adHocReportListsWhoMayDoWhat() throws Exception {
        String user = unique("reader");
        // The new user administers a team that is then attached to the application, which is what
        // should put the user under View Applications in that application's row.
        Jobs.user(user, "secret-" + user);
        String team = Jobs.teamWithAdministrator(user);
        String application = Jobs.application(unique("reported")).getString("name");
        Http.put("/cli/application/teams?application=" + application + "&team=" + team, null);

        // The rows sit in the first element of items, one object per application; the loop keeps
        // the last one whose application matches.
        JSONArray rows = object(Http.get("/rest/report/adHoc?type=" + SECURITY_REPORT)).getJSONArray("items")
            .getJSONArray(0);
        JSONObject row = null;
        for (int i = 0; i < rows.length(); i++) {
            if (application.equals(rows.getJSONObject(i).getString("application"))) {
                row = rows.getJSONObject(i);
            }
        }
        assertNotNull(rows.toString(), row);
        assertTrue(row.toString(), row.getString("View Applications").contains(user));

        Http csv = Http.get("/rest/report/adHoc/csv?type=" + SECURITY_REPORT);
        assertEquals(200, csv.status);
        assertTrue(csv.body, csv.body.startsWith("\"application\","));
        // The leading newline skips the header and finds the row that begins with the quoted
        // application name. Searching for the next newline from index 1 ends that row, so the user
        // check is limited to it. The row must exist, or substring(-1) throws.
        String line = csv.body.substring(csv.body.indexOf("\n\"" + application + "\","));
        assertTrue(csv.body, line.substring(0, line.indexOf('\n', 1)).contains(user));
    }

    @Test
    public void sharedReportKeepsItsOwnerForOtherReaders() throws Exception {
        String user = unique("sharer");
        Jobs.user(user, "secret-" + user);
        Jobs.teamWithAdministrator(user);
        String report = unique("shared");
        // Created with the new user's own credentials rather than admin's, so that user becomes
        // the owner.
        object(Http.call("PUT", "/rest/report", new JSONObject().put("name", report).put("description", "")
            .put("shared", true).put("properties", new JSONArray()).put("reportType", SECURITY_REPORT).toString(),
            user, "secret-" + user));

        // Read back through Http.get rather than as the creator, the shared report must still name
        // its creator as owner.
        assertEquals(user, object(Http.get("/rest/report/shared/" + report)).getString("owner"));
    }

    @Test
    public void postProcessingScriptIsSavedChangedAndDeleted() throws Exception {
        String name = unique("script");
        JSONObject created = object(Http.put("/rest/script/postprocessing", new JSONObject().put("name", name)
            .put("description", "sets the status").put("body", "properties.put('Status', 'Success');")
            .toString()));
        String id = created.getString("id");
        assertEquals("sets the status", object(Http.get("/rest/script/postprocessing/" + id))
            .getString("description"));

        // Sending the existing id changes that script instead of creating another one; description
        // is left out here.
        object(Http.put("/rest/script/postprocessing", new JSONObject().put("id", id).put("name", name)
            .put("body", "properties.put('Status', 'Failure');").toString()));
        assertEquals("properties.put('Status', 'Failure');",
            named(array(Http.get("/rest/script/postprocessing")), name).getString("body"));

        assertEquals(204, Http.delete("/rest/script/postprocessing/" + id).status);
        assertNull(named(array(Http.get("/rest/script/postprocessing")), name));
    }

    @Test
    public void releaseFeedListsWhatChangedSinceItsLastCall() throws Exception {
        String before = Jobs.application(unique("old")).getString("name");
        JSONObject changed = Jobs.application(unique("changed"));
        // The server's own clock marks the cut, so skew between test and server clocks does not
        // matter. The 5 ms pause keeps the later edits strictly after it.
        long since = object(Http.get("/rest/release/integrationVersion")).getLong("currentTime");
        Thread.sleep(5);
        object(Http.put("/rest/deploy/application", new JSONObject().put("existingId", changed.getString("id"))
            .put("name", changed.getString("name")).put("description", "changed").toString()));
        String application = Jobs.application(unique("new")).getString("name");
        String environment = unique("env");
        assertEquals(200, Http.put("/cli/environment/createEnvironment?application=" + application + "&name="
            + environment, null).status);

        JSONArray applications = array(Http.get("/rest/release/syncApplications?modifiedAfter=" + since));
        assertNotNull(applications.toString(), named(applications, application));
        assertNotNull(named(applications, changed.getString("name")));
        // An application created before the cut and not touched since is left out, while the one
        // edited after the cut is listed.
        assertNull(named(applications, before));
        JSONObject listed = named(array(Http.get("/rest/release/environments?modifiedAfter=" + since)),
            environment);
        assertNotNull(listed);
        // The environment's applicationId must be the id of the application it was created in.
        assertEquals(named(applications, application).getString("id"), listed.getString("applicationId"));
    }

    @Test
    public void auditLogRecordsWhoMadeAUser() throws Exception {
        String user = unique("audited");
        Jobs.user(user, "secret-" + user);
        // Filters on objName equal to the new user's name; because the name is unique, exactly one
        // entry is expected.
        String filter = "?filterFields=objName&filterValue_objName=" + user;

        JSONArray entries = array(Http.get("/rest/auditentry" + filter));
        assertEquals(entries.toString(), 1, entries.length());
        JSONObject entry = entries.getJSONObject(0);
        assertEquals("Create", entry.getString("eventType"));
        assertEquals("SecurityUser", entry.getString("objType"));
        assertEquals("admin", entry.getString("userName"));
        assertEquals("Success", entry.getString("status"));

        Http csv = Http.get("/rest/auditentry/csv" + filter);
        assertEquals(200, csv.status);
        // The CSV row repeats the same fields, each quoted, in this order.
        assertTrue(csv.body, csv.body.contains("\"admin\",\"Create\",\"Create SecurityUser\",\"SecurityUser\",\""
            + user + "\",\"Success\""));
    }

    @Test
    public void systemConfigurationIsSetThenRead() throws Exception {
        // Keeps the current value so the finally block can restore it whether or not the
        // assertions pass, leaving the shared server as it was.
        String before = object(Http.get("/cli/systemConfiguration")).getString("externalUserURL");
        String url = "http://" + unique("deploy") + ".example.test/";
        try {
            assertEquals(204, Http.put("/cli/systemConfiguration",
                new JSONObject().put("externalUserURL", url).toString()).status);
            assertEquals(url, object(Http.get("/cli/systemConfiguration")).getString("externalUserURL"));
            // The /cli and /rest readings must both show the new value.
            assertEquals(url, object(Http.get("/rest/system/configuration")).getString("externalUserURL"));
        }
        finally {
            Http.put("/cli/systemConfiguration", new JSONObject().put("externalUserURL", before).toString());
        }
    }

    @Test
    public void networkRelayIsSavedOnAPortAbove61440() throws Exception {
        // Port 62000 lies above 61440, the case the test name covers; the relay is saved inactive
        // so nothing has to be reachable.
        JSONObject saved = object(Http.put("/rest/network/networkRelay", new JSONObject().put("name", unique("relay"))
            .put("active", false).put("host", "relay.example.test").put("port", 62000).toString()));
        assertEquals(62000, saved.getInt("port"));
        // This delete answers 200, unlike the 204 of the pool and script deletes.
        assertEquals(200, Http.delete("/rest/network/networkRelay/" + saved.getString("id")).status);
    }

    @Test
    public void blobIsStoredReadBackAndAWrongDigestRefused() throws Exception {
        byte[] content = unique("blob content").getBytes(StandardCharsets.UTF_8);
        // The content is passed through HashInjectingInputStream with a SHA-256 digest, and the
        // bytes it yields are what gets posted. The read-back below must equal the plain content,
        // not these posted bytes.
        byte[] sent = IO.read(new HashInjectingInputStream(new ByteArrayInputStream(content),
            MessageDigest.getInstance("SHA-256")));

        Http added = addBlob(sent);
        assertEquals(added.toString(), 201, added.status);
        // The Location header must end with the id given in X-Codestation-Blob-ID, and a GET on
        // that location returns the content.
        String location = added.connection.getHeaderField("Location");
        assertTrue(location, location.endsWith("/rest/bm/blob/" + added.connection.getHeaderField(
            "X-Codestation-Blob-ID")));
        Http read = Http.get(location);
        assertEquals(200, read.status);
        assertArrayEquals(content, read.bytes);

        // Flipping the low bit of the first byte makes the posted bytes disagree with their
        // digest, so the same post is refused with 400.
        sent[0] ^= 1;
        assertEquals(400, addBlob(sent).status);
    }

    private static Http addBlob(byte[] sent) throws Exception {
        // Posts raw bytes with explicit admin credentials and a header naming SHA-256 as the
        // digest algorithm.
        return Http.call("POST", "/rest/bm/addBlob", sent, "application/octet-stream", "admin",
            TestServerProcess.ADMIN_PASSWORD, "X-Codestation-Digest-Algorithm", "SHA-256");
    }

    @Test
    public void reportThatDoesNotExistIsNotFound() throws Exception {
        String name = unique("no-report");
        // Both the results and the CSV forms answer 404 for a report name that was never created.
        assertEquals(404, Http.get("/rest/report/" + name + "/results").status);
        assertEquals(404, Http.get("/rest/report/" + name + "/csv").status);
    }
}
