package com.torrotix.ds;

import com.torrotix.container.tomcat.Container;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A server in a child JVM, in a fresh home made from 004_torrotix/server-home as bin/server makes
 * one, working folder HOME/bin, on free loopback ports (web, Derby, JMS). {@link #shared()} is the
 * one server that the module's HTTP tests share: started once, stopped through the shutdown file
 * when the test JVM ends.
 */
public class TestServerProcess {

    public static final String ADMIN_PASSWORD = "test-admin-password";

    private static TestServerProcess shared;

    private final Path home;
    private final int webPort;
    private final int jmsPort;
    private final Process process;

    /** The server that the HTTP tests share, started on first use. */
    public static synchronized TestServerProcess shared() throws Exception {
        if (shared == null) {
            final TestServerProcess server = start(TestServer.class, new LinkedHashMap<String, String>());
            server.awaitListening();
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            shared = server;
        }
        return shared;
    }

    /**
     * Makes a new home and starts the given main class in it. The entries of {@code properties}
     * are set in its installed.properties after the ports; an install.server.web.port entry
     * chooses the web port.
     */
    public static TestServerProcess start(Class<?> mainClass, Map<String, String> properties) throws Exception {
        return start(mainClass, properties, new LinkedHashMap<String, String>());
    }

    /** As {@link #start(Class, Map)}, with {@code files} (path in the home, text) written before the start. */
    public static TestServerProcess start(Class<?> mainClass, Map<String, String> properties,
            Map<String, String> files) throws Exception {
        return new TestServerProcess(mainClass, properties, files);
    }

    private TestServerProcess(Class<?> mainClass, Map<String, String> properties, Map<String, String> files)
            throws Exception {
        home = Files.createTempDirectory("server-home");
        copyTree(Paths.get("server-home"), home);
        Files.createDirectories(home.resolve("logs"));
        // the agent installer, as bin/server places it (made when the stubs module is packaged)
        Path agentInstaller = Paths.get("../stubs/target/air-agentupgrade.jar");
        if (Files.exists(agentInstaller)) {
            Files.copy(agentInstaller, Files.createDirectories(home.resolve("opt")).resolve("air-agentupgrade.jar"));
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.write(home.resolve(file.getKey()), file.getValue().getBytes(StandardCharsets.UTF_8));
        }
        webPort = properties.containsKey("install.server.web.port")
            ? Integer.parseInt(properties.get("install.server.web.port")) : freePort();
        jmsPort = freePort();
        Path props = home.resolve("conf/server/installed.properties");
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(props), StandardCharsets.UTF_8)
            .replace("@DB_PASSWORD@", "test-db-password")
            .replace("@KEYSTORE_PASSWORD@", "test-keystore-password")
            .replace("@ADMIN_PASSWORD@", ADMIN_PASSWORD)
            .replace("install.server.web.port=8080", "install.server.web.port=" + webPort)
            .replace("localhost:8080", "localhost:" + webPort)
            .replace("database.derby.port=11527", "database.derby.port=" + freePort())
            .replace("server.jms.port=7918", "server.jms.port=" + jmsPort)
            .replace("server.wss.port=7919", "server.wss.port=" + freePort())
            .replace("tcp://127.0.0.1:7918", "tcp://127.0.0.1:" + jmsPort));
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            text.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
        }
        Files.write(props, text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        Path bin = Files.createDirectories(home.resolve("bin"));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // the home is also the user home of the server's process: its ~/.ssh/known_hosts is HOME/.ssh/known_hosts
        process = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                mainClass.getName())
            .directory(bin.toFile())
            .redirectErrorStream(true)
            .redirectOutput(home.resolve("server.log").toFile())
            .start();
    }

    /** Waits until the web container listens; fails with the log's tail if the server stops. */
    public TestServerProcess awaitListening() throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
        while (System.nanoTime() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("the server stopped:\n" + logTail());
            }
            try {
                new Socket(InetAddress.getLoopbackAddress(), webPort).close();
                return this;
            }
            catch (IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("the server does not listen:\n" + logTail());
    }

    /** Asks the server to stop through the shutdown file, then removes its home. */
    public void stop() {
        try {
            Files.createFile(home.resolve("bin").resolve(Container.SHUTDOWN_FILE_NAME));
            if (!process.waitFor(1, TimeUnit.MINUTES)) {
                process.destroyForcibly().waitFor();
            }
            try (Stream<Path> paths = Files.walk(home)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        catch (Exception e) {
            process.destroyForcibly();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + webPort;
    }

    public int jmsPort() {
        return jmsPort;
    }

    public Path home() {
        return home;
    }

    public Process process() {
        return process;
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(home.resolve("server.log")), StandardCharsets.UTF_8);
    }

    public String logTail() throws IOException {
        List<String> lines = Files.readAllLines(home.resolve("server.log"), StandardCharsets.UTF_8);
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 60), lines.size()));
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                }
                else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
