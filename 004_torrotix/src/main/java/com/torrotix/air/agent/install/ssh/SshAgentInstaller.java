package com.torrotix.air.agent.install.ssh;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.apache.log4j.Logger;

/**
 * Installs an agent on a host over SSH: copies the agent installer (a jar) and its settings to a
 * fresh folder under the host's temporary folder, runs
 * {@code <javaHome>/bin/java -jar <installer> <settings file>} there, and removes the folder.
 * The host's key must be in the server user's ~/.ssh/known_hosts.
 */
public class SshAgentInstaller {

    private static final Logger log = Logger.getLogger(SshAgentInstaller.class);

    private static final long COMMAND_TIMEOUT_MINUTES = 30;

    private final File installerFile;

    public SshAgentInstaller(File installerFile) {
        this.installerFile = installerFile;
    }

    /**
     * Connects the client, installs, and disconnects it.
     *
     * @throws IOException if the host cannot be reached or logged into, a copy fails, or the
     *         installer ends with an error
     */
    public void install(SSHClient client, SshAgentInstallConfig config, AgentInstallProperties installProps)
            throws IOException {
        SshHost host = config.getHost();
        SshCredentials credentials = config.getCredentials();
        File settings = File.createTempFile("agent-install", ".properties");
        try {
            OutputStream out = new FileOutputStream(settings);
            try {
                installProps.toProperties().store(out, null);
            }
            finally {
                out.close();
            }

            client.loadKnownHosts();
            client.connect(host.getHostname(), host.getPort());
            try {
                if (credentials.getAuthType() == SshCredentials.AuthenticationType.PASSWORD) {
                    client.authPassword(credentials.getUsername(), credentials.getPassword());
                }
                else {
                    client.authPublickey(credentials.getUsername());
                }

                String tempDir = config.getTempDirPath() == null ? "/tmp" : config.getTempDirPath();
                String workDir = tempDir + "/agent-install-" + UUID.randomUUID();
                String remoteInstaller = workDir + "/" + installerFile.getName();
                String remoteSettings = workDir + "/install.properties";

                run(client, "mkdir -p " + quote(workDir));
                try {
                    client.newSCPFileTransfer().upload(new FileSystemFile(installerFile), remoteInstaller);
                    client.newSCPFileTransfer().upload(new FileSystemFile(settings), remoteSettings);
                    log.info("Installing agent on " + host);
                    run(client, "cd " + quote(workDir) + " && " + quote(config.getJavaHomePath() + "/bin/java")
                        + " -jar " + quote(remoteInstaller) + " " + quote(remoteSettings));
                }
                finally {
                    run(client, "rm -rf " + quote(workDir));
                }
            }
            finally {
                client.disconnect();
            }
        }
        finally {
            if (!settings.delete()) {
                settings.deleteOnExit();
            }
        }
    }

    /**
     * Runs a shell command on the host and waits for it.
     *
     * @throws IOException if it ends with a non-zero status, with its output as the message
     */
    private void run(SSHClient client, String command) throws IOException {
        Session session = client.startSession();
        try {
            Session.Command cmd = session.exec(command);
            ByteArrayOutputStream output = IOUtils.readFully(cmd.getInputStream());
            ByteArrayOutputStream errors = IOUtils.readFully(cmd.getErrorStream());
            cmd.join(COMMAND_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            Integer status = cmd.getExitStatus();
            if (log.isDebugEnabled()) {
                log.debug(command + ": " + output.toString("UTF-8"));
            }
            if (status == null || status.intValue() != 0) {
                throw new IOException("Command failed with status " + status + ": " + command + ": "
                    + errors.toString("UTF-8").trim() + " " + output.toString("UTF-8").trim());
            }
        }
        finally {
            session.close();
        }
    }

    /**
     * Quotes a word for the POSIX shell.
     */
    static String quote(String word) {
        return "'" + word.replace("'", "'\\''") + "'";
    }
}
