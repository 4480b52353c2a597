/*
 * Drives the /security role endpoints and one /cli-internal call through the Http helper against
 * the running test server. Each case checks the response and then re-reads the role list to
 * confirm what was stored. Role names get a System.nanoTime() suffix so they cannot clash with
 * other tests or earlier runs on the same server. rolesNamed counts exact name matches, which
 * proves that a refused write left nothing behind.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Http;
import com.torrotix.ds.TestServerProcess;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The security administration under /security (and the client's helper calls under
 * /cli-internal) as a user calls them: a write that fails is refused, not stored, and the refusal
 * answers with its message; a request without or with wrong credentials is challenged.
 */
public class SecurityRestTest {

    @Test
    public void roleIsStoredOnceAndItsDuplicateRefusedWithTheMessage() throws Exception {
        // The nanoTime suffix keeps the name unique on the shared server, so the second post below
        // is the only one that can clash with it.
        String name = "role-" + System.nanoTime();
        String json = new JSONObject().put("name", name).toString();

        Http created = Http.post("/security/role", json);
        assertEquals(created.toString(), 200, created.status);
        assertEquals(name, new JSONObject(created.body).getString("name"));

        Http duplicate = Http.post("/security/role", json);
        // Any 4xx or 5xx status counts as the refusal, while the message body must match exactly.
        assertTrue(duplicate.toString(), duplicate.status >= 400);
        assertEquals("Role '" + name + "' already exists", duplicate.body);

        // A count of exactly one shows the second post neither stored a copy nor dropped the
        // first.
        assertEquals(1, rolesNamed(name));
    }

    @Test
    public void roleWithAnEmptyNameIsRefused() throws Exception {
        Http created = Http.post("/security/role", new JSONObject().put("name", "").toString());
        assertEquals(created.toString(), 400, created.status);
        assertEquals("name length must be between 1 and 255", created.body);
        assertEquals(0, rolesNamed(""));
    }

    @Test
    public void requestsWithoutOrWithAWrongPasswordAreChallenged() throws Exception {
        // Each row holds method, path and body: the GET has a null body, and the POST sends an
        // empty JSON array.
        String[][] calls = {{"GET", "/security/role", null}, {"POST", "/cli-internal/version/addVersionFiles", "[]"}};
        for (String[] call : calls) {
            // Null user and password make Http send no credentials, so the server must answer 401
            // with a Basic challenge.
            Http anonymous = Http.call(call[0], call[1], call[2], null, null);
            assertEquals(call[1], 401, anonymous.status);
            assertTrue(call[1], anonymous.connection.getHeaderField("WWW-Authenticate").startsWith("Basic "));

            Http wrong = Http.call(call[0], call[1], call[2], "admin", TestServerProcess.ADMIN_PASSWORD + "-wrong");
            assertEquals(call[1], 401, wrong.status);
        }
    }

    /**
     * Counts the roles whose name equals the argument exactly, so 0 means absent and 1 means
     * stored once. The listing's own status is asserted first so that a failed GET cannot pass as
     * a count of 0.
     */
    private static int rolesNamed(String name) throws Exception {
        Http roles = Http.get("/security/role");
        assertEquals(roles.toString(), 200, roles.status);
        JSONArray list = new JSONArray(roles.body);
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                count++;
            }
        }
        return count;
    }
}
