/*
 * Checks server features that act on their own after a setting changes. History clean-up removes
 * the request of a deleted environment, both on demand and at a scheduled minute; artifact
 * clean-up keeps a set number of versions; a notification entry is read back; a scheduled report
 * is mailed through a GreenMail SMTP server. Settings go in through the CLI's
 * setSystemConfiguration or through PUT /cli/systemConfiguration. Every test that changes a
 * server-wide setting puts it back in a finally block, because later tests share the server. The
 * waits poll with deadlines instead of sleeping a fixed time, since the clean-ups and the mail run
 * on the server's own schedule.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestServerProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * History clean-up switched on and timed through setSystemConfiguration, notification scheme
 * entries, and mail settings given at run time reaching an SMTP server on this machine, on the
 * test server (begun behind the licence check).
 */
public class CleanupAndNotificationTest {

    /**
     * The role id sent with the notification entry. The test expects the entry to read back with
     * roleName Administrator.
     */
    private static final String ADMINISTRATOR_ROLE_ID = "20000000000000000000000000010001";
    /**
     * The realm id given to the user created for the mailed report.
     */
    private static final String INTERNAL_REALM_ID = "20000000000000000000000000000001";

    @Test
    public void historyCleanupRunOnRequestDeletesTheRunsOfADeletedEnvironment() throws Exception {
        // Taken before anything is made, so the clean-up record read later must have started at or
        // after this moment.
        long start = System.currentTimeMillis();
        String requestId = requestOnDeletedEnvironment();
        // Switches history clean-up on with a duration of 1. The finally block switches it off
        // again, so other tests keep their history.
        setSystemConfiguration(new JSONObject().put("historyCleanupEnabled", true).put("historyCleanupDuration", 1));
        try {
            JSONObject settings = new JSONObject(Http.get("/cli/systemConfiguration").body);
            assertTrue(settings.toString(), settings.getBoolean("historyCleanupEnabled"));
            assertEquals(1, settings.getInt("historyCleanupDuration"));

            assertEquals(200, Http.post("/rest/historyCleanup/runCleanupNow", null).status);
            // The clean-up can finish after the POST has returned, so the request's status is
            // polled until it answers 404, for up to 60 seconds.
            awaitDeleted(requestId, 60);
            JSONObject record = new JSONObject(Http.get("/rest/historyCleanupRecord/latest").body);
            // The latest record must belong to this run: it started no earlier than the test and
            // deleted at least one deployment.
            assertTrue(record.toString(), record.getLong("dateCleanupStarted") >= start);
            assertTrue(record.toString(), record.getInt("deploymentsDeleted") >= 1);
        }
        finally {
            // Only historyCleanupEnabled is sent, so the duration keeps the value this test set.
            Http.put("/cli/systemConfiguration", new JSONObject().put("historyCleanupEnabled", false).toString());
        }
    }

    @Test
    public void historyCleanupRunsAtTheTimeItIsSetTo() throws Exception {
        String requestId = requestOnDeletedEnvironment();
        Calendar at = Calendar.getInstance();
        // Schedules the clean-up for the next minute, or for the minute after when fewer than 15
        // seconds are left, so the time has not already passed when the setting lands. For
        // example, at 10:20:50 it picks 10:22, and at 10:20:10 it picks 10:21. Calendar.add
        // carries the change over into the hour and the day.
        at.add(Calendar.MINUTE, at.get(Calendar.SECOND) < 45 ? 1 : 2);
        setSystemConfiguration(new JSONObject().put("historyCleanupEnabled", true).put("historyCleanupDuration", 1)
            .put("historyCleanupHour", at.get(Calendar.HOUR_OF_DAY)).put("historyCleanupMinute", at.get(Calendar.MINUTE)));
        try {
            // Just after the setting is saved the request must still exist, so its later 404 comes
            // from the timed run and not from saving the setting.
            assertEquals(200, Http.get("/cli/applicationProcessRequest/requestStatus?request=" + requestId).status);
            // The 180 seconds cover waiting out the chosen minute as well as the run itself.
            awaitDeleted(requestId, 180);
        }
        finally {
            Http.put("/cli/systemConfiguration", new JSONObject().put("historyCleanupEnabled", false).toString());
        }
    }

    @Test
    public void notificationEntrySavedAndReadBack() throws Exception {
        // nanoTime keeps the scheme name unique on the shared server.
        String name = "scheme-" + System.nanoTime();
        Http scheme = Http.put("/rest/notification/notificationScheme",
            new JSONObject().put("name", name).put("description", "made by a test").toString());
        assertEquals(scheme.toString(), 200, scheme.status);
        String schemeId = new JSONObject(scheme.body).getString("id");

        Http entry = Http.put("/rest/notification/notificationEntry", new JSONObject()
            .put("notificationSchemeId", schemeId).put("resourceTypeName", "Application")
            .put("roleId", ADMINISTRATOR_ROLE_ID).put("type", "PROCESS_FAILURE")
            .put("templateName", "ProcessFailed-" + name).toString());
        assertEquals(entry.toString(), 200, entry.status);

        Http entries = Http.get("/rest/notification/notificationScheme/" + schemeId + "/entries");
        assertEquals(entries.toString(), 200, entries.status);
        JSONArray list = new JSONArray(entries.body);
        // The scheme is new, so its one entry must be the entry just saved.
        assertEquals(entries.body, 1, list.length());
        JSONObject saved = list.getJSONObject(0);
        assertEquals("ProcessFailed-" + name, saved.getString("templateName"));
        assertEquals("PROCESS_FAILURE", saved.getString("type"));
        assertEquals("Application", saved.getString("resourceTypeName"));
        assertEquals("Administrator", saved.getString("roleName"));
    }

    @Test
    public void scheduledReportIsMailedThroughMailSettingsGivenAtRunTime() throws Exception {
        // The SMTP server listens on a free port of the loopback address. The server's mail
        // settings are pointed at it below.
        GreenMail smtp = new GreenMail(new ServerSetup(TestServerProcess.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            String user = "reporter" + System.nanoTime();
            String password = "pw-" + user;
            // The report is made by a new user, so its mail should go to that user's address,
            // which the test checks as the first recipient.
            Http created = Http.post("/security/user", new JSONObject().put("name", user).put("password", password)
                .put("email", user + "@mail.test").put("authenticationRealm", INTERNAL_REALM_ID).toString());
            assertEquals(created.toString(), 200, created.status);
            // Puts the user into System Team as Administrator (%20 is an encoded space) before the
            // next calls are made with the user's own credentials.
            assertEquals(204, Http.put("/cli/teamsecurity/users?user=" + user
                + "&team=System%20Team&role=Administrator", null).status);
            // The mail host, port and sender are given at run time, so the server's mail goes to
            // this SMTP server.
            setSystemConfiguration(new JSONObject().put("deployMailHost", "127.0.0.1")
                .put("deployMailPort", smtp.getSmtp().getPort()).put("deployMailSender", "deploy@mail.test"));

            String application = "app-" + user;
            // The application is created with the new user's credentials. The mail text is later
            // expected to contain its quoted name followed by a comma.
            assertEquals(200, Http.call("PUT", "/cli/application/create",
                new JSONObject().put("name", application).toString(), user, password).status);
            String report = "report-" + user;
            Http saved = Http.call("PUT", "/rest/report", new JSONObject().put("name", report)
                .put("description", "").put("properties", new JSONArray())
                .put("reportType", "com.torrotix.ds.subsys.report.domain.security_report.application."
                    + "SecurityReportApplication").toString(), user, password);
            assertEquals(saved.toString(), 200, saved.status);
            // Schedules the report with recurrence pattern D and a start date of now. The test
            // then waits up to 120000 ms for one mail.
            Http scheduled = Http.call("PUT", "/rest/report/" + report + "/scheduledReport", new JSONObject()
                .put("stopSchedulingReport", false).put("recurrencePattern", "D")
                .put("startDate", System.currentTimeMillis()).toString(), user, password);
            assertEquals(scheduled.toString(), 200, scheduled.status);

            assertTrue("no mail reached the SMTP server", smtp.waitForIncomingEmail(120000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(user + "@mail.test", mail.getAllRecipients()[0].toString());
            assertTrue(mail.getSubject(), mail.getSubject().endsWith(report));
            String text = GreenMailUtil.getWholeMessage(mail);
            // The attachment's file name begins with the report name and a dash.
            assertTrue(text, text.contains("filename=" + report + "-"));
            assertTrue(text, text.contains("\"" + application + "\","));
        }
        finally {
            // Clearing deployMailHost resets the mail setting for later tests. Stopping the SMTP
            // server frees its port even when an assertion failed.
            Http.put("/cli/systemConfiguration", new JSONObject().put("deployMailHost", "").toString());
            smtp.stop();
        }
    }

    @Test
    public void artifactCleanupWithCountToKeepOneKeepsTheNewestVersion() throws Exception {
        String component = "CompX" + System.nanoTime();
        // cleanupCountToKeep is 1 for this component, so only one version should stay unarchived.
        assertEquals(200, Http.put("/cli/component/create", new JSONObject().put("name", component)
            .put("description", "").put("importAutomatically", "false").put("useVfs", "true")
            .put("defaultVersionType", "FULL").put("cleanupCountToKeep", 1).toString()).status);
        String[] versions = new String[3];
        // Versions 1.0, 1.1 and 1.2 are made in that order, so versions[2] is the newest.
        for (int i = 0; i < 3; i++) {
            versions[i] = ComponentJobsTest.createVersion(component, "1." + i).getString("id");
        }
        // days to keep 0: the count alone decides
        assertEquals(204, Http.put("/cli/systemConfiguration", new JSONObject().put("cleanupDaysToKeep", 0).toString())
            .status);
        try {
            // This clean-up is started with a GET, where the history clean-up uses a POST.
            assertEquals(200, Http.get("/rest/cleanup/runCleanupNow").status);
            long deadline = System.currentTimeMillis() + 60000;
            // Polls every second until the oldest or the newest version is archived, or until 60
            // seconds pass. The assertions then expect both older versions archived and the newest
            // one kept.
            while (!archived(versions[0]) && !archived(versions[2]) && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
            }
            assertTrue(archived(versions[0]));
            assertTrue(archived(versions[1]));
            assertFalse(archived(versions[2]));
        }
        finally {
            // Sets cleanupDaysToKeep to -1 when the test ends, whatever the outcome.
            Http.put("/cli/systemConfiguration", new JSONObject().put("cleanupDaysToKeep", -1).toString());
        }
    }

    /**
     * Reads the version's archived flag through the UI route.
     */
    private static boolean archived(String versionId) throws Exception {
        return new JSONObject(Http.get("/rest/deploy/version/" + versionId).body).getBoolean("archived");
    }

    /** Settings saved with the client's setSystemConfiguration. */
    private static void setSystemConfiguration(JSONObject settings) throws Exception {
        // The client reads the settings from a file, so they go through a temporary JSON file. The
        // file is removed before the exit code is checked.
        Path json = Files.createTempFile("settings", ".json");
        Files.write(json, settings.toString().getBytes(StandardCharsets.UTF_8));
        Cli saved = Cli.run("setSystemConfiguration", json.toString());
        Files.delete(json);
        assertEquals(saved.toString(), 0, saved.exitCode);
    }

    /**
     * A run of an application process on a new environment (it fails to start there: the
     * environment has no resources), then the environment deleted. Returns the request's id.
     */
    private static String requestOnDeletedEnvironment() throws Exception {
        String application = "cleanup-" + System.nanoTime();
        assertEquals(200, Http.put("/cli/application/create", new JSONObject().put("name", application).toString())
            .status);
        assertEquals(200, Http.put("/cli/environment/createEnvironment?application=" + application + "&name=env",
            null).status);
        // Makes the process that the request below runs; the request names it process.
        Jobs.processOfNoSteps(application);
        Http request = Http.put("/cli/applicationProcessRequest/request", new JSONObject()
            .put("application", application).put("applicationProcess", "process").put("environment", "env").toString());
        assertEquals(request.toString(), 200, request.status);
        // The request id is read now because, once the environment is gone, it is the only handle
        // on the request.
        String requestId = new JSONObject(request.body).getString("requestId");
        // Deleting the environment leaves the request behind, and that is the request history
        // clean-up is expected to remove.
        assertEquals(204, Http.delete("/cli/environment/deleteEnvironment?application=" + application
            + "&environment=env").status);
        return requestId;
    }

    private static void awaitDeleted(String requestId, int seconds) throws Exception {
        // seconds is widened to long before the multiplication, so a large wait does not overflow
        // int. For example, 180 gives 180000 ms.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        Http status;
        // Each poll keeps its reply, so the final assertion can show the last status seen.
        while ((status = Http.get("/cli/applicationProcessRequest/requestStatus?request=" + requestId)).status != 404
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
        // After the deadline the last reply decides: anything but 404 fails and shows that reply.
        assertEquals("the request is still there: " + status, 404, status.status);
    }
}
