package com.torrotix.ds;

import com.torrotix.ds.client.DeployCLI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the command-line client DeployCLI in a child JVM against the shared test server, with its
 * own user home (where login keeps its token).
 */
public class Cli {

    private static Path home;

    public final int exitCode;
    public final String output;

    private Cli(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** DeployCLI as admin: -weburl, -username and -password come before the given arguments. */
    public static Cli run(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("-weburl", TestServerProcess.shared().url(),
            "-username", "admin", "-password", TestServerProcess.ADMIN_PASSWORD));
        all.addAll(Arrays.asList(args));
        return runIn(userHome(), all.toArray(new String[0]));
    }

    /** DeployCLI with the given arguments only, in the given user home. */
    public static Cli runIn(Path userHome, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + userHome, "-cp", System.getProperty("java.class.path"), DeployCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        Path out = Files.createTempFile("cli", ".out");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        Files.delete(out);
        return new Cli(process.exitValue(), output);
    }

    /** A user home of the test JVM's own, made once. */
    public static synchronized Path userHome() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("cli-home");
        }
        return home;
    }

    @Override
    public String toString() {
        return "exit " + exitCode + ":\n" + output;
    }
}
