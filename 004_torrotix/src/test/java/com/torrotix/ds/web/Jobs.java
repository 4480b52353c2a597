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

    /** A new team in which the user has the role Administrator. */
    static String teamWithAdministrator(String userName) throws Exception {
        String team = unique("team");
        object(Http.put("/cli/team/create?team=" + team, null));
        assertEquals(204, Http.put("/cli/teamsecurity/users?team=" + team + "&user=" + userName
            + "&role=Administrator", null).status);
        return team;
    }
}
