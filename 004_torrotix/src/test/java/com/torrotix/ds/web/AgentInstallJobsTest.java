package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestServerProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Agents installed over SSH (installAgent) on the test server (begun behind the licence check): the
 * host is an SSH server of this test (Apache MINA SSHD, password login) on a free loopback port,
 * whose key the server's user knows, running the commands it is sent on this machine; the server
 * copies the stand-in agent's installer there, which installs and starts the stand-in agent.
 */
public class AgentInstallJobsTest {

    private static final String USER = "deployer";
    private static final String PASSWORD = "host-password-" + System.nanoTime();

    private static SshServer host;
    private static Path dir;
    private static final List<Path> installs = new ArrayList<Path>();

    @BeforeClass
    public static void startHost() throws Exception {
        dir = Files.createTempDirectory("ssh-host");
        host = SshServer.setUpDefaultServer();
        host.setHost("127.0.0.1");
        host.setPort(TestServerProcess.freePort());
        host.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host-key")));
        host.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // scp copies the files; any other command runs in a shell of this machine
        host.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) ->
            new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)).build());
        host.start();

        PublicKey key = host.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        Path ssh = Files.createDirectories(TestServerProcess.shared().home().resolve(".ssh"));
        Files.write(ssh.resolve("known_hosts"), ("[127.0.0.1]:" + host.getPort() + " "
            + PublicKeyEntry.toString(key) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopHost() throws Exception {
        // the installed agents keep running after their install: stop them by their process ids
        for (Path install : installs) {
            Path pid = install.resolve("var/agent.pid");
            if (Files.exists(pid)) {
                String id = new String(Files.readAllBytes(pid), StandardCharsets.UTF_8).trim();
                new ProcessBuilder("kill", id).inheritIO().start().waitFor();
            }
        }
        host.stop(true);
    }

    @Test
    public void installedAgentComesOnline() throws Exception {
        String name = Jobs.unique("installed");
        Cli installed = install(name, PASSWORD);
        assertEquals(installed.toString(), 0, installed.exitCode);

        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        JSONObject agent = null;
        while ((agent == null || !"ONLINE".equals(agent.optString("status"))) && System.nanoTime() < deadline) {
            Thread.sleep(500);
            agent = Jobs.named(Jobs.array(Http.get("/cli/agentCLI")), name);
        }
        assertEquals("the agent " + agent + ", its log: " + new String(Files.readAllBytes(
            dir.resolve(name).resolve("var/log/agent.out")), StandardCharsets.UTF_8), "ONLINE",
            agent == null ? null : agent.optString("status"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Cli refused = install(Jobs.unique("refused"), "not-" + PASSWORD);
        assertNotEquals(refused.toString(), 0, refused.exitCode);
        assertTrue(refused.toString(), refused.output.contains("authentication"));
    }

    /** installAgent onto the test's host as USER with the given password, into a folder of the test's own. */
    private static Cli install(String name, String password) throws Exception {
        Path installDir = dir.resolve(name);
        installs.add(installDir);
        return Cli.run("installAgent", "-name", name, "-host", "127.0.0.1", "-port", String.valueOf(host.getPort()),
            "-sshUsername", USER, "-sshPassword", password, "-installDir", installDir.toString(),
            "-javaHomePath", System.getProperty("java.home"),
            "-tempDirPath", Files.createDirectories(dir.resolve("tmp")).toString(),
            "-serverHost", "127.0.0.1", "-serverPort", String.valueOf(TestServerProcess.shared().jmsPort()));
    }

    @Test
    public void deletingInstallPropertiesOfAnUnknownIdIsNoError() throws Exception {
        Http deleted = Http.delete("/rest/agent/installprops/ssh/" + UUID.randomUUID());
        assertEquals(deleted.toString(), 204, deleted.status);
    }
}
