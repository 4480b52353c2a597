/*
 * Drives the agent endpoints of the shared test server over HTTP and the CLI, using agents started
 * through TestAgent. One agent, carrying a rack property with a unique value, is started and
 * awaited ONLINE before all tests and stopped after them, so every test shares it. Tests that
 * create pools give them nanoTime-based names instead of deleting them afterwards, and tests
 * needing more agents start and stop their own. The private helper named finds the one JSON entry
 * a test checks and fails the test when there is none or more than one.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServerProcess;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Agents registered over JMS by the stand-in agent, their pools, and the servers of the agent
 * web-socket system, on the test server (begun behind the licence check).
 */
public class AgentJobsTest {

    private static final String RACK = "rack-" + System.nanoTime();
    private static TestAgent agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        // The second argument sets the rack property, which agentIsOnlineWithItsProperties reads
        // back by name.
        agent = TestAgent.start("agent-" + System.nanoTime(), "rack=" + RACK);
        // Waiting here lets every test assume the shared agent is already registered and ONLINE.
        agent.awaitStatus("ONLINE");
    }

    @AfterClass
    public static void stopAgent() {
        agent.stop();
    }

    @Test
    public void agentIsOnlineWithItsProperties() throws Exception {
        Http agents = Http.get("/cli/agentCLI");
        assertEquals(agents.toString(), 200, agents.status);
        // named fails unless exactly one listed agent has this agent's name.
        JSONObject listed = named(new JSONArray(agents.body), agent.name);
        assertEquals(agents.body, "ONLINE", listed.getString("status"));

        // The property value comes back as the raw body rather than JSON, so it is compared with
        // RACK directly.
        Http rack = Http.get("/cli/agentCLI/getProperty?agent=" + agent.name + "&name=rack");
        assertEquals(rack.toString(), 200, rack.status);
        assertEquals(RACK, rack.body);
    }

    @Test
    public void agentJoinsAPool() throws Exception {
        String pool = "pool-" + System.nanoTime();
        Http created = Http.put("/cli/agentPool/createAgentPool", new JSONObject().put("name", pool)
            .put("description", "made by a test").put("agents", new JSONArray()).toString());
        assertEquals(created.toString(), 200, created.status);
        // Adding an agent to a pool answers 204 with no body, while creating the pool answered
        // 200.
        Http added = Http.put("/cli/agentPool/addAgentToPool?pool=" + pool + "&agent=" + agent.name, null);
        assertEquals(added.toString(), 204, added.status);

        Http info = Http.put("/cli/agentPool/info?pool=" + pool, null);
        assertEquals(info.toString(), 200, info.status);
        // The pool was created with an empty agents array, so the only member can be the agent
        // added just above.
        JSONArray members = new JSONObject(info.body).getJSONArray("agents");
        assertEquals(info.body, 1, members.length());
        assertEquals(agent.name, members.getJSONObject(0).getString("name"));
    }

    @Test
    public void connectivityTestReportsTheAgentsDownloadOfTheServersTestFile() throws Exception {
        String external = new JSONObject(Http.get("/cli/systemConfiguration").body).getString("externalURL");
        Cli test = Cli.run("testAgent", "-agent", agent.name);
        assertEquals(test.toString(), 0, test.exitCode);
        assertTrue(test.output, test.output.contains("Downloading " + external.replaceAll("/+$", "")
            + "/connTest.txt ... HTTP 200"));
    }

    @Test
    public void agentsPoolsAreListed() throws Exception {
        // The pools endpoint is keyed by the agent's id, not its name, so the id is read from the
        // info answer first.
        String id = new JSONObject(Http.get("/cli/agentCLI/info?agent=" + agent.name).body).getString("id");
        String member = "pool-" + System.nanoTime();
        // This pool is created but never given the agent, so it must be absent from the agent's
        // pool list.
        String other = "pool-" + System.nanoTime();
        for (String pool : new String[] {member, other}) {
            Http created = Http.put("/cli/agentPool/createAgentPool", new JSONObject().put("name", pool)
                .put("description", "made by a test").put("agents", new JSONArray()).toString());
            assertEquals(created.toString(), 200, created.status);
        }
        assertEquals(204, Http.put("/cli/agentPool/addAgentToPool?pool=" + member + "&agent=" + agent.name, null)
            .status);

        Http pools = Http.get("/rest/agent/" + id + "/pools");
        assertEquals(pools.toString(), 200, pools.status);
        // Only the assertion inside named matters here: member must appear exactly once. Its
        // return value is unused.
        named(new JSONArray(pools.body), member);
        assertTrue(pools.body, !pools.body.contains(other));
    }

    @Test
    public void poolsFilteredThroughTheirAgentsAreListedOnceWithTheirCount() throws Exception {
        String token = "pooled-" + System.nanoTime();
        TestAgent first = TestAgent.start(token + "-a");
        TestAgent second = TestAgent.start(token + "-b");
        try {
            first.awaitStatus("ONLINE");
            second.awaitStatus("ONLINE");
            for (String pool : new String[] {"-P1", "-P2"}) {
                assertEquals(200, Http.put("/cli/agentPool/createAgentPool", new JSONObject().put("name", token + pool)
                    .put("agents", new JSONArray()).toString()).status);
            }
            // both agents in P1, the first also in P2
            for (String member : new String[] {"-P1&agent=" + first.name, "-P1&agent=" + second.name,
                "-P2&agent=" + first.name}) {
                assertEquals(204, Http.put("/cli/agentPool/addAgentToPool?pool=" + token + member, null).status);
            }

            // With rowsPerPage=1, page 1 must hold P1 and page 2 must hold P2, and both pages must
            // report totalRecords 2. P1 matches through two agents yet is counted and listed once.
            for (int page = 1; page <= 2; page++) {
                Http table = Http.get("/rest/agent/pool/table?rowsPerPage=1&pageNumber=" + page
                    + "&filterFields=agents.name&filterType_agents.name=like&filterValue_agents.name=" + token);
                assertEquals(table.toString(), 200, table.status);
                JSONObject result = new JSONObject(table.body);
                assertEquals(table.body, 2, result.getInt("totalRecords"));
                // A null name makes named assert that the page holds exactly one record.
                assertEquals(table.body, token + "-P" + page, named(result.getJSONArray("records"), null)
                    .getString("name"));
            }
        }
        finally {
            // Stopping in finally also runs when an assertion fails, so these agents do not stay
            // connected during later tests.
            first.stop();
            second.stop();
        }
    }

    @Test
    public void agentGoesOfflineWhenItDisconnects() throws Exception {
        TestAgent leaving = TestAgent.start("leaving-" + System.nanoTime());
        leaving.awaitStatus("ONLINE");
        leaving.stop();
        leaving.awaitStatus("OFFLINE");
    }

    @Test
    public void serverIsListedWithItsWebSocketPort() throws Exception {
        // The expected values come from installed.properties in the server's home. For example,
        // server.brokerId 3 must give serverId server-3, and server.wss.port must equal the listed
        // port.
        Properties installed = new Properties();
        try (InputStream in = Files.newInputStream(
                TestServerProcess.shared().home().resolve("conf/server/installed.properties"))) {
            installed.load(in);
        }
        Http servers = Http.get("/rest/server");
        assertEquals(servers.toString(), 200, servers.status);
        // With a null name, the server list must contain exactly one entry.
        JSONObject server = named(new JSONArray(servers.body), null);
        assertEquals(servers.body, "server-" + installed.getProperty("server.brokerId"), server.getString("serverId"));
        assertEquals(servers.body, Integer.parseInt(installed.getProperty("server.wss.port")), server.getInt("port"));
    }

    /** The entry of the given name, or the only entry when the name is null. */
    private static JSONObject named(JSONArray array, String name) throws Exception {
        // Every match is collected rather than the first returned, so a duplicate name fails the
        // test instead of passing silently.
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            if (name == null || name.equals(array.getJSONObject(i).optString("name"))) {
                found.add(array.getJSONObject(i));
            }
        }
        // The array itself is the failure message, so the log shows what the server actually
        // listed.
        assertTrue(array.toString(), found.size() == 1);
        return found.get(0);
    }
}
