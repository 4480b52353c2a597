package com.torrotix.ds;

import com.torrotix.agent.StandInAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;

/**
 * The stand-in agent of stubs/ in a child JVM, connected to the shared test server's JMS broker as
 * an agent host connects: started with its name and properties, stopped by ending its JVM.
 */
public class TestAgent {

    public final String name;
    private final Process process;
    private final Path log;

    private TestAgent(String name, Process process, Path log) {
        this.name = name;
        this.process = process;
        this.log = log;
    }

    /** Starts the stand-in agent with the given name and name=value properties. */
    public static TestAgent start(String name, String... properties) throws Exception {
        return start(TestServerProcess.shared(), name, properties);
    }

    /** As {@link #start(String, String...)}, connected to the given server's broker. */
    public static TestAgent start(TestServerProcess server, String name, String... properties) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), StandInAgent.class.getName(),
            "tcp://127.0.0.1:" + server.jmsPort(), name));
        command.addAll(Arrays.asList(properties));
        Path dir = Files.createTempDirectory("agent-");
        Path log = dir.resolve("agent.log");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(log.toFile()).start();
        TestAgent agent = new TestAgent(name, process, log);
        Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
        return agent;
    }

    /** Waits until the server lists the agent under its name with the given status; its JSON. */
    public JSONObject awaitStatus(String status) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        Http info = null;
        while (System.nanoTime() < deadline) {
            info = Http.get("/cli/agentCLI/info?agent=" + name);
            if (info.status == 200 && status.equals(new JSONObject(info.body).getString("status"))) {
                return new JSONObject(info.body);
            }
            Thread.sleep(500);
        }
        throw new AssertionError("agent " + name + " not " + status + ": " + info + "\n"
            + new String(Files.readAllBytes(log), "UTF-8"));
    }

    /** What the agent has printed so far. */
    public String output() throws Exception {
        return new String(Files.readAllBytes(log), "UTF-8");
    }

    /** Ends the agent's JVM; the server sees its connection close. */
    public void stop() {
        process.destroy();
        try {
            process.waitFor(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }
}
