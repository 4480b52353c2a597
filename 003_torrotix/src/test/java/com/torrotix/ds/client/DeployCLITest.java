/*
 * Drives DeployCLI end to end against a LocalServer that answers given paths with a fixed status
 * and body and records each request. setUp serves the TestWadl document at /cli/application.wadl
 * and points user.home at a temporary folder, so the saved token lands there. tearDown stops the
 * server and restores user.home. The run helper puts the server URL and credentials ahead of the
 * test's arguments, parses them with an empty environment, and executes with captured output and
 * the given stdin text.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployCLITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;
    private String savedHome;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // Each test needs the WADL answer; tests add their own paths with further chained answer
        // calls.
        server = new LocalServer().answer("/cli/application.wadl", 200, TestWadl.WADL);
        savedHome = System.getProperty("user.home");
        // Redirecting user.home keeps these tests away from any token saved in the real home
        // folder.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
    }

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("user.home", savedHome);
    }

    /** Runs the client as main does once the credentials are settled. */
    private int run(String username, String password, String stdin, String... args) throws Exception {
        List<String> all = new ArrayList<String>();
        Collections.addAll(all, "-weburl", server.url(), "-username", username,
                "-password", password);
        Collections.addAll(all, args);
        ParsedCommandLine pcl = new CommandLineParser().parse(all.toArray(new String[0]),
                Collections.<String, String>emptyMap());
        // The return value is the exit code: 0 on success, and 1 after the failed login below.
        return new DeployCLI(server.url(), null, username, password).execute(pcl,
                new PrintStream(out, true), new PrintStream(err, true),
                new ByteArrayInputStream(stdin.getBytes("UTF-8")));
    }

    @Test
    public void commandSendsVerbPathQueryAndBodyAndPrintsTheAnswer() throws Exception {
        server.answer("/cli/thing/t1/rename", 200, "{\"id\":\"t1\",\"name\":\"b\"}");

        // The file name "-" makes the command take its body from the stdin text, here a JSON
        // object with name.
        int exit = run("admin", "secret", "{\"name\":\"b\"}", "renameThing", "-id", "t1", "-");

        assertEquals(0, exit);
        LocalServer.Request r = server.calls().get(0);
        assertEquals("PUT", r.method);
        assertEquals("/cli/thing/t1/rename", r.path);
        // force was not given, so its WADL default of false is sent as the query.
        assertEquals("force=false", r.query);
        assertEquals("name", new JSONObject(r.bodyText()).keys().next());
        // The credentials go out as HTTP Basic authorization, which is the Base64 of
        // "admin:secret".
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString(
                "admin:secret".getBytes("UTF-8")), r.authorization);
        // The answer is printed reformatted: the raw body has no space after the colon, but the
        // output has "name": "b".
        assertTrue(out.toString(), out.toString().contains("\"name\": \"b\""));
    }

    @Test(expected = UnknownCommandException.class)
    public void unknownCommandIsRejected() throws Exception {
        run("admin", "secret", "", "noSuchCommand");
    }

    @Test
    public void loginSavesTheTokenFileAndLogoutRemovesIt() throws Exception {
        server.answer("/cli/login", 200, "tok-123").answer("/cli/login/logout", 204, "");

        assertEquals(0, run("admin", "secret", "", "login"));
        // The token file is searched for by name anywhere under the temporary home.
        File tokenFile = findFile(new File(System.getProperty("user.home")), "authToken");
        assertEquals("tok-123", IO.readTextFile(tokenFile).trim());
        // The login body carries the local system user name as sysUser.
        assertEquals(System.getProperty("user.name"),
                new JSONObject(server.calls().get(0).bodyText()).getString("sysUser"));
        // On Unix every permission set on the token file must be an OWNER one, so group and others
        // get no access.
        if (new com.torrotix.commons.util.unix.Unix().isUnix()) {
            for (PosixFilePermission p : Files.getPosixFilePermissions(tokenFile.toPath())) {
                assertTrue(p.name(), p.name().startsWith("OWNER"));
            }
        }

        String tokenJson = "{\"token\":\"tok-123\"}";
        // Logging out uses the special AUTH_TOKEN_USERNAME with the token JSON as the password.
        // The token then travels in the logout body, and the saved file is deleted.
        assertEquals(0, run(DeployCLI.AUTH_TOKEN_USERNAME, tokenJson, "", "logout"));
        LocalServer.Request logout = server.calls().get(1);
        assertEquals("/cli/login/logout", logout.path);
        assertEquals("tok-123", new JSONObject(logout.bodyText()).getString("token"));
        assertFalse(tokenFile.exists());
    }

    @Test
    public void addVersionFilesOpensStagesEachFileAndCommits() throws Exception {
        File base = tmp.newFolder("base");
        IO.writeTextFile(new File(base, "a.txt"), "alpha");
        new File(base, "lib").mkdir();
        IO.writeTextFile(new File(base, "lib/b.jar"), "beta");
        String txId = UUID.randomUUID().toString();
        server.answer("/cli-internal/version/addVersionFiles", 200, txId)
              .answer("/cli-internal/version/stageVersionFile", 204, "")
              .answer("/cli-internal/version/commitAddVersionFiles", 204, "");

        int exit = run("admin", "secret", "", "addVersionFiles", "-component", "web app",
                "-version", "1.0", "-base", base.getPath());

        assertEquals(0, exit);
        List<LocalServer.Request> calls = server.calls();
        // One request opens the transaction, one stages each of the two regular files, and one
        // commits.
        assertEquals(4, calls.size());
        assertEquals("/cli-internal/version/addVersionFiles", calls.get(0).path);
        // The space in "web app" is form-encoded as +.
        assertEquals("component=web+app&version=1.0", calls.get(0).query);
        JSONArray entries = new JSONArray(calls.get(0).bodyText());
        // The manifest has three entries, a.txt, lib and lib/b.jar, with the directory entry at
        // index 1.
        assertEquals(3, entries.length());
        assertEquals("lib", entries.getJSONObject(1).getString("path"));
        assertEquals("DIRECTORY", entries.getJSONObject(1).getString("type"));

        String[][] staged = {{"a.txt", "alpha"}, {"lib/b.jar", "beta"}};
        for (int i = 0; i < staged.length; i++) {
            LocalServer.Request stage = calls.get(1 + i);
            assertEquals("/cli-internal/version/stageVersionFile", stage.path);
            assertEquals("txId=" + txId, stage.query);
            // Each stage body is framed with DataOutput: a UTF path, a long length, that many
            // content bytes, then a UTF hash made of a prefix, a colon and the SHA-256 hex. For
            // example, "alpha" gives length 5.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(stage.body));
            assertEquals(staged[i][0], in.readUTF());
            byte[] content = new byte[(int) in.readLong()];
            in.readFully(content);
            assertEquals(staged[i][1], new String(content, "UTF-8"));
            String hash = in.readUTF();
            assertEquals(sha256Hex(content), hash.substring(hash.indexOf(':') + 1));
            // Each staged hash must equal the manifest's contentHash. File 0 maps to entry 0, and
            // file 1 (lib/b.jar) maps to entry 2, skipping the directory.
            assertEquals(hash, entries.getJSONObject(i == 0 ? 0 : 2).getString("contentHash"));
        }
        assertEquals("/cli-internal/version/commitAddVersionFiles", calls.get(3).path);
        assertEquals("txId=" + txId, calls.get(3).query);
    }

    /**
     * Depth-first search that returns the first regular file with that name, or null if there is
     * none.
     */
    private static File findFile(File dir, String name) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                File found = findFile(f, name);
                if (found != null) {
                    return found;
                }
            }
            else if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Writes each byte as two lowercase hex digits; masking with 0xff stops negative bytes
            // from sign-extending.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void failedLoginKeepsTheSavedToken() throws Exception {
        server.answer("/cli/login", 401, "Bad credentials");
        // The token is saved beforehand at .udeploy/authToken under the temporary home.
        File tokenFile = new File(new File(System.getProperty("user.home"), ".udeploy"), "authToken");
        tokenFile.getParentFile().mkdirs();
        IO.writeTextFile(tokenFile, "tok-123");

        // A 401 on login makes run return 1 and leaves the earlier token unchanged.
        assertEquals(1, run("admin", "wrong", "", "login"));
        assertEquals("tok-123", IO.readTextFile(tokenFile));
    }
}
