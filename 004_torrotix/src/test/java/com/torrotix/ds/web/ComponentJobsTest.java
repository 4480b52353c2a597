/*
 * Drives a running test server end to end over HTTP and the command-line client. Each test makes
 * its own components, versions, applications and snapshots under names made unique by
 * System.nanoTime or Jobs.unique, so tests can share one server without sharing data. The helpers
 * createComponent, createVersion and createSnapshot send JSON to /cli endpoints, assert the
 * expected status and return a name or id that later URLs are built from. Results are read back
 * through /rest endpoints and compared as sorted path:type:length strings or as collected rows.
 * The import tests start an agent, wait until it is ONLINE, run the client, then poll the
 * execution record until it has ended.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.ds.Cli;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestPlugins;
import com.torrotix.ds.TestServerProcess;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Components, their versions and files, version imports through a source plugin on the stand-in
 * agent, and snapshots of versions, made over /cli as the client makes them, on the test server
 * (begun behind the licence check).
 */
public class ComponentJobsTest {

    @Test
    public void versionFilesUploadedByTheClientMakeItsFileTree() throws Exception {
        String component = createComponent("files-");
        // The CLI addresses the version by component and version name, but the /rest/deploy tree
        // is read by version id, so the id is kept from the create response.
        String versionId = createVersion(component, "1.0").getString("id");
        // The tree holds app.txt at the top, 5 bytes for "hello", and conf/app.properties, 10
        // bytes for "port=8080" plus its newline.
        Path base = Files.createTempDirectory("version-files");
        Files.createDirectories(base.resolve("conf"));
        Files.write(base.resolve("app.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(base.resolve("conf/app.properties"), "port=8080\n".getBytes(StandardCharsets.UTF_8));

        // Paths are stored relative to -base, which is why the tree shows app.txt and
        // conf/app.properties rather than temp-directory paths.
        Cli upload = Cli.run("addVersionFiles", "-component", component, "-version", "1.0", "-base", base.toString());
        assertEquals(upload.toString(), 0, upload.exitCode);

        // The trailing slash asks for the root, which lists only its direct children, so the
        // folder appears with length 0 and its file does not.
        Http top = Http.get("/rest/deploy/version/" + versionId + "/fileTree/");
        assertEquals(top.toString(), 200, top.status);
        JSONArray entries = new JSONArray(top.body);
        // describe sorts the entries, so the order the server lists them in does not affect the
        // comparison.
        assertEquals(top.body, Arrays.asList("app.txt:file:5", "conf:folder:0"), describe(entries));
        // Listing the subfolder reports each child's path from the version root
        // (conf/app.properties), not just its file name.
        Http conf = Http.get("/rest/deploy/version/" + versionId + "/fileTree/conf");
        assertEquals(Arrays.asList("conf/app.properties:file:10"), describe(new JSONArray(conf.body)));
    }

    @Test
    public void secondVersionOfTheSameNameIsRefused() throws Exception {
        String component = createComponent("twice-");
        createVersion(component, "1.0");
        // A raw POST is used because createVersion would fail the test on the 400 expected here.
        Http again = Http.post("/cli/version/createVersion?component=" + component + "&name=1.0", null);
        assertEquals(again.toString(), 400, again.status);
        assertTrue(again.body, again.body.contains("Version with name 1.0 already exists"));
    }

    @Test
    public void snapshotsWithTwoVersionsCompared() throws Exception {
        String web = createComponent("web-");
        String db = createComponent("db-");
        createVersion(web, "1.0");
        createVersion(web, "2.0");
        createVersion(db, "7");
        String application = "snap-app-" + System.nanoTime();
        assertEquals(200, Http.put("/cli/application/create", new JSONObject().put("name", application).toString()).status);
        // Each component has to be part of the application before a snapshot of that application
        // can name one of its versions.
        for (String component : Arrays.asList(web, db)) {
            Http added = Http.put("/cli/application/addComponentToApp?component=" + component + "&application="
                + application, null);
            assertEquals(added.toString(), 200, added.status);
        }
        // The two snapshots differ only in web's version; db is at 7 in both.
        String first = createSnapshot(application, "s1", web, "1.0", db, "7");
        String second = createSnapshot(application, "s2", web, "2.0", db, "7");

        // One row comes back per version held by either snapshot; snapshot1 and snapshot2 say
        // which side holds it.
        Http compared = Http.get("/rest/deploy/snapshot/" + first + "/compareVersions/" + second);
        assertEquals(compared.toString(), 200, compared.status);
        JSONArray rows = new JSONArray(compared.body);
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // optBoolean gives false when a flag is absent, so a missing flag reads the same as
            // false.
            found.add(row.getJSONObject("component").getString("name") + " " + row.getString("name") + " "
                + row.optBoolean("snapshot1") + " " + row.optBoolean("snapshot2"));
        }
        // containsAll together with the size check of 3 means exactly these rows: db 7 appears
        // once with both flags, not once per snapshot.
        assertTrue(found.toString(), found.containsAll(Arrays.asList(web + " 1.0 true false",
            web + " 2.0 false true", db + " 7 true true")));
        assertEquals(found.toString(), 3, found.size());
    }

    @Test
    public void lockedVersionsAreKeptWhenAnEmptySnapshotIsCopiedOnThem() throws Exception {
        String web = createComponent("locked-");
        createVersion(web, "1.0");
        String application = Jobs.unique("locked-app");
        Jobs.object(Http.put("/cli/application/create", new JSONObject().put("name", application).toString()));
        assertEquals(200, Http.put("/cli/application/addComponentToApp?component=" + web + "&application="
            + application, null).status);
        // locked holds web 1.0; empty is made with no version pairs, so it names no versions.
        String locked = createSnapshot(application, "s1", web, "1.0");
        String empty = createSnapshot(application, "s2");
        assertEquals(204, Http.put("/cli/snapshot/lockSnapshotVersions?snapshot=" + locked, null).status);

        // Copying the versions of the empty snapshot onto the locked one is expected to be refused
        // with 400.
        Http copied = Http.put("/rest/deploy/snapshot/" + locked + "/versions/fromSnapshot/" + empty, null);
        assertEquals(copied.toString(), 400, copied.status);
        // The locked snapshot still lists one desired version under its single component, so the
        // refused copy changed nothing.
        assertEquals(1, Jobs.array(Http.get("/rest/deploy/snapshot/" + locked + "/versions")).getJSONObject(0)
            .getJSONArray("desiredVersions").length());
    }

    @Test
    public void snapshotNamedLikeAnotherWithSpacesAroundIsRefused() throws Exception {
        String application = Jobs.unique("snap-names");
        Jobs.object(Http.put("/cli/application/create", new JSONObject().put("name", application).toString()));
        createSnapshot(application, "s1");
        // " s1 " only matches s1 if the server trims the name before checking for an existing
        // snapshot, which the expected 400 relies on.
        Http again = Http.put("/cli/snapshot/createSnapshot", new JSONObject().put("name", " s1 ")
            .put("application", application).toString());
        assertEquals(again.toString(), 400, again.status);
        assertTrue(again.body, again.body.contains("already exists"));
    }

    @Test
    public void versionImportThroughASourcePluginRunsOnTheAgent() throws Exception {
        JSONArray sent = importVersions(new JSONObject().put("versionName", "1.0"));
        // url comes from the component's source properties set in importVersions; versionName
        // comes from the import request itself.
        assertEquals(sent.toString(), "file:///srv/repo", Jobs.named(sent, "url").getString("value"));
        assertEquals(sent.toString(), "1.0", Jobs.named(sent, "versionName").getString("value"));
    }

    @Test
    public void versionImportWithItsOptionalPropertyLeftOutRunsWithoutIt() throws Exception {
        JSONArray sent = importVersions(new JSONObject());
        // With no import properties, versionName is still among the sent properties but carries no
        // value.
        assertEquals(sent.toString(), false, Jobs.named(sent, "versionName").has("value"));
    }

    /**
     * importVersions through the client, with the given import properties, for a new component of
     * the source plugin on a new stand-in agent: checks that it ends SUCCESS, run by the agent;
     * the properties that the import was sent.
     */
    private static JSONArray importVersions(JSONObject properties) throws Exception {
        // The plugin and agent get unique names, so each import test works with its own pair and
        // its own component.
        String plugin = Jobs.unique("source-plugin");
        Jobs.object(TestPlugins.loadSource(plugin));
        TestAgent agent = TestAgent.start(Jobs.unique("import-agent"));
        // The finally block stops the agent even when an assertion fails or awaitImport times out.
        try {
            // Waiting for ONLINE first gives an agent id to name as the component's integration
            // agent.
            String agentId = agent.awaitStatus("ONLINE").getString("id");
            String component = Jobs.unique("imported");
            String componentId = Jobs.object(Http.put("/cli/component/create", new JSONObject().put("name", component)
                .put("importAutomatically", "false").put("useVfs", "true").put("defaultVersionType", "FULL")
                .put("sourceConfigPlugin", plugin).put("integrationAgent", agentId)
                .put("properties", new JSONObject().put("Test Source/url", "file:///srv/repo")).toString()))
                .getString("id");
            // The client's importVersions reads its request from a file path, so the JSON body is
            // written to a temporary file.
            Path body = Files.createTempFile("import", ".json");
            Files.write(body, new JSONObject().put("component", component).put("properties", properties).toString()
                .getBytes(StandardCharsets.UTF_8));

            Cli imported = Cli.run("importVersions", body.toString());
            assertEquals(imported.toString(), 0, imported.exitCode);

            // The import runs after the client returns, so its record is polled until it leaves
            // WAITING and EXECUTING.
            JSONObject record = awaitImport(componentId);
            String logs = "/rest/logView/sourceConfigExecution/" + record.getString("id");
            // log.txt is the assertion message, so a failed import shows its log.
            assertEquals(Http.get(logs + "/log.txt").body, "SUCCESS", record.getString("status"));
            String log = Http.get(logs + "/stdOut.txt").body;
            // The step's standard output must name both the plugin and this agent, which shows the
            // step ran on that agent.
            assertTrue(log, log.contains("Step Import Version of plugin " + plugin + " was run by the stand-in agent "
                + agent.name));
            JSONArray sent = Jobs.array(Http.get("/rest/sourceConfigExecutionRecord/" + record.getString("id")
                + "/properties"));
            // The server adds componentName to what the import was sent; callers then check the
            // other properties.
            assertEquals(sent.toString(), component, Jobs.named(sent, "componentName").getString("value"));
            return sent;
        }
        finally {
            agent.stop();
        }
    }

    /** The component's first import record once it has ended (no longer WAITING or EXECUTING). */
    private static JSONObject awaitImport(String componentId) throws Exception {
        // nanoTime gives a deadline unaffected by wall-clock changes; one minute at 500 ms per
        // poll is about 120 polls.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        JSONObject record = null;
        while (System.nanoTime() < deadline) {
            JSONArray records = Jobs.object(Http.get("/rest/sourceConfigExecutionRecord/" + componentId + "/table"))
                .getJSONArray("records");
            // An empty table gives null, and the loop keeps polling.
            record = records.length() == 0 ? null : records.getJSONObject(0);
            // Any other status, a failure included, counts as ended; the caller checks for SUCCESS
            // itself.
            if (record != null && !Arrays.asList("WAITING", "EXECUTING").contains(record.getString("status"))) {
                return record;
            }
            Thread.sleep(500);
        }
        // The last record seen, or null if none appeared, goes into the error.
        throw new AssertionError("import not ended: " + record);
    }

    /** Makes a component of a unique name over /cli and returns its name. */
    static String createComponent(String prefix) throws Exception {
        // The nanoTime suffix keeps the name new on each call, even against a server reused across
        // runs.
        String name = prefix + System.nanoTime();
        Http created = Http.put("/cli/component/create", new JSONObject().put("name", name)
            .put("description", "made by a test").put("importAutomatically", "false").put("useVfs", "true")
            .put("defaultVersionType", "FULL").toString());
        assertEquals(created.toString(), 200, created.status);
        assertEquals(name, new JSONObject(created.body).getString("name"));
        return name;
    }

    /**
     * Creates a version of the named component over /cli, fails the test on anything but 200, and
     * returns the parsed response, which carries the version's id.
     */
    static JSONObject createVersion(String component, String name) throws Exception {
        Http created = Http.post("/cli/version/createVersion?component=" + component + "&name=" + name, null);
        assertEquals(created.toString(), 200, created.status);
        return new JSONObject(created.body);
    }

    /** A snapshot of the application with the given component and version names, by pairs. */
    private static String createSnapshot(String application, String name, String... componentVersions)
            throws Exception {
        // Arguments are read in pairs, component name then version name; createSnapshot(app, "s1",
        // web, "1.0", db, "7") sends [{web:"1.0"},{db:"7"}], and no pairs send an empty array. An
        // odd count reads past the end of the array and throws.
        JSONArray versions = new JSONArray();
        for (int i = 0; i < componentVersions.length; i += 2) {
            versions.put(new JSONObject().put(componentVersions[i], componentVersions[i + 1]));
        }
        Http created = Http.put("/cli/snapshot/createSnapshot", new JSONObject().put("name", name)
            .put("application", application).put("versions", versions).toString());
        assertEquals(created.toString(), 200, created.status);
        return new JSONObject(created.body).getString("id");
    }

    /** path:type:length of each entry, sorted. */
    private static List<String> describe(JSONArray entries) throws Exception {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            result.add(entry.getString("path") + ":" + entry.getString("type") + ":" + entry.getLong("length"));
        }
        // A null comparator sorts the strings in their natural order.
        result.sort(null);
        return result;
    }

    @Test
    public void legacyUploadNamingTheVersionByIdAloneIsCommitted() throws Exception {
        String versionId = createVersion(createComponent("legacy-"), "1.0").getString("id");
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
        // The SHA-256 of the content is sent both in the entry that opens the upload and after the
        // bytes in the staged body.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(content);
        Hash hash = Hash.hashForMessageDigest(digest);
        JSONObject entry = new ClientPathEntry("app.txt", FileType.REGULAR, content.length, null, hash, null).toJSON();

        // The version is named by id alone, with no component; the response body is the id of the
        // upload transaction that the next two calls name.
        Http begun = Http.post("/cli-internal/version/addVersionFiles?version=" + versionId,
            new JSONArray().put(entry).toString());
        assertEquals(begun.toString(), 200, begun.status);
        // trim removes any whitespace or newline around the transaction id before it goes into a
        // query.
        String txId = begun.body.trim();
        // The staged body is writeUTF of the path (2-byte length, then its bytes), an 8-byte
        // length, the raw content, then writeUTF of the hash string.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeUTF("app.txt");
        out.writeLong(content.length);
        out.write(content);
        out.writeUTF(hash.toString());
        // Http.call sends the raw bytes as application/octet-stream with the admin credentials.
        Http staged = Http.call("POST", "/cli-internal/version/stageVersionFile?txId=" + txId, file.toByteArray(),
            "application/octet-stream", "admin", TestServerProcess.ADMIN_PASSWORD);
        assertEquals(staged.toString(), 204, staged.status);
        // The file only appears in the version's tree after the commit, which is checked below.
        Http committed = Http.post("/cli-internal/version/commitAddVersionFiles?txId=" + txId, null);
        assertEquals(committed.toString(), 204, committed.status);

        Http top = Http.get("/rest/deploy/version/" + versionId + "/fileTree/");
        assertEquals(top.body, Arrays.asList("app.txt:file:5"), describe(new JSONArray(top.body)));
    }

    @Test
    public void changeSetPutToStageReachesTheServletThatServesThePath() throws Exception {
        String repositoryId = UUID.randomUUID().toString();
        Http put = Http.put("/stage/" + repositoryId, new JSONObject().put("repositoryId", repositoryId).toString());
        // nothing of the server takes a PUT under /stage: the container's file servlet refuses it
        assertEquals(put.toString(), 405, put.status);
    }

    @Test
    public void versionPropertyKeepsItsTypeWhenOnlyItsLabelChanges() throws Exception {
        // defs carries the component and property name; each request appends only the fields it
        // sets.
        String defs = "/cli/component/versionPropDefs?component=" + createComponent("propdef-") + "&name=tier";
        // The first PUT defines tier as a SELECT with allowed values gold and silver and default
        // gold.
        assertEquals("SELECT", Jobs.object(Http.put(defs + "&type=SELECT&allowedValues=gold,silver&value=gold", null))
            .getString("type"));

        // This PUT sends only a label, and the type read back must still be SELECT.
        JSONObject relabelled = Jobs.object(Http.put(defs + "&label=Tier", null));
        assertEquals("Tier", relabelled.getString("label"));
        assertEquals("SELECT", relabelled.getString("type"));
    }

    @Test
    public void removingAVersionStatusThatDoesNotExistIsRefused() throws Exception {
        String versionId = createVersion(createComponent("status-"), "1.0").getString("id");
        // NoSuchStatus was never created, so the DELETE is expected to be refused with a message
        // naming it.
        Http removed = Http.delete("/rest/deploy/version/" + versionId + "/status/NoSuchStatus");
        assertEquals(removed.toString(), 400, removed.status);
        assertTrue(removed.body, removed.body.contains("The version status NoSuchStatus does not exist"));
    }
}
