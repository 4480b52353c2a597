package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;

import com.torrotix.ds.Http;

import java.net.URLEncoder;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * What the job tests share: unique names on the shared server, reading its JSON answers, and the
 * objects that several jobs start from, made over HTTP as admin.
 */
final class Jobs {

    private Jobs() {
    }

    static String unique(String prefix) {
        return prefix + "-" + System.nanoTime();
    }

    static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** The answer's JSON object, after checking that the job answered 200. */
    static JSONObject object(Http answer) throws Exception {
        assertEquals(answer.toString(), 200, answer.status);
        return new JSONObject(answer.body);
    }

    static JSONArray array(Http answer) throws Exception {
        assertEquals(answer.toString(), 200, answer.status);
        return new JSONArray(answer.body);
    }

    /** The element of the array whose "name" is the given one, or null. */
    static JSONObject named(JSONArray array, String name) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (name.equals(array.getJSONObject(i).optString("name"))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A user of the internal realm, with the given password. */
    static JSONObject user(String name, String password) throws Exception {
        return object(Http.post("/security/user", new JSONObject().put("name", name).put("password", password)
            .put("email", name + "@example.test").put("authenticationRealm", "Internal Security").toString()));
    }

    static JSONObject application(String name) throws Exception {
        return object(Http.put("/rest/deploy/application",
            new JSONObject().put("name", name).put("description", "made by " + name).toString()));
    }

    /**
     * An application with the environment "env" on a new resource group and the application process
     * "process" of no steps; the body of a request to run it there.
     */
    static JSONObject processToRun(String application) throws Exception {
        object(Http.put("/cli/application/create", new JSONObject().put("name", application).toString()));
        assertEquals(200, Http.put("/cli/environment/createEnvironment?application=" + application + "&name=env",
            null).status);
        String group = unique("group");
        object(Http.put("/cli/resource/create", new JSONObject().put("name", group).toString()));
        assertEquals(204, Http.put("/cli/environment/addBaseResource?application=" + application
            + "&environment=env&resource=/" + group, null).status);
        processOfNoSteps(application);
        return new JSONObject().put("application", application).put("applicationProcess", "process")
            .put("environment", "env");
    }

    /** The application process "process" of the application, with no steps. */
    static void processOfNoSteps(String application) throws Exception {
        JSONObject graph = new JSONObject().put("type", "graph").put("name", "GRAPH")
            .put("edges", new JSONArray().put(new JSONObject().put("to", "FINISH").put("type", "ALWAYS")
                .put("value", "")))
            .put("offsets", new JSONArray().put(new JSONObject().put("name", "FINISH").put("x", "0").put("y", "420")))
            .put("children", new JSONArray().put(new JSONObject().put("type", "finish").put("name", "FINISH")
                .put("children", new JSONArray())))
            .put("propDefs", new JSONArray()).put("versionPresets", new JSONArray());
        object(Http.put("/cli/applicationProcess/create", new JSONObject().put("name", "process")
            .put("application", application).put("description", "").put("inventoryManagementType", "AUTOMATIC")
            .put("offlineAgentHandling", "PRE_EXECUTION_CHECK").put("rootActivity", graph).toString()));
    }

    /** A new team in which the user has the role Administrator. */
    static String teamWithAdministrator(String userName) throws Exception {
        String team = unique("team");
        object(Http.put("/cli/team/create?team=" + team, null));
        assertEquals(204, Http.put("/cli/teamsecurity/users?team=" + team + "&user=" + userName
            + "&role=Administrator", null).status);
        return team;
    }
}
