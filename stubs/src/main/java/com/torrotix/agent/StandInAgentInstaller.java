// Stands in for the deployment agent's installer, a host program that this tree does not hold: the
// jar that the server keeps as opt/air-agentupgrade.jar in its home, copies to a host over SSH with
// the install.properties it writes, and runs there as "java -jar JAR install.properties". It
// installs and starts the stand-in agent.
package com.torrotix.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Installs the stand-in agent from the server's install.properties: copies this jar to
 * INSTALL_DIR/lib/agent.jar, starts the agent from there in the background (broker
 * tcp://serverHost:serverPort, name agentName, Java of javaHome) with its output in
 * INSTALL_DIR/var/log/agent.out and its process id in INSTALL_DIR/var/agent.pid, and returns,
 * leaving the agent running as an installed agent runs. The proxy and mutualAuth settings are not
 * used.
 */
public class StandInAgentInstaller {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar JAR install.properties");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        File installDir = new File(settings.getProperty("installDirectory")).getAbsoluteFile();
        File jar = new File(installDir, "lib/agent.jar");
        File log = new File(installDir, "var/log/agent.out");
        Files.createDirectories(jar.getParentFile().toPath());
        Files.createDirectories(log.getParentFile().toPath());
        File self = new File(StandInAgentInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(self.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);

        String java = settings.getProperty("javaHome", System.getProperty("java.home")) + "/bin/java";
        String broker = "tcp://" + settings.getProperty("serverHost") + ":" + settings.getProperty("serverPort");
        // the shell writes its process id and then becomes the agent's JVM, so the id is the agent's;
        // the agent's output goes to its log, so that it holds nothing of the installer's session
        new ProcessBuilder("/bin/sh", "-c", "echo $$ > var/agent.pid && exec \"$@\"", "agent",
            java, "-cp", jar.getPath(), StandInAgent.class.getName(), broker, settings.getProperty("agentName"))
            .directory(installDir)
            .redirectInput(new File("/dev/null"))
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start();
        System.out.println("Installed agent " + settings.getProperty("agentName") + " in " + installDir);
    }
}
