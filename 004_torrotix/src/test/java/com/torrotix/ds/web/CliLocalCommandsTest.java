/*
 * Runs client commands that do work on the client's side as well as over HTTP, each one through
 * Cli against the shared test server. The login test gives the client a home folder of its own, so
 * the saved token file can be checked: a command without credentials reuses it, it is used
 * directly over HTTP, and logout removes it. The download test uploads a known set of files and
 * compares them byte for byte after downloading them, first as a zip and then as a single file.
 * unzip turns the archive back into the same path-to-content map as the uploaded files, so the two
 * compare with equals.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestServerProcess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The client's commands that run steps of their own: login saves a token that the next command
 * without credentials uses and logout deletes; downloadVersionArtifacts writes the version's files
 * into a file; -h describes a command from the server's WADL.
 */
public class CliLocalCommandsTest {

    @Test
    public void loginSavesATokenForTheNextCommandAndLogoutDeletesIt() throws Exception {
        // A fresh home folder keeps this token apart from the user's real home and from other
        // tests.
        Path home = Files.createTempDirectory("cli-login-home");
        String url = TestServerProcess.shared().url();

        Cli login = Cli.runIn(home, "-weburl", url, "-username", "admin", "-password",
            TestServerProcess.ADMIN_PASSWORD, "login");
        assertEquals(login.toString(), 0, login.exitCode);
        // The client saves the token in a file under a hidden folder of the home it runs in.
        Path tokenFile = home.resolve(".udeploy").resolve("authToken");
        String token = new String(Files.readAllBytes(tokenFile), StandardCharsets.UTF_8).trim();
        // Over HTTP, the token goes as the password (a JSON object holding the token and the local
        // user name), with PasswordIsAuthToken as the user name.
        String tokenPassword = new JSONObject().put("token", token)
            .put("sysUser", System.getProperty("user.name")).toString();
        assertEquals(200, Http.call("GET", "/cli/application", (String) null, "PasswordIsAuthToken", tokenPassword).status);

        // No credentials are given, so the client must use the saved token.
        Cli listed = Cli.runIn(home, "-weburl", url, "getApplications");
        assertEquals(listed.toString(), 0, listed.exitCode);
        assertTrue(listed.output, listed.output.trim().startsWith("["));

        Cli logout = Cli.runIn(home, "-weburl", url, "logout");
        assertEquals(logout.toString(), 0, logout.exitCode);
        assertFalse(Files.exists(tokenFile));
        // After logout the same token is refused, so logout revoked it on the server as well as
        // deleting the file.
        assertEquals(401, Http.call("GET", "/cli/application", (String) null, "PasswordIsAuthToken", tokenPassword).status);
    }

    @Test
    public void tokenOptionTakesATokenFileEndingWithANewline() throws Exception {
        // createAuthToken makes a token for admin with the given expiry. Its reply is read as JSON
        // from the first {.
        Cli token = Cli.run("createAuthToken", "-user", "admin", "-expireDate", "12-31-2099-23:59");
        assertEquals(token.toString(), 0, token.exitCode);
        Path tokenFile = Files.createTempFile("token", ".txt");
        // The token is written with a trailing newline, which the -authtoken option must accept.
        Files.write(tokenFile, (new JSONObject(token.output.substring(token.output.indexOf('{')))
            .getString("token") + "\n").getBytes(StandardCharsets.UTF_8));

        // -authtoken takes the path of the token file, not the token itself.
        Cli listed = Cli.runIn(Cli.userHome(), "-weburl", TestServerProcess.shared().url(), "-authtoken",
            tokenFile.toString(), "getApplications");
        assertEquals(listed.toString(), 0, listed.exitCode);
    }

    @Test
    public void downloadVersionArtifactsWritesTheUploadedFiles() throws Exception {
        String component = ComponentJobsTest.createComponent("download-");
        ComponentJobsTest.createVersion(component, "1.0");

        // Maps each path to its content. unzip builds the same kind of map, so equals compares the
        // upload and the download directly.
        Map<String, String> files = new TreeMap<String, String>();
        files.put("readme.txt", "a version's text\n");
        // The 256 char values 0 to 255, written as ISO-8859-1, give a file that holds every byte
        // value once. Any text conversion along the way would show up as a mismatch.
        StringBuilder binary = new StringBuilder();
        for (int i = 0; i < 256; i++) {
            binary.append((char) i);
        }
        files.put("lib/all-bytes.bin", binary.toString());
        Path base = Files.createTempDirectory("version-files");
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = base.resolve(file.getKey());
            // Makes the lib folder for the nested file. For readme.txt the parent is base itself,
            // which already exists.
            Files.createDirectories(path.getParent());
            Files.write(path, file.getValue().getBytes(StandardCharsets.ISO_8859_1));
        }
        // Uploads the files found under -base. The zip paths later have to match the paths
        // relative to base.
        Cli added = Cli.run("addVersionFiles", "-component", component, "-version", "1.0", "-base", base.toString());
        assertEquals(added.toString(), 0, added.exitCode);

        Path zip = Files.createTempDirectory("download").resolve("artifacts.zip");
        Cli downloaded = Cli.run("downloadVersionArtifacts", "-component", component, "-version", "1.0",
            "-location", zip.toString());
        assertEquals(downloaded.toString(), 0, downloaded.exitCode);
        assertEquals(files, unzip(zip));

        // -singleFilePath takes the file's path within the version, here the nested lib file.
        Path single = zip.resolveSibling("all-bytes.bin");
        Cli one = Cli.run("downloadVersionArtifacts", "-component", component, "-version", "1.0",
            "-singleFilePath", "lib/all-bytes.bin", "-location", single.toString());
        assertEquals(one.toString(), 0, one.exitCode);
        assertEquals(files.get("lib/all-bytes.bin"), new String(Files.readAllBytes(single), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void helpDescribesACommandThatHasOnlyASummary() throws Exception {
        Cli help = Cli.run("-h", "getVersionId");
        assertEquals(help.toString(), 0, help.exitCode);
        // getVersionId has only a summary, and -h must still print it as the name, a dash, then
        // the summary.
        assertTrue(help.output, help.output.contains("getVersionId - Get a version ID"));
    }

    /** The files of the archive, each path with its bytes as ISO-8859-1 text. */
    private static Map<String, String> unzip(Path zip) throws Exception {
        Map<String, String> files = new TreeMap<String, String>();
        try (InputStream in = Files.newInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            // getNextEntry moves the stream to each entry in turn and returns null after the last
            // one.
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null;) {
                // Directory entries have no content and are skipped, so only files are compared.
                if (!entry.isDirectory()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // IO.copy reads just the current entry, because ZipInputStream reports end of
                    // stream where that entry ends.
                    IO.copy(entries, bytes);
                    // ISO-8859-1 maps each byte to exactly one char, so the text holds the bytes
                    // unchanged, as in the uploaded map.
                    files.put(entry.getName(), new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
                }
            }
        }
        return files;
    }
}
