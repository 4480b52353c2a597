package com.torrotix.ds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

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

    private static TestServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServerProcess.start(UDeployServer.class, new LinkedHashMap<String, String>());
        server.process().waitFor(4, TimeUnit.MINUTES);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void startRunsUpToTheLicenceRefusal() throws Exception {
        assertFalse("the server should have stopped:\n" + server.logTail(), server.process().isAlive());
        assertTrue(server.logTail(), server.log().contains("No RCL Connection"));
        assertTrue("the database was created", Files.isDirectory(server.home().resolve("var/db")));
        try {
            new Socket(InetAddress.getLoopbackAddress(), new URL(server.url()).getPort()).close();
            fail("the web container listens although the licence check refused the start");
        }
        catch (ConnectException expected) {
            // nothing listens
        }
    }
}
