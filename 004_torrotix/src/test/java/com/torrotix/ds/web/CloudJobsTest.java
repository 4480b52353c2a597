/*
 * Drives cloud connections, resource templates imported from cloud patterns, and environments
 * provisioned from those templates on the test server. StandInCloudServer answers on a loopback
 * port and keeps the cloud's whole state in one JSON file. clouds() writes that file (two
 * patterns, two cloud groups, two IP groups, one environment profile), loads a plugin that brings
 * the node roles, then starts the server. The tests read the same file back through virtualSystem
 * to see what provisioning wrote. Each test makes its own connection with createConnection and
 * imports classic or vsys templates with importTemplate, and Provisioned wraps every step up to an
 * environment that has its instance id.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ccl.iwd.internal.StandInCloudServer;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.ds.Http;
import com.torrotix.ds.TestPlugins;
import com.torrotix.ds.TestServerProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cloud connections and blueprints on the test server (begun behind the licence check), through
 * /rest as the UI calls it. Each connection names the stand-in cloud server, started here on a
 * free loopback port with the test's cloud file: it answers the server's own HTTP calls
 * (VsysHelper: the product question, the vsys API) and leads the stand-ins of the cloud-pattern
 * client and of the provisioning library to the same file.
 */
public class CloudJobsTest {

    /**
     * createConnection appends a nanoTime to USER, so no two connections share a user name.
     */
    private static final String USER = "cloud-user";
    private static final String PASSWORD = "cloud-secret";

    /**
     * Shared by every test: the cloud server keeps its state in this file, virtualSystems
     * included, and virtualSystem reads it back.
     */
    private static Path cloudFile;
    /**
     * Started once in clouds() and stopped in stopCloudServer().
     */
    private static HttpServer cloudServer;

    @BeforeClass
    public static void clouds() throws Exception {
        cloudFile = Files.createTempDirectory("stand-in-cloud").resolve("cloud.json");
        // Pattern 101 has one part, Web. The part has a required admin_password and an os-class
        // user attribute that defaults to root. Its script agent has an install_dir defaulting to
        // /opt/agent and two attributes with no value, ucd_agent_name and ucd_hostname.
        JSONObject web = new JSONObject().put("id", 101).put("name", "Web tier").put("description", "one web node")
            .put("parts", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Web")
                .put("attributes", new JSONArray()
                    .put(new JSONObject().put("name", "admin_password").put("required", "true"))
                    .put(new JSONObject().put("pclass", "os").put("key", "user").put("default", "root")))
                .put("scripts", new JSONArray().put(new JSONObject().put("name", "agent")
                    .put("attributes", new JSONArray()
                        .put(new JSONObject().put("name", "install_dir").put("default", "/opt/agent"))
                        .put(new JSONObject().put("name", "ucd_agent_name"))
                        .put(new JSONObject().put("name", "ucd_hostname")))))));
        // Pattern 102 has no parts, so only pattern 101 yields nodes.
        JSONObject database = new JSONObject().put("id", 102).put("name", "Database tier")
            .put("parts", new JSONArray());
        // The file lists the groups and networks with B before A. In these tests the patterns and
        // IP groups come back in name order and the cloud groups in file order. Profile 31 holds
        // only cloud group 12, with IP groups 21 and 22.
        JSONObject cloud = new JSONObject()
            .put("virtualSystemPatterns", new JSONArray().put(web).put(database))
            .put("cloudGroups", new JSONArray()
                .put(new JSONObject().put("id", 11).put("name", "Rack B").put("description", "second").put("owner", 4))
                .put(new JSONObject().put("id", 12).put("name", "Rack A").put("description", "first").put("owner", 3)))
            .put("ipGroups", new JSONArray()
                .put(new JSONObject().put("id", 21).put("name", "Net B"))
                .put(new JSONObject().put("id", 22).put("name", "Net A")))
            .put("environmentProfiles", new JSONArray().put(new JSONObject().put("id", 31).put("name", "Test")
                .put("cloudGroups", new JSONArray().put(new JSONObject().put("id", 12).put("ipGroups",
                    new JSONArray().put(21).put(22))))));
        Files.write(cloudFile, cloud.toString().getBytes(StandardCharsets.UTF_8));

        // The logical-node roles of the cloud's nodes, as a cloud plugin brings them
        String roles = "";
        for (String role : Arrays.asList("SmartCloud Logical Node", "IPAS Logical Node")) {
            roles += "<server:property-group type='ResourceRole' name='" + role + "' special-type='AGENT_PLACEHOLDER'>";
            for (String property : Arrays.asList("cloudId", "patternId", "partId")) {
                roles += "<server:property name='" + property + "'><server:property-ui type='textBox'/></server:property>";
            }
            roles += "</server:property-group>";
        }
        // A new plugin name on each run of the class, so the load does not collide with a plugin
        // loaded earlier.
        Http plugin = TestPlugins.load("cloud-roles-" + System.nanoTime(), 1, roles);
        assertEquals(plugin.toString(), 200, plugin.status);

        // Port 0 lets the system pick a free port, which cloudUrl() reads back.
        cloudServer = StandInCloudServer.start(cloudFile.toFile(), 0);
    }

    @AfterClass
    public static void stopCloudServer() throws Exception {
        // stop(0) closes the server at once, without waiting for open exchanges.
        cloudServer.stop(0);
        // The file is deleted first and then its folder, because the folder must be empty to be
        // deleted.
        Files.delete(cloudFile);
        Files.delete(cloudFile.getParent());
    }

    @Test
    public void standInCloudListsItsPatternsAndGroups() throws Exception {
        String connection = createConnection(cloudUrl());

        // The patterns come back as Database tier then Web tier, the reverse of their order in the
        // file.
        assertEquals(Arrays.asList("Database tier", "Web tier"),
            names(get("/rest/resource/cloud/connection/" + connection + "/resources")));
        assertEquals(Arrays.asList("Rack B", "Rack A"), names(get("/rest/resource/cloud/connection/" + connection
            + "/cloudGroup")));
        assertEquals(Arrays.asList("Net A", "Net B"), names(get("/rest/resource/cloud/connection/" + connection
            + "/ipGroup")));
        // Profile 31 holds only cloud group 12 (Rack A), and its owner 3 comes back unchanged.
        JSONArray profileGroups = get("/rest/resource/cloud/connection/" + connection
            + "/environmentProfile/31/cloudGroup");
        assertEquals(Arrays.asList("Rack A"), names(profileGroups));
        assertEquals(3, profileGroups.getJSONObject(0).getInt("owner"));
        // Cloud group 12 of profile 31 lists IP groups 21 and 22, which come back as Net A then
        // Net B.
        assertEquals(Arrays.asList("Net A", "Net B"), names(get("/rest/resource/cloud/connection/" + connection
            + "/environmentProfile/31/cloudGroup/12/ipGroup")));
    }

    @Test
    public void classicConnectionListsItsEnvironmentProfiles() throws Exception {
        String connection = createConnection(cloudUrl());

        JSONArray profiles = get("/rest/resource/cloud/connection/" + connection + "/environmentProfile");
        assertEquals(Arrays.asList("Test"), names(profiles));
        assertEquals(31, profiles.getJSONObject(0).getInt("id"));
    }

    @Test
    public void patternIsImportedAsResourceTemplateWithItsNodes() throws Exception {
        String connection = createConnection(cloudUrl());
        String name = "web-blueprint-" + System.nanoTime();
        String template = importTemplate(name, connection, "101", false);

        // requiredValues lists, for each node, the properties an environment must supply. Pattern
        // 101's single part gives one node under the template's name.
        JSONArray required = new JSONArray(Http.get("/rest/resource/resourceTemplate/" + template
            + "/requiredValues").body);
        assertEquals(1, required.length());
        assertEquals("/" + name + "/Web", required.getJSONObject(0).getString("nodePath"));
        Map<String, JSONObject> propDefs = byName(required.getJSONObject(0).getJSONArray("propDefs"));
        // Classic names: a part attribute keeps its name, an os-class attribute becomes pclass_key
        // (os_user), and a script attribute becomes script/name. The two ucd_ script attributes
        // are not listed; provisioning fills them itself, as
        // environmentIsProvisionedFromBlueprintAndGetsItsInstanceId shows.
        assertEquals(Arrays.asList("admin_password", "agent/install_dir", "os_user"), sorted(propDefs.keySet()));
        assertEquals("SECURE", propDefs.get("admin_password").getString("type"));
        assertTrue(propDefs.get("admin_password").getBoolean("required"));
        assertEquals("root", propDefs.get("os_user").getString("value"));
        assertEquals("/opt/agent", propDefs.get("agent/install_dir").getString("value"));
    }

    @Test
    public void importWritesItsSessionLogInTheServersWorkingFolder() throws Exception {
        String connection = createConnection(cloudUrl());
        importTemplate("logged-blueprint-" + System.nanoTime(), connection, "101", false);

        // The log is looked for in the bin folder of the server's home. Its name carries the
        // connection id, the pattern id and an eight-digit and six-digit date and time stamp. The
        // try block closes the folder listing.
        try (java.util.stream.Stream<Path> files = Files.list(TestServerProcess.shared().home().resolve("bin"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString()
                .matches("IMPORT-" + connection + "-101-\\d{8}_\\d{6}\\.log")));
        }
    }

    @Test
    public void environmentIsProvisionedFromBlueprintAndGetsItsInstanceId() throws Exception {
        // The constructor makes the connection, the template, the application and the environment,
        // then waits for the instance id.
        Provisioned provisioned = new Provisioned();

        JSONObject system = virtualSystem(provisioned.instanceId);
        assertNotNull("no virtual system " + provisioned.instanceId + " in the stand-in cloud", system);
        // environment_id joins the application name and the environment id with _, after every -
        // in them is turned into _.
        assertEquals(provisioned.application.replace('-', '_') + "_" + provisioned.environmentId.replace('-', '_'),
            system.getString("environment_id"));
        // 12 is the cloud_group sent when the environment was created.
        assertEquals("12", system.getString("cloud_group"));
        JSONObject properties = system.getJSONArray("nodes").getJSONObject(0).getJSONObject("properties");
        // install_dir is the node property given at creation, which replaces the pattern's
        // /opt/agent default, while os_user keeps its default root.
        assertEquals("/srv/agent", properties.getString("agent/install_dir"));
        assertEquals("root", properties.getString("os_user"));
        // The agent name joins application, environment and part with -, then turns every - into
        // _. For example, cloud-app-5 and cloud-env-6 give cloud_app_5_cloud_env_6_Web.
        assertEquals((provisioned.application + "-" + provisioned.environment + "-Web").replace('-', '_'),
            properties.getString("agent/ucd_agent_name"));
        // the host of the server's external URL (server.external.web.url of installed.properties)
        assertEquals("localhost", properties.getString("agent/ucd_hostname"));
    }

    @Test
    public void deletingEnvironmentWithItsCloudInstancesRemovesTheVirtualSystem() throws Exception {
        Provisioned provisioned = new Provisioned();

        // deleteCloudInstances=true asks for the cloud's virtual system to be removed along with
        // the environment.
        Http deleted = Http.delete("/rest/deploy/environment/" + provisioned.environmentId
            + "?deleteCloudInstances=true");
        assertEquals(deleted.toString(), 204, deleted.status);
        // The cloud file is checked every 200 ms for up to a minute until the virtual system is
        // gone.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (virtualSystem(provisioned.instanceId) != null && System.nanoTime() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(null, virtualSystem(provisioned.instanceId));
    }

    /** An environment of a new application, provisioned from the Web tier pattern of the stand-in cloud. */
    private static class Provisioned {
        /**
         * These names are set when the fields are initialised, before the constructor body runs,
         * so they are ready when the constructor uses them.
         */
        final String application = "cloud-app-" + System.nanoTime();
        final String environment = "cloud-env-" + System.nanoTime();
        final String environmentId;
        final String instanceId;

        Provisioned() throws Exception {
            String connection = createConnection(cloudUrl());
            String blueprint = "blueprint-" + System.nanoTime();
            String template = importTemplate(blueprint, connection, "101", false);

            // nodeProperties is keyed by node path, /blueprint/Web, the same path that
            // requiredValues reports. Cloud group 12 is Rack A, the group of profile 31.
            Http created = Http.put("/rest/deploy/environment", new JSONObject().put("name", environment)
                .put("applicationId", createApplication(application)).put("blueprintId", template)
                .put("baseResourceId", createBaseResource()).put("cloud_group", "12")
                .put("teamMappings", new JSONArray())
                .put("nodeProperties", new JSONObject().put("/" + blueprint + "/Web",
                    new JSONObject().put("agent/install_dir", "/srv/agent"))).toString());
            assertEquals(created.toString(), 200, created.status);
            environmentId = new JSONObject(created.body).getString("id");

            // The environment is polled every half second for up to two minutes until it has an
            // instance id. optString with a null default returns null while the field is absent.
            String instance = null;
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            while (instance == null && System.nanoTime() < deadline) {
                Thread.sleep(500);
                JSONObject json = new JSONObject(Http.get("/rest/deploy/environment/" + environmentId).body);
                instance = json.optString("instanceId", null);
            }
            assertNotNull("the environment got no instance id", instance);
            instanceId = instance;
        }
    }

    // ---- the vsys API ----

    @Test
    public void vsysConnectionListsPatternsAndEnvironmentProfiles() throws Exception {
        String connection = createConnection(cloudUrl());

        // vsys=true makes the connection answer through the vsys API, where pattern and profile
        // ids come back as strings.
        JSONArray patterns = get("/rest/resource/cloud/connection/" + connection + "/resources?vsys=true");
        assertEquals(Arrays.asList("Database tier", "Web tier"), names(patterns));
        // Index 1 is Web tier, because the patterns come back in name order.
        assertEquals("101", patterns.getJSONObject(1).getString("id"));
        JSONArray profiles = get("/rest/resource/cloud/connection/" + connection + "/environmentProfile?vsys=true");
        assertEquals(Arrays.asList("Test"), names(profiles));
        assertEquals("31", profiles.getJSONObject(0).getString("id"));
    }

    @Test
    public void vsysPatternIsImportedWithTheAttributesOfItsHostedNodes() throws Exception {
        String connection = createConnection(cloudUrl());
        String name = "vsys-blueprint-" + System.nanoTime();
        String template = importTemplate(name, connection, "101", true);

        JSONArray required = new JSONArray(Http.get("/rest/resource/resourceTemplate/" + template
            + "/requiredValues").body);
        assertEquals(1, required.length());
        assertEquals("/" + name + "/Web", required.getJSONObject(0).getString("nodePath"));
        Map<String, JSONObject> propDefs = byName(required.getJSONObject(0).getJSONArray("propDefs"));
        // vsys names: a part attribute becomes Part/name (Web/os_user comes from the os-class user
        // attribute), and a script attribute becomes Part_script/name.
        assertEquals(Arrays.asList("Web/admin_password", "Web/os_user", "Web_agent/install_dir"),
            sorted(propDefs.keySet()));
        assertEquals("/opt/agent", propDefs.get("Web_agent/install_dir").getString("value"));
        assertEquals("SECURE", propDefs.get("Web/admin_password").getString("type"));
    }

    @Test
    public void environmentIsProvisionedFromVsysBlueprint() throws Exception {
        String connection = createConnection(cloudUrl());
        String blueprint = "vsys-blueprint-" + System.nanoTime();
        String template = importTemplate(blueprint, connection, "101", true);
        String application = "vsys-app-" + System.nanoTime();
        String environment = "vsys-env-" + System.nanoTime();
        String base = createBaseResource();
        // the client's node-property template (it leaves out the agent name and the host name), filled in
        JSONObject nodeProperties = Jobs.object(Http.get("/cli/blueprint/getBlueprintNodePropertiesTemplate?blueprint="
            + template));
        nodeProperties.getJSONObject("/" + blueprint + "/Web").put("Web_agent/install_dir", "/srv/agent")
            .put("Web/os_user", "admin");

        createApplication(application);
        // The CLI provisions by names and by the profile name Test, not by ids.
        String environmentId = Jobs.object(Http.put("/cli/environment/provisionEnvironment", new JSONObject()
            .put("name", environment).put("application", application).put("blueprint", template)
            .put("baseResource", base).put("envProfileName", "Test").put("nodeProperties", nodeProperties).toString()))
            .getString("id");

        // There is no polling here: getString fails the test at once if the environment has no
        // instanceId yet.
        String instanceId = new JSONObject(Http.get("/rest/deploy/environment/" + environmentId).body)
            .getString("instanceId");
        JSONObject system = virtualSystem(instanceId);
        assertNotNull("no virtual system " + instanceId + " in the stand-in cloud", system);
        // A vsys virtual system is named application-environment, with its hyphens kept.
        assertEquals(application + "-" + environment, system.getString("name"));
        assertEquals("31", system.getString("environment_profile"));
        // Nodes are keyed by id: Web for the part and Web_agent for its script.
        Map<String, JSONObject> nodes = byId(system.getJSONArray("nodes"));
        JSONObject script = nodes.get("Web_agent").getJSONObject("attributes");
        assertEquals("/srv/agent", script.getString("install_dir"));
        assertEquals("admin", nodes.get("Web").getJSONObject("attributes").getString("os_user"));
        // the agent that the environment's placeholder of the node waits for, and the server's host
        String placeholder = Jobs.array(Http.get("/cli/environment/getBaseResources?environment=" + environmentId))
            .getJSONObject(0).getString("path") + "/Web";
        String agent = Jobs.object(Http.get("/cli/resource/info?resource=" + placeholder)).getJSONObject("agent")
            .getString("name");
        // The same naming rule as on the classic path: every - becomes _.
        assertEquals((application + "_" + environment + "_Web").replace('-', '_'), agent);
        assertEquals(agent, script.getString("ucd_agent_name"));
        assertEquals("localhost", script.getString("ucd_hostname"));
    }

    private static String cloudUrl() {
        // Only the port is read from the server; the host is fixed at 127.0.0.1.
        return "http://127.0.0.1:" + cloudServer.getAddress().getPort();
    }

    // ---- helpers ----

    private static String createConnection(String url) throws Exception {
        // Every connection gets its own name and user name from nanoTime, while the password is
        // always PASSWORD.
        Http created = Http.put("/rest/resource/cloud/connection", new JSONObject()
            .put("name", "cloud-" + System.nanoTime()).put("url", url).put("username", USER + System.nanoTime())
            .put("password", PASSWORD).put("teamMappings", new JSONArray()).toString());
        assertEquals(created.toString(), 200, created.status);
        return new JSONObject(created.body).getString("id");
    }

    private static String importTemplate(String name, String connection, String pattern, boolean vsys)
            throws Exception {
        JSONObject json = new JSONObject().put("name", name).put("connection", connection)
            .put("cloudResourceId", pattern).put("teamMappings", new JSONArray());
        // isVsys is sent only for a vsys import; a classic import leaves it out.
        if (vsys) {
            json.put("isVsys", true);
        }
        Http created = Http.put("/rest/resource/resourceTemplate", json.toString());
        assertEquals(created.toString(), 200, created.status);
        return new JSONObject(created.body).getString("id");
    }

    /** Makes the application; its id. */
    private static String createApplication(String name) throws Exception {
        return Jobs.application(name).getString("id");
    }

    /** Makes a top-level resource for an environment's base; its id. */
    private static String createBaseResource() throws Exception {
        Http base = Http.put("/cli/resource/create", new JSONObject().put("name", "base-" + System.nanoTime())
            .toString());
        assertEquals(base.toString(), 200, base.status);
        return new JSONObject(base.body).getString("id");
    }

    /** The virtual system of that id in the stand-in cloud, or null. */
    private static JSONObject virtualSystem(String id) throws Exception {
        // The whole file is read on every call, so each check sees the server's latest write. A
        // file without virtualSystems gives null, and the loop does not run.
        JSONArray systems = new JSONObject(new String(Files.readAllBytes(cloudFile), StandardCharsets.UTF_8))
            .optJSONArray("virtualSystems");
        for (int i = 0; systems != null && i < systems.length(); i++) {
            if (id.equals(systems.getJSONObject(i).getString("id"))) {
                return systems.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray get(String path) throws Exception {
        return Jobs.array(Http.get(path));
    }

    private static List<String> names(JSONArray array) throws Exception {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i).getString("name"));
        }
        return result;
    }

    /**
     * A later entry with the same name replaces an earlier one.
     */
    private static Map<String, JSONObject> byName(JSONArray array) throws Exception {
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            result.put(array.getJSONObject(i).getString("name"), array.getJSONObject(i));
        }
        return result;
    }

    private static Map<String, JSONObject> byId(JSONArray array) throws Exception {
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            result.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
        return result;
    }

    /**
     * sort(null) uses natural String order, so a key set compares the same whatever order its
     * HashMap held it in.
     */
    private static List<String> sorted(java.util.Collection<String> names) {
        List<String> result = new ArrayList<String>(names);
        result.sort(null);
        return result;
    }
}
