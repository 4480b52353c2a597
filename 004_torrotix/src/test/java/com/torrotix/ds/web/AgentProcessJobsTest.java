/*
 * Runs processes end to end on one agent. A plugin with a unique name is loaded and an agent
 * started before all tests. Each test builds its own Deployment, which creates a component,
 * version, component process, application, environment and resource tree through the CLI
 * endpoints. The test then starts a run, polls with awaitClosed until the request reads CLOSED,
 * and checks the result. graph wraps a single step in the graph body the process endpoints take,
 * and ok asserts a 200 answer and parses its body as JSON.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Http;
import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestPlugins;

import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Processes run on the stand-in agent: a component process with one plugin step, and an
 * application process that deploys a component version to an environment whose resource tree
 * holds the agent, on the test server (begun behind the licence check).
 */
public class AgentProcessJobsTest {

    /**
     * Every Deployment step names this plugin at pluginVersion 1, matching the version loaded in
     * startAgent.
     */
    private static final String PLUGIN = "agent-plugin-" + System.nanoTime();
    private static TestAgent agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        // The plugin is loaded before any Deployment builds a step that refers to it.
        Http loaded = TestPlugins.load(PLUGIN, 1);
        assertEquals(loaded.toString(), 200, loaded.status);
        agent = TestAgent.start("process-agent-" + System.nanoTime());
        agent.awaitStatus("ONLINE");
    }

    @AfterClass
    public static void stopAgent() {
        agent.stop();
    }

    @Test
    public void componentProcessWithAPluginStepSucceedsOnTheAgent() throws Exception {
        // Each test builds a fresh Deployment with nanoTime-based names, so the two tests do not
        // share components or applications.
        Deployment d = new Deployment(agent.name, PLUGIN);
        // The runProcess body refers to everything by id. versionId is supplied because the
        // install process is created with takesVersion true.
        JSONObject run = new JSONObject().put("environmentId", d.environmentId).put("resourceId", d.resourceId)
            .put("componentProcessId", d.processId).put("versionId", d.versionId).put("properties", new JSONObject());
        Http started = Http.put("/rest/deploy/component/" + d.componentId + "/runProcess", run.toString());
        assertEquals(started.toString(), 200, started.status);

        // A component process request reports its progress in the field state, while an
        // application request uses status. That is why awaitClosed takes the field name.
        JSONObject request = awaitClosed("/cli/componentProcessRequest/info/"
            + new JSONObject(started.body).getString("requestId"), "state");
        assertEquals(request.toString(), "SUCCEEDED", request.getString("result"));
        // The first child of rootTrace is the single plugin step, which Deployment names step.
        JSONObject step = request.getJSONObject("rootTrace").getJSONArray("children").getJSONObject(0);
        assertEquals("step", step.getString("name"));
        assertEquals(step.toString(), "SUCCEEDED", step.getString("result"));
    }

    @Test
    public void applicationProcessDeploysAVersionThatTheInventoryShows() throws Exception {
        Deployment d = new Deployment(agent.name, PLUGIN);
        // On its first call, request also creates the application process deploy, then returns the
        // body asking for version 1.0.
        Http requested = Http.put("/cli/applicationProcessRequest/request", d.request("1.0").toString());
        assertEquals(requested.toString(), 200, requested.status);
        JSONObject status = awaitClosed("/cli/applicationProcessRequest/requestStatus?request="
            + new JSONObject(requested.body).getString("requestId"), "status");
        assertEquals(status.toString(), "SUCCEEDED", status.getString("result"));

        // install is created with inventoryActionType ADD. After a successful deploy, the
        // environment's inventory must therefore hold exactly version 1.0 of this component.
        Http inventory = Http.get("/rest/inventory/environmentInventoryByComponent/" + d.environmentId);
        assertEquals(inventory.toString(), 200, inventory.status);
        JSONArray versions = new JSONArray(inventory.body);
        assertEquals(inventory.body, 1, versions.length());
        assertEquals(d.versionId, versions.getJSONObject(0).getString("id"));
        assertEquals(d.component, versions.getJSONObject(0).getJSONObject("component").getString("name"));
    }

    /**
     * A component with version 1.0 and the process "install" (one step of the plugin), in an
     * application whose environment's base resource holds the agent and, under it, the component.
     */
    static class Deployment {
        /**
         * The component and application names are unique per Deployment. The environment name can
         * stay fixed because it is created inside the unique application.
         */
        final String component = "agent-comp-" + System.nanoTime();
        final String application = "agent-app-" + System.nanoTime();
        final String environment = "agent-env";
        final String componentId;
        final String versionId;
        final String processId;
        final String environmentId;
        final String resourceId;
        /**
         * Records whether request has already created the application process deploy, so it is
         * created at most once per Deployment.
         */
        private boolean deployProcess;

        Deployment(String agent, String plugin) throws Exception {
            // ok asserts 200 and parses the body, so the id is read straight from the created
            // component.
            componentId = ok(Http.put("/cli/component/create", new JSONObject().put("name", component)
                .put("description", "made by a test").put("importAutomatically", "false").put("useVfs", "true")
                .put("defaultVersionType", "FULL").toString())).getString("id");
            // The version name 1.0 here is the name that request("1.0") later maps for deployment.
            versionId = ok(Http.post("/cli/version/createVersion?component=" + component + "&name=1.0", null))
                .getString("id");
            JSONObject step = new JSONObject().put("type", "plugin").put("name", "step").put("pluginName", plugin)
                .put("pluginVersion", 1).put("commandName", "Run script").put("allowFailure", false)
                .put("useImpersonation", false).put("children", new JSONArray())
                .put("properties", new JSONObject().put("script", "echo deployed"));
            // The working directory combines the resource property work.dir with the component
            // name. The root activity is the step wrapped by graph.
            processId = ok(Http.put("/cli/componentProcess/create", new JSONObject().put("name", "install")
                .put("component", component).put("description", "made by a test")
                .put("defaultWorkingDir", "${p:resource/work.dir}/${p:component.name}").put("takesVersion", "true")
                .put("inventoryActionType", "ADD").put("status", "Active").put("rootActivity", graph(step))
                .toString())).getString("id");
            ok(Http.put("/cli/application/create", new JSONObject().put("name", application).toString()));
            assertEquals(200, Http.put("/cli/application/addComponentToApp?component=" + component
                + "&application=" + application, null).status);
            // createEnvironment answers with the bare id as text, not JSON, so the trimmed body is
            // used instead of ok.
            Http env = Http.put("/cli/environment/createEnvironment?application=" + application + "&name="
                + environment, null);
            assertEquals(env.toString(), 200, env.status);
            environmentId = env.body.trim();
            String group = "agent-group-" + System.nanoTime();
            // The resource tree is built top-down. First comes a group at the root, then the
            // agent's resource under /group, then the component's resource, with role set to the
            // component, under /group/agent.
            ok(Http.put("/cli/resource/create", new JSONObject().put("name", group).toString()));
            ok(Http.put("/cli/resource/create", new JSONObject().put("parent", "/" + group)
                .put("agent", agent).toString()));
            // The component's resource is the one runProcess targets by resourceId.
            resourceId = ok(Http.put("/cli/resource/create", new JSONObject()
                .put("parent", "/" + group + "/" + agent).put("role", component).toString())).getString("id");
            // Attaching /group as the environment's base resource puts the whole tree, and with it
            // the agent, into the environment.
            Http base = Http.put("/cli/environment/addBaseResource?application=" + application + "&environment="
                + environment + "&resource=/" + group, null);
            assertEquals(base.toString(), 204, base.status);
        }

        /**
         * The body of a request to deploy the given versions with the application process "deploy"
         * (made on first use: each version not yet in the inventory runs "install").
         */
        JSONObject request(String... versions) throws Exception {
            if (!deployProcess) {
                // The deploy process iterates over the component's resources in the environment.
                // Its inventoryVersionDiff child runs install only for versions not yet in the
                // inventory.
                JSONObject deploy = new JSONObject().put("type", "componentEnvironmentIterator").put("name", "deploy")
                    .put("componentName", component).put("failFast", "false").put("runOnlyOnFirst", "false")
                    .put("maxIteration", "-1").put("children", new JSONArray().put(new JSONObject()
                        .put("type", "inventoryVersionDiff").put("name", "inventoryVersionCheck")
                        .put("componentName", component).put("status", "Active").put("children", new JSONArray()
                            .put(new JSONObject().put("type", "componentProcess").put("name", "install")
                                .put("componentName", component).put("componentProcessName", "install")
                                .put("allowFailure", false).put("properties", new JSONObject())
                                .put("children", new JSONArray())))));
                Http process = Http.put("/cli/applicationProcess/create", new JSONObject().put("name", "deploy")
                    .put("application", application).put("description", "made by a test")
                    .put("inventoryManagementType", "AUTOMATIC").put("offlineAgentHandling", "PRE_EXECUTION_CHECK")
                    .put("rootActivity", graph(deploy)).toString());
                assertEquals(process.toString(), 200, process.status);
                deployProcess = true;
            }
            // Each argument becomes one mapping; for example, request("1.0") gives versions
            // [{component, version: "1.0"}].
            JSONArray mappings = new JSONArray();
            for (String version : versions) {
                mappings.put(new JSONObject().put("component", component).put("version", version));
            }
            return new JSONObject().put("application", application).put("applicationProcess", "deploy")
                .put("environment", environment).put("versions", mappings);
        }
    }

    /** A graph of the one step, then FINISH. */
    static JSONObject graph(JSONObject step) throws Exception {
        // The step's own name must appear in the edges, the offsets and the children, so it is
        // read from the step rather than passed separately.
        String name = step.getString("name");
        // The edge without from enters the step, the second edge leads from the step to FINISH,
        // and both edges are ALWAYS. Each node has its own offset entry.
        return new JSONObject().put("type", "graph").put("name", "GRAPH")
            .put("edges", new JSONArray().put(new JSONObject().put("to", name).put("type", "ALWAYS").put("value", ""))
                .put(new JSONObject().put("from", name).put("to", "FINISH").put("type", "ALWAYS").put("value", "")))
            .put("offsets", new JSONArray().put(new JSONObject().put("name", name).put("x", "0").put("y", "90"))
                .put(new JSONObject().put("name", "FINISH").put("x", "0").put("y", "300")))
            .put("children", new JSONArray().put(step)
                .put(new JSONObject().put("type", "finish").put("name", "FINISH").put("children", new JSONArray())));
    }

    static JSONObject ok(Http response) throws Exception {
        // The response itself is the failure message, so a failing call shows its status and body.
        assertEquals(response.toString(), 200, response.status);
        return new JSONObject(response.body);
    }

    /** Polls the path until its field reads CLOSED; the last answer. */
    static JSONObject awaitClosed(String path, String field) throws Exception {
        // Polls every 500 ms for at most two minutes.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        JSONObject answer = null;
        while (System.nanoTime() < deadline) {
            answer = ok(Http.get(path));
            // optString yields an empty string when the field is missing, so an answer without the
            // field simply keeps the loop polling.
            if ("CLOSED".equals(answer.optString(field))) {
                return answer;
            }
            Thread.sleep(500);
        }
        // The assertion always fails once the deadline passes, reporting the last answer. The
        // return after it is never reached.
        assertTrue("not closed: " + answer, false);
        return answer;
    }
}
