package com.torrotix.ds.repl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Http;
import com.torrotix.ds.TestServer;
import com.torrotix.ds.TestServerProcess;
import com.torrotix.ds.repl.tool.Tool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Two servers, begun behind the licence check, that share one ZooKeeper apply each other's writes
 * in the same order, and the admin Tool finds no discrepancy between them.
 */
public class ReplicationTest {

    private static final String APPLICATIONS = "/rest/deploy/application";

    @Test
    public void twoServersApplyEachOthersWrites() throws Exception {
        Path zkDir = Files.createTempDirectory("zookeeper");
        ServerCnxnFactory zk = ServerCnxnFactory.createFactory(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), TestServerProcess.freePort()), 10);
        zk.startup(new ZooKeeperServer(zkDir.toFile(), zkDir.toFile(), 2000));
        int portA = TestServerProcess.freePort();
        int portB = TestServerProcess.freePort();
        TestServerProcess a = null;
        TestServerProcess b = null;
        try {
            a = start(portA, portB, zk.getLocalPort());
            b = start(portB, portA, zk.getLocalPort());
            a.awaitListening();
            b.awaitListening();

            String first = "repl-a-" + System.nanoTime();
            assertEquals(createApplication(a, first), applicationId(b, first));

            Http refused = Http.put(a.url() + APPLICATIONS, "{\"name\":\"\"}");
            assertEquals(refused.body, 400, refused.status);

            String second = "repl-b-" + System.nanoTime();
            assertEquals(createApplication(b, second), applicationId(a, second));
            assertEquals("[200, 400, 200]", applyCodes(a));
            assertEquals("[200, 400, 200]", applyCodes(b));

            String report = findDiscrepancy(a, b);
            assertTrue(report, report.contains("No discrepancies: 3 matching results"));
        }
        finally {
            if (a != null) {
                a.stop();
            }
            if (b != null) {
                b.stop();
            }
            zk.shutdown();
            FileUtils.deleteDirectory(zkDir.toFile());
        }
    }

    /** A server with replication on, whose peer is the server on the other port. */
    private static TestServerProcess start(int port, int peerPort, int zkPort) throws Exception {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("install.server.web.port", String.valueOf(port));
        properties.put("replication.enable", "true");
        properties.put("replication.zkUrl", "127.0.0.1:" + zkPort);
        properties.put("replication.zkNode", "/test/repl");
        Map<String, String> files = new LinkedHashMap<String, String>();
        files.put("conf/server/repl.peer.conf",
            "http://localhost:" + peerPort + ",admin," + TestServerProcess.ADMIN_PASSWORD + "\n");
        return TestServerProcess.start(TestServer.class, properties, files);
    }

    /** Creates an application on the server; returns its id. */
    private static String createApplication(TestServerProcess server, String name) throws Exception {
        Http created = Http.put(server.url() + APPLICATIONS, "{\"name\":\"" + name + "\"}");
        assertEquals(created.body, 200, created.status);
        return new JSONObject(created.body).getString("id");
    }

    /** The id of the server's application of that name, or null. */
    private static String applicationId(TestServerProcess server, String name) throws Exception {
        Http listed = Http.get(server.url() + APPLICATIONS);
        assertEquals(listed.body, 200, listed.status);
        JSONArray applications = new JSONArray(listed.body);
        for (int i = 0; i < applications.length(); i++) {
            if (name.equals(applications.getJSONObject(i).getString("name"))) {
                return applications.getJSONObject(i).getString("id");
            }
        }
        return null;
    }

    /** The HTTP statuses with which the server applied the replicated requests, oldest first. */
    private static String applyCodes(TestServerProcess server) throws Exception {
        Http status = Http.get(server.url() + "/rest/repl/status");
        assertEquals(status.body, 200, status.status);
        JSONArray results = new JSONObject(status.body).getJSONArray("latestApplyResults");
        List<Integer> codes = new ArrayList<Integer>();
        for (int i = 0; i < results.length(); i++) {
            codes.add(results.getJSONObject(i).getInt("code"));
        }
        return codes.toString();
    }

    /** The report of the admin Tool's find-discrepancy between the two servers, run as a user runs it. */
    private static String findDiscrepancy(TestServerProcess x, TestServerProcess y) throws Exception {
        Path out = Files.createTempFile("repl-tool", ".out");
        Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Tool.class.getName(), "find-discrepancy",
            "--user", "admin", "--password", TestServerProcess.ADMIN_PASSWORD, x.url(), y.url())
            .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(tool.waitFor(2, TimeUnit.MINUTES));
        String report = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        Files.delete(out);
        assertEquals(report, 0, tool.exitValue());
        return report;
    }
}
