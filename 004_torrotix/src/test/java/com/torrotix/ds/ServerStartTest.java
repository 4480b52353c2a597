package com.torrotix.ds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server as bin/server does (UDeployServer's main, in a new home whose bin/ is the
 * working folder, on free loopback ports). The licence check at start stays in force and the
 * licence-server client can reach no server, so the start runs up to that check: the database,
 * security, versioned configuration and seed data come up, then the start is refused and the web
 * container never listens.
 */
public class ServerStartTest {

    private static Path home;
    private static Process server;
    private static int webPort;

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("server-home");
        copyTree(Paths.get("server-home"), home);
        webPort = freePort();
        int jmsPort = freePort();
        Path props = home.resolve("conf/server/installed.properties");
        String text = new String(Files.readAllBytes(props), StandardCharsets.UTF_8)
            .replace("@DB_PASSWORD@", "test-db-password")
            .replace("@KEYSTORE_PASSWORD@", "test-keystore-password")
            .replace("@ADMIN_PASSWORD@", "test-admin-password")
            .replace("install.server.web.port=8080", "install.server.web.port=" + webPort)
            .replace("database.derby.port=11527", "database.derby.port=" + freePort())
            .replace("server.jms.port=7918", "server.jms.port=" + jmsPort)
            .replace("tcp://127.0.0.1:7918", "tcp://127.0.0.1:" + jmsPort);
        Files.write(props, text.getBytes(StandardCharsets.UTF_8));
        Path bin = Files.createDirectories(home.resolve("bin"));

        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                UDeployServer.class.getName())
            .directory(bin.toFile())
            .redirectErrorStream(true)
            .redirectOutput(home.resolve("server.log").toFile())
            .start();
        server.waitFor(4, TimeUnit.MINUTES);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null && server.isAlive()) {
            server.destroyForcibly().waitFor();
        }
        try (Stream<Path> paths = Files.walk(home)) {
            paths.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void startRunsUpToTheLicenceRefusal() throws Exception {
        String log = new String(Files.readAllBytes(home.resolve("server.log")), StandardCharsets.UTF_8);
        assertFalse("the server should have stopped:\n" + logTail(), server.isAlive());
        assertTrue(logTail(), log.contains("No RCL Connection"));
        assertTrue("the database was created", Files.isDirectory(home.resolve("var/db")));
        try {
            new Socket(InetAddress.getLoopbackAddress(), webPort).close();
            fail("the web container listens although the licence check refused the start");
        }
        catch (ConnectException expected) {
            // nothing listens
        }
    }

    private static String logTail() throws IOException {
        java.util.List<String> lines = Files.readAllLines(home.resolve("server.log"), StandardCharsets.UTF_8);
        StringBuilder tail = new StringBuilder();
        for (String line : lines.subList(Math.max(0, lines.size() - 40), lines.size())) {
            tail.append(line).append('\n');
        }
        return tail.toString();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            return socket.getLocalPort();
        }
        finally {
            socket.close();
        }
    }

    private static void copyTree(final Path from, final Path to) throws IOException {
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
        new File(to.toFile(), "logs").mkdirs();
    }
}
