/*
 * Starts a private test server whose default time zone places midnight shortly after start, waits
 * until it listens, and starts one agent against it; both are stopped after the tests. One test
 * waits for the agent-usage report and expects one online agent. The other builds an application
 * with an empty process, runs it twice as admin, and compares the floored mean of the two run
 * durations with an MBean attribute read over JMX through jcmd. Every HTTP call goes to this
 * server's own URL as admin.
 */
package com.torrotix.ds.web;

import static com.torrotix.ds.web.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;
import com.torrotix.ds.TestServerProcess;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of a test server of its own (begun behind the licence check), with the JMX monitor on
 * (server.jmx.monitor) and a usage sample of the agents each second, in a time zone whose midnight
 * comes 150 s after its start (room for the start and the agent on a slow machine), so that its
 * daily watermark of agent usage is taken while the test runs; one stand-in agent is online there.
 */
public class MonitoredServerJobsTest {

    private static TestServerProcess server;
    private static TestAgent agent;

    /** The test server's start in a time zone whose midnight comes 150 s after it begins. */
    public static class MidnightSoon {
        public static void main(String[] args) {
            // The zone's offset is minus the time of day, in UTC ms, of the instant 150 s ahead,
            // so that instant reads 00:00 locally. For example, if the instant is 01:00 UTC
            // (3,600,000 ms into the day), the offset is -1 h. A day in ms fits in an int.
            long midnight = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(150);
            TimeZone.setDefault(new SimpleTimeZone((int) -(midnight % TimeUnit.DAYS.toMillis(1)), "midnight-soon"));
            TestServer.main(args);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // Delay and interval are in ms: sampling starts after one second and repeats every second.
        properties.put("server.jmx.monitor", "true");
        properties.put("com.torrotix.ds.rcl.tracking.delay", "1000");
        properties.put("com.torrotix.ds.rcl.tracking.interval", "1000");
        // Waits until the server listens before the agent is started against it.
        server = TestServerProcess.start(MidnightSoon.class, properties).awaitListening();
        agent = TestAgent.start(server, unique("usage-agent"));
    }

    @AfterClass
    public static void stopServer() {
        agent.stop();
        server.stop();
    }

    @Test
    public void usageSampledBeforeMidnightIsTheDaysWatermark() throws Exception {
        // Any value of onlineAgents ends the wait; the count must then be exactly the one agent
        // started in setup.
        JSONObject usage = await("/cli/agentCLI/usage", "onlineAgents", null);
        assertEquals(usage.toString(), 1, usage.getInt("onlineAgents"));
    }

    @Test
    public void applicationMonitorAveragesTheDurationsOfSuccessfulDeployments() throws Exception {
        // The agent must be ONLINE before the resource bound to it is made.
        await("/cli/agentCLI/info?agent=" + agent.name, "status", "ONLINE");
        String application = unique("monitored-app");
        String group = unique("monitored-group");
        ok(call("PUT", "/cli/application/create", new JSONObject().put("name", application)));
        ok(call("PUT", "/cli/environment/createEnvironment?application=" + application + "&name=env", null));
        ok(call("PUT", "/cli/resource/create", new JSONObject().put("name", group)));
        // A child resource of the group bound to the agent, so the environment's base resource
        // reaches that agent.
        ok(call("PUT", "/cli/resource/create", new JSONObject().put("parent", "/" + group).put("agent", agent.name)));
        ok(call("PUT", "/cli/environment/addBaseResource?application=" + application + "&environment=env&resource=/"
            + group, null));
        // The empty process: a graph whose only child is FINISH, reached by an ALWAYS edge.
        JSONObject root = new JSONObject().put("type", "graph").put("name", "GRAPH")
            .put("edges", new JSONArray().put(new JSONObject().put("to", "FINISH").put("type", "ALWAYS").put("value", "")))
            .put("offsets", new JSONArray().put(new JSONObject().put("name", "FINISH").put("x", "0").put("y", "300")))
            .put("children", new JSONArray().put(new JSONObject().put("type", "finish").put("name", "FINISH")
                .put("children", new JSONArray())));
        ok(call("PUT", "/cli/applicationProcess/create", new JSONObject().put("name", "deploy")
            .put("application", application).put("description", "made by a test")
            .put("inventoryManagementType", "AUTOMATIC").put("offlineAgentHandling", "PRE_EXECUTION_CHECK")
            .put("rootActivity", root)));

        // Two runs, each awaited until CLOSED and required to have SUCCEEDED, with their durations
        // summed. total / 2 is integer division, e.g. 301 + 400 gives 350, and as a long it must
        // equal the attribute returned as a Long.
        long total = 0;
        for (int i = 0; i < 2; i++) {
            String request = new JSONObject(ok(call("PUT", "/cli/applicationProcessRequest/request",
                new JSONObject().put("application", application).put("applicationProcess", "deploy")
                    .put("environment", "env").put("versions", new JSONArray()))).body).getString("requestId");
            JSONObject run = await("/rest/deploy/applicationProcessRequest/" + request, "state", "CLOSED");
            assertEquals(run.toString(), "SUCCEEDED", run.getString("result"));
            total += run.getLong("duration");
        }
        assertEquals(total / 2, jmxAttribute("com.torrotix.ds.applications.individual.monitor:type=" + application,
            "AverageSuccessfulDeploymentDurationInMS"));
    }

    /**
     * An attribute of the server's MBean, read as a JMX console reads a local Java process: jcmd
     * starts the server JVM's local management agent and prints its address among its counters.
     */
    private static Object jmxAttribute(String name, String attribute) throws Exception {
        // The jcmd of the running Java installation picks out the server JVM by MidnightSoon's
        // class name. start_local runs first so the printed counters include the connector
        // address.
        String jcmd = Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString();
        jcmd(jcmd, MidnightSoon.class.getName(), "ManagementAgent.start_local");
        String counters = jcmd(jcmd, MidnightSoon.class.getName(), "PerfCounter.print");
        // Captures the quoted value of the connector address counter.
        Matcher address = Pattern.compile("sun\\.management\\.JMXConnectorServer\\.address=\"(.*)\"")
            .matcher(counters);
        assertTrue(counters, address.find());
        JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(address.group(1)));
        try {
            return jmx.getMBeanServerConnection().getAttribute(new ObjectName(name), attribute);
        }
        finally {
            // Closed even when reading the attribute throws.
            jmx.close();
        }
    }

    private static String jcmd(String... command) throws Exception {
        // stderr is merged into stdout, so a failing command's message shows in the exit-code
        // assertion.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IO.readText(process.getInputStream());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** Polls the path until its field has the value (any value, when null); the last answer. */
    private static JSONObject await(String path, String field, String value) throws Exception {
        // Three-minute deadline on the monotonic clock, polling every 500 ms. A non-2xx answer
        // fails at once instead of being retried.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        JSONObject answer = null;
        while (System.nanoTime() < deadline) {
            answer = new JSONObject(ok(call("GET", path, null)).body);
            if (answer.has(field) && (value == null || value.equals(answer.getString(field)))) {
                return answer;
            }
            Thread.sleep(500);
        }
        // Reports the last answer seen, which stays null if no call was made before the deadline.
        throw new AssertionError(path + " has no " + field + " " + value + ": " + answer);
    }

    private static Http call(String method, String path, JSONObject json) throws Exception {
        // Full URL on this class's own server, sent as admin; a null body is passed through as
        // null.
        return Http.call(method, server.url() + path, json == null ? null : json.toString(), "admin",
            TestServerProcess.ADMIN_PASSWORD);
    }

    private static Http ok(Http answer) {
        // Any 2xx status passes, e.g. 200 or 204.
        assertTrue(answer.toString(), answer.status / 100 == 2);
        return answer;
    }
}
