/*
 * Runs generic and application processes on the shared test server through one test agent, and
 * checks their results, logs, properties, clipboard entries and calendar recurrences. The class
 * loads the plugin and starts the agent once, before any test, and stops the agent after all of
 * them. Generic processes are run by runOnTheAgent on a fresh resource group bound to that agent.
 * Application tests use a Deployment built from the agent name and plugin. Most tests then poll
 * until the request closes and read its trace, and helpers pick out the request's task, its
 * component runs or the environment's recurrences from the server's lists. Names come from unique,
 * so a test does not see the data of other tests or of earlier runs on the same server.
 */
package com.torrotix.ds.web;

import static com.torrotix.ds.web.AgentProcessJobsTest.awaitClosed;
import static com.torrotix.ds.web.AgentProcessJobsTest.graph;
import static com.torrotix.ds.web.Jobs.array;
import static com.torrotix.ds.web.Jobs.named;
import static com.torrotix.ds.web.Jobs.object;
import static com.torrotix.ds.web.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestPlugins;
import com.torrotix.ds.web.AgentProcessJobsTest.Deployment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Process runs and deployments on the stand-in agent, on the test server (begun behind the licence
 * check): generic processes with a manual task and with a plugin step, an application process that
 * deploys two versions and is repeated, the step clipboard and a daily recurring deployment and its
 * versions.
 */
public class ProcessRunJobsTest {

    /**
     * Unique plugin name, loaded at version 1 in startAgent. Plugin steps and each Deployment
     * refer to the plugin by this name and version 1.
     */
    private static final String PLUGIN = unique("run-plugin");
    /**
     * Shared by every test of the class: set in startAgent and stopped in stopAgent.
     */
    private static TestAgent agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        // The plugin has to be on the server before any process names it; a status other than 200
        // fails the class setup, and the message carries the whole response.
        Http loaded = TestPlugins.load(PLUGIN, 1);
        assertEquals(loaded.toString(), 200, loaded.status);
        agent = TestAgent.start(unique("run-agent"));
        // Tests start only once the server reports the agent ONLINE, so the first run has an agent
        // to go to.
        agent.awaitStatus("ONLINE");
    }

    @AfterClass
    public static void stopAgent() {
        agent.stop();
    }

    @Test
    public void genericProcessWithAManualTaskSucceedsOnceTheTaskIsClosed() throws Exception {
        // Manual task for admin with no required comment and no property definitions, so a close
        // that carries only a comment is enough to let it finish.
        JSONObject task = new JSONObject().put("type", "manualTask").put("name", "confirm")
            .put("templateName", "TaskCreated").put("userNames", "admin").put("commentRequired", false)
            .put("propDefs", new JSONArray()).put("children", new JSONArray());
        // The working directory is built from the resource's work.dir property, so it resolves on
        // whichever resource the run is given.
        JSONObject process = object(Http.put("/cli/process/create", new JSONObject().put("name", unique("generic"))
            .put("description", "made by a test").put("workingDir", "${p:resource/work.dir}/generic")
            .put("rootActivity", graph(task)).toString()));

        String request = runOnTheAgent(process);
        // Blocks for up to a minute until the task shows up in admin's list; the process waits on
        // it until it is closed.
        String taskId = awaitTaskOf(request);
        // Closing the task is what lets the request reach its end; without it awaitClosed would
        // time out.
        assertEquals(200, Http.put("/rest/approval/task/" + taskId + "/close",
            new JSONObject().put("comment", "done").toString()).status);

        // Polls the request until its state field shows it closed; only then is result final.
        JSONObject run = awaitClosed("/rest/process/request/" + request, "state");
        assertEquals(run.toString(), "SUCCEEDED", run.getString("result"));
    }

    @Test
    public void manualTaskKeepsTheValueOfAnAllowedValueWhoseLabelDiffers() throws Exception {
        // One allowed value whose value "a" differs from its label "Label A", so the test can tell
        // whether either one got lost or swapped.
        JSONObject choice = new JSONObject().put("name", "choice").put("type", "SELECT")
            .put("allowedValues", new JSONArray().put(new JSONObject().put("value", "a").put("label", "Label A")));
        JSONObject task = new JSONObject().put("type", "manualTask").put("name", "choose")
            .put("templateName", "TaskCreated").put("userNames", "admin").put("commentRequired", false)
            .put("propDefs", new JSONArray().put(choice)).put("children", new JSONArray());
        JSONObject process = object(Http.put("/cli/process/create", new JSONObject().put("name", unique("generic"))
            .put("workingDir", "${p:resource/work.dir}/generic").put("rootActivity", graph(task)).toString()));

        String request = runOnTheAgent(process);
        String taskId = awaitTaskOf(request);
        // The task list is read again to get the propDefs as the server returns them. The loop
        // keeps the entry whose id matches taskId, so tasks of other tests in the same list are
        // ignored.
        JSONArray tasks = array(Http.get("/rest/approval/task/tasksForUser"));
        JSONObject allowed = null;
        for (int i = 0; i < tasks.length(); i++) {
            if (taskId.equals(tasks.getJSONObject(i).getString("id"))) {
                allowed = named(tasks.getJSONObject(i).getJSONArray("propDefs"), "choice")
                    .getJSONArray("allowedValues").getJSONObject(0);
            }
        }
        // The task is closed before the checks, so the run does not stay open waiting on it if an
        // assertion fails.
        assertEquals(200, Http.put("/rest/approval/task/" + taskId + "/close",
            new JSONObject().put("comment", "done").toString()).status);
        // The server must return the value and the label separately, each unchanged.
        assertEquals(String.valueOf(allowed), "a", allowed.getString("value"));
        assertEquals(String.valueOf(allowed), "Label A", allowed.getString("label"));
    }

    @Test
    public void genericProcessWithAPluginStepSucceedsOnTheAgent() throws Exception {
        // Plugin step running the plugin's "Run script" command with script "echo run", without
        // failure allowed and without impersonation.
        JSONObject step = new JSONObject().put("type", "plugin").put("name", "step").put("pluginName", PLUGIN)
            .put("pluginVersion", 1).put("commandName", "Run script").put("allowFailure", false)
            .put("useImpersonation", false).put("children", new JSONArray())
            .put("properties", new JSONObject().put("script", "echo run"));
        // workingDir where the command's -t template shows it
        JSONObject process = object(Http.put("/cli/process/create", new JSONObject().put("name", unique("generic"))
            .put("workingDir", "${p:resource/work.dir}/${p:process.name}").put("rootActivity", graph(step))
            .toString()));

        // Runs the process on a new resource under the agent and waits for the request to close.
        JSONObject run = awaitClosed("/rest/process/request/" + runOnTheAgent(process), "state");
        assertEquals(run.toString(), "SUCCEEDED", run.getString("result"));
        // the edge to FINISH is ALWAYS, so the step's own result tells
        JSONObject ran = run.getJSONObject("trace").getJSONArray("children").getJSONObject(0);
        // Child 0 of the trace is the plugin step; its own result must also be SUCCEEDED, not just
        // the run's.
        assertEquals(ran.toString(), "SUCCEEDED", ran.getString("result"));
    }

    @Test
    public void applicationProcessDeploysTwoVersionsAndRunsAgainWhenRepeated() throws Exception {
        // New application, component, environment and component process for this test, on this
        // agent, with version 1.0 to deploy.
        Deployment d = new Deployment(agent.name, PLUGIN);
        // A second version, so that one request deploys two versions of the same component.
        object(Http.post("/cli/version/createVersion?component=" + d.component + "&name=2.0", null));
        // The request names both versions and sets one request property, greeting, which is
        // checked on the repeated request at the end.
        String first = object(Http.put("/cli/applicationProcessRequest/request", d.request("1.0", "2.0")
            .put("properties", new JSONObject().put("greeting", "hello")).toString())).getString("requestId");
        assertEquals("SUCCEEDED", awaitClosed("/cli/applicationProcessRequest/requestStatus?request=" + first,
            "status").getString("result"));

        // Component runs whose parent is the first request; componentRuns also fails unless each
        // one SUCCEEDED.
        JSONArray runs = componentRuns(d.component, first);
        // versionNames sorts, so the order in which the server lists the runs does not matter: the
        // expected list is always 1.0 then 2.0.
        assertEquals(runs.toString(), Arrays.asList("1.0", "2.0"), versionNames(runs));
        for (int i = 0; i < runs.length(); i++) {
            // The first child of each run's root trace is the component process step, named
            // "step".
            JSONObject step = runs.getJSONObject(i).getJSONObject("rootTrace").getJSONArray("children")
                .getJSONObject(0);
            assertEquals("step", step.getString("name"));
            assertEquals(step.toString(), "SUCCEEDED", step.getString("result"));
            // the agent posted the step's log to the server's external URL
            Http log = Http.get("/rest/logView/trace/" + step.getString("workflowTraceId") + "/"
                + step.getString("id") + "/stdOut.txt");
            // The log is fetched by the trace id and the step id; a 200 means the server holds the
            // agent's upload.
            assertEquals(log.toString(), 200, log.status);
            // The log must name this class's agent, which shows that this agent ran the step.
            assertTrue(log.body, log.body.contains("was run by the stand-in agent " + agent.name));
        }

        // A repeated request gets a new id, checked on the next line, and is awaited on its own.
        String again = object(Http.put("/cli/applicationProcessRequest/repeatRequest?request=" + first, null))
            .getString("requestId");
        assertNotEquals(first, again);
        assertEquals("SUCCEEDED", awaitClosed("/cli/applicationProcessRequest/requestStatus?request=" + again,
            "status").getString("result"));
        // only changed versions are deployed by default: 2.0 is still in the inventory, 1.0 was replaced
        assertEquals(Arrays.asList("1.0"), versionNames(componentRuns(d.component, again)));
        // The repeated request carries the greeting property given to the first request, although
        // the repeat call sends no body.
        JSONArray properties = object(Http.get("/rest/deploy/applicationProcessRequest/" + again + "/properties"))
            .getJSONArray("properties");
        assertEquals(properties.toString(), "hello", named(properties, "greeting").getString("value"));
    }

    @Test
    public void insightsMessageIsStillSentWhenThePostDeployUrlAnswersAnError() throws Exception {
        // Synchronized because the listener's handler threads add to it while the test thread
        // reads its size.
        List<String> insights = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system choose a free port; the real port is read back into base once the
        // listener has started.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every call with 500, so the post-deploy message meets an error.
        listener.createContext("/refused", e -> {
            while (e.getRequestBody().read() != -1) {
                // the message is read before the answer, so the client sees the status
            }
            e.sendResponseHeaders(500, -1);
            e.close();
        });
        // Records only the HTTP method of each insights call and answers 200 with no body.
        listener.createContext("/insights", e -> {
            insights.add(e.getRequestMethod());
            e.sendResponseHeaders(200, -1);
            e.close();
        });
        // The listener is stopped in finally, so the port is released even when an assertion
        // fails.
        listener.start();
        try {
            String base = "http://127.0.0.1:" + listener.getAddress().getPort();
            Deployment d = new Deployment(agent.name, PLUGIN);
            // Both message URLs point at the local listener: the plain post-deploy one at the
            // failing path, the insights one at the recording path.
            String id = object(Http.put("/cli/applicationProcessRequest/request", d.request("1.0")
                .put("properties", new JSONObject().put("post-deploy-put-url", base + "/refused")
                    .put("post-deploy-message", "done").put("insights-post-deploy-put-url", base + "/insights")
                    .put("insights-post-deploy-message", "{}")).toString())).getString("requestId");
            // The request still has to succeed although its post-deploy URL answered 500.
            assertEquals("SUCCEEDED", awaitClosed("/cli/applicationProcessRequest/requestStatus?request=" + id,
                "status").getString("result"));
            // the component run (which gets no post-deploy URL) and the application run each send it
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            // Waits for up to 30 seconds, in 200 ms steps, until two insights calls have arrived.
            while (insights.size() < 2 && System.nanoTime() < deadline) {
                Thread.sleep(200);
            }
            // Exactly two calls, both PUT. Fewer than two within the deadline, or a different
            // method, fails the check.
            assertEquals(Arrays.asList("PUT", "PUT"), insights);
        }
        finally {
            // Stops at once, without a grace period for exchanges still open.
            listener.stop(0);
        }
    }

    @Test
    public void secureApplicationProcessPropertyGivenAtTheRequestIsStoredSecureAndPatternsAreChecked()
            throws Exception {
        // Fresh fixture, so the property definitions added below do not reach other tests'
        // application processes.
        Deployment d = new Deployment(agent.name, PLUGIN);
        JSONObject request = d.request("1.0");
        // A secure property and a text property that must match h.*; each is saved on the
        // application process "deploy".
        for (JSONObject propDef : new JSONObject[] {new JSONObject().put("name", "secretProp").put("type", "SECURE"),
            new JSONObject().put("name", "host").put("type", "TEXT").put("pattern", "h.*")}) {
            // The process is read again on each pass, so savePropDef always gets the version the
            // server shows at that moment.
            JSONObject process = object(Http.get("/cli/applicationProcess/info?application=" + d.application
                + "&applicationProcess=deploy"));
            object(Http.put("/rest/deploy/applicationProcess/" + process.getString("id") + "/savePropDef",
                propDef.put("applicationProcessVersion", process.getInt("version")).toString()));
        }
        // Unique secret, so it can be found in the agent's output without matching text from other
        // tests.
        String secret = unique("Given-P");

        // "xyz" does not match h.*, so the request must be refused with a message that names the
        // property and the value.
        Http refused = Http.put("/cli/applicationProcessRequest/request", request.put("properties",
            new JSONObject().put("secretProp", secret).put("host", "xyz")).toString());
        assertTrue(refused.toString(), refused.status != 200
            && refused.body.contains("Property host was given an invalid value: xyz."));

        // The same request object is reused: put replaces the properties, and "h1" matches the
        // pattern.
        String id = object(Http.put("/cli/applicationProcessRequest/request", request.put("properties",
            new JSONObject().put("secretProp", secret).put("host", "h1")).toString())).getString("requestId");
        assertEquals("SUCCEEDED", awaitClosed("/cli/applicationProcessRequest/requestStatus?request=" + id,
            "status").getString("result"));
        Http properties = Http.get("/rest/deploy/applicationProcessRequest/" + id + "/properties");
        // The request's stored properties show the secure value only as "****".
        assertEquals(properties.body, "****", named(object(properties).getJSONArray("properties"), "secretProp")
            .getString("value"));
        // The plain secret, followed by a newline, must still reach the agent in full.
        assertTrue(agent.output(), agent.output().contains("secure value " + secret + "\n"));
    }

    @Test
    public void copiedStepIsListedOnTheClipboard() throws Exception {
        Deployment d = new Deployment(agent.name, PLUGIN);
        // First child of the root activity of version 1 of the fixture's component process, which
        // is the step to copy.
        JSONObject step = object(Http.get("/rest/deploy/componentProcess/" + d.processId + "/1"))
            .getJSONObject("rootActivity").getJSONArray("children").getJSONObject(0);
        String label = unique("copied");
        // The step is copied under a unique label; the owner id and version are those of the
        // component process it came from.
        object(Http.put("/rest/copiedStep", new JSONObject().put("label", label).put("activityId", step.getString("id"))
            .put("ownerId", d.processId).put("ownerVersion", 1).put("processType", "COMPONENT").toString()));

        JSONObject copied = null;
        // Clipboard of admin; the entry with the label is picked out, and copied stays null if it
        // is not there.
        JSONArray clipboard = array(Http.get("/rest/copiedStep/user/admin"));
        for (int i = 0; i < clipboard.length(); i++) {
            if (label.equals(clipboard.getJSONObject(i).getString("label"))) {
                copied = clipboard.getJSONObject(i).getJSONObject("activity");
            }
        }
        assertEquals(clipboard.toString(), "step", copied.getString("name"));
        // The copied activity keeps the fixture step's script property.
        assertEquals("echo deployed", copied.getJSONObject("properties").getString("script"));
    }

    @Test
    public void dailyRecurringDeploymentIsSavedAndListed() throws Exception {
        Deployment d = new Deployment(agent.name, PLUGIN);
        // One hour from now, so the first deployment lies in the future and the request is only
        // scheduled.
        long date = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
        String name = unique("nightly");
        // Recurrence pattern "D" makes a daily schedule; the description becomes the name shown on
        // calendar entries.
        object(Http.put("/cli/applicationProcessRequest/request", d.request("1.0").put("description", name)
            .put("date", String.valueOf(date)).put("recurrencePattern", "D").toString()));

        long day = TimeUnit.DAYS.toMillis(1);
        // With day = 86 400 000 ms the window ends at date + 216 000 000, and the test expects
        // children at date + 86 400 000 and date + 172 800 000 only. The start date itself is not
        // listed as a child.
        List<JSONObject> days = recurrences(d.environmentId, date, date + 2 * day + day / 2);
        assertEquals(2, days.size());
        assertEquals(name, days.get(0).getString("name"));
        assertEquals(Arrays.asList(date + day, date + 2 * day), Arrays.asList(
            days.get(0).getLong("scheduledDate"), days.get(1).getLong("scheduledDate")));

        // A child's parent is the recurring entry; saving with its existingId edits that entry
        // rather than making a new one.
        JSONObject entry = days.get(0).getJSONObject("parent");
        // Renamed, and started one day later, with the versions taken from the first child's event
        // data.
        JSONObject saved = object(Http.put("/rest/calendar/recurring", new JSONObject()
            .put("existingId", entry.getString("id")).put("name", name + " renamed").put("date", date + day)
            .put("recurrencePattern", "D").put("versions", days.get(0).getJSONObject("eventData")
                .getJSONArray("versions")).toString()));
        assertEquals(name + " renamed", saved.getString("name"));
        // Same window again: with the start at date + day, the first listed child moves to date +
        // 2 * day and carries the new name.
        days = recurrences(d.environmentId, date, date + 2 * day + day / 2);
        assertEquals(name + " renamed", days.get(0).getString("name"));
        assertEquals(date + 2 * day, days.get(0).getLong("scheduledDate"));
    }

    @Test
    public void recurringDeploymentListsTheVersionsRequestedByName() throws Exception {
        Deployment d = new Deployment(agent.name, PLUGIN);
        // Version 2.0 exists but is not requested, so it must not appear among the recurrence's
        // versions.
        object(Http.post("/cli/version/createVersion?component=" + d.component + "&name=2.0", null));
        long date = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
        object(Http.put("/cli/applicationProcessRequest/request", d.request("1.0")
            .put("date", String.valueOf(date)).put("recurrencePattern", "D").toString()));

        // The window from date to two days minus one millisecond later holds the child at date +
        // day, so get(0) exists.
        String recurringId = recurrences(d.environmentId, date, date + TimeUnit.DAYS.toMillis(2) - 1).get(0)
            .getJSONObject("parent").getString("id");
        JSONArray versions = object(Http.get("/rest/deploy/schedule/calendar/application/" + recurringId
            + "/versions")).getJSONArray("versions");
        // Exactly one version, the fixture's 1.0 by id: versions are taken from the request, not
        // from all versions of the component.
        assertEquals(versions.toString(), 1, versions.length());
        assertEquals(d.versionId, versions.getJSONObject(0).getString("id"));
    }

    /** Runs the generic process on a resource of the agent (under a new group); the request's id. */
    private static String runOnTheAgent(JSONObject process) throws Exception {
        // Each run gets a new top-level group with one resource bound to the agent, so runs of
        // different tests do not share a resource.
        String group = unique("run-group");
        object(Http.put("/cli/resource/create", new JSONObject().put("name", group).toString()));
        JSONObject resource = object(Http.put("/cli/resource/create", new JSONObject().put("parent", "/" + group)
            .put("agent", agent.name).toString()));
        // Posts the run request with no properties; the response id is the request id that the
        // callers poll.
        return object(Http.post("/rest/process/request", new JSONObject()
            .put("processId", process.getString("id")).put("resource", resource.getString("id"))
            .put("properties", new JSONObject()).toString())).getString("id");
    }

    /** Waits until the admin's task list holds the open task of the process request; its id. */
    private static String awaitTaskOf(String request) throws Exception {
        // Polls admin's task list every 500 ms for up to one minute.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        JSONArray tasks = null;
        while (System.nanoTime() < deadline) {
            tasks = array(Http.get("/rest/approval/task/tasksForUser"));
            for (int i = 0; i < tasks.length(); i++) {
                // named returns null for a task with no processRequestId property; those tasks and
                // tasks of other requests are skipped.
                JSONObject property = named(tasks.getJSONObject(i).getJSONArray("properties"), "processRequestId");
                if (property != null && request.equals(property.getString("value"))) {
                    return tasks.getJSONObject(i).getString("id");
                }
            }
            Thread.sleep(500);
        }
        // Fails with the last list read, so the message shows which tasks were open.
        throw new AssertionError("no task of " + request + ": " + tasks);
    }

    /** The component's process requests that the application request ran. */
    private static JSONArray componentRuns(String component, String parent) throws Exception {
        // Every process request of the component; only those whose parentRequestId is the given
        // application request are kept.
        JSONArray all = array(Http.get("/cli/componentProcessRequest/info?component=" + component));
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (parent.equals(all.getJSONObject(i).getString("parentRequestId"))) {
                // Each kept run must have SUCCEEDED; on failure the message holds the whole list.
                assertEquals(all.toString(), "SUCCEEDED", all.getJSONObject(i).getString("result"));
                result.put(all.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Version name of each run, sorted so the result does not depend on the order the server lists
     * runs in.
     */
    private static List<String> versionNames(JSONArray runs) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < runs.length(); i++) {
            names.add(runs.getJSONObject(i).getJSONObject("version").getString("name"));
        }
        Collections.sort(names);
        return names;
    }

    /** The recurrences that the environment's calendar shows between the two times, by date. */
    private static List<JSONObject> recurrences(String environmentId, long from, long to) throws Exception {
        // Calendar of the environment between the two times, in milliseconds; only entries of type
        // "child" are kept.
        JSONArray entries = object(Http.get("/rest/deploy/schedule/calendar/environment/" + environmentId + "/"
            + from + "/" + to)).getJSONArray("entries");
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < entries.length(); i++) {
            if ("child".equals(entries.getJSONObject(i).getString("eventType"))) {
                result.add(entries.getJSONObject(i));
            }
        }
        // Sorted by scheduledDate; optLong gives 0 when the field is missing, which puts such
        // entries first.
        result.sort((a, b) -> Long.compare(a.optLong("scheduledDate"), b.optLong("scheduledDate")));
        return result;
    }

    @Test
    public void genericProcessWithAPluginStepWithoutTheImpersonationFlagIsCreated() throws Exception {
        // Same plugin step as above but without the useImpersonation key; creating the process
        // must still return 200.
        JSONObject step = new JSONObject().put("type", "plugin").put("name", "step").put("pluginName", PLUGIN)
            .put("pluginVersion", 1).put("commandName", "Run script").put("allowFailure", false)
            .put("children", new JSONArray()).put("properties", new JSONObject().put("script", "echo run"));
        Http created = Http.put("/cli/process/create", new JSONObject().put("name", unique("generic"))
            .put("workingDir", "${p:resource/work.dir}/generic").put("rootActivity", graph(step)).toString());
        assertEquals(created.toString(), 200, created.status);
    }

    @Test
    public void fullTraceDownloadLeavesNoArchiveBehind() throws Exception {
        JSONObject step = new JSONObject().put("type", "plugin").put("name", "step").put("pluginName", PLUGIN)
            .put("pluginVersion", 1).put("commandName", "Run script").put("allowFailure", false)
            .put("useImpersonation", false).put("children", new JSONArray())
            .put("properties", new JSONObject().put("script", "echo run"));
        JSONObject process = object(Http.put("/cli/process/create", new JSONObject().put("name", unique("traced"))
            .put("workingDir", "${p:resource/work.dir}/${p:process.name}").put("rootActivity", graph(step))
            .toString()));
        // The trace id and request id of the closed run are used below.
        JSONObject run = awaitClosed("/rest/process/request/" + runOnTheAgent(process), "state");

        // the test server runs on this machine with the same temporary directory
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Matches archives named workflowTrace….zip in the temporary directory.
        FilenameFilter archives = (dir, name) -> name.startsWith("workflowTrace") && name.endsWith(".zip");
        // Archives already there before the download, made by other runs, are not counted.
        List<String> before = Arrays.asList(tmp.list(archives));
        // Downloads the full trace with logs as a zip body.
        Http trace = Http.get("/rest/workflow/" + run.getString("workflowTraceId") + "/fullTraceWithLogs");
        assertEquals(trace.toString(), 200, trace.status);
        // The first zip entry must be the request's folder, "processRequest-" plus the request id
        // plus "/".
        ZipEntry first = new ZipInputStream(new ByteArrayInputStream(trace.bytes)).getNextEntry();
        assertEquals("processRequest-" + run.getString("id") + "/", first.getName());
        // Archive names that appeared during the download; removeAll drops those already there, so
        // the list must be empty.
        List<String> left = new ArrayList<String>(Arrays.asList(tmp.list(archives)));
        left.removeAll(before);
        assertEquals(Collections.emptyList(), left);
    }
}
