/*
 * Drives the application-related REST and CLI routes of the running test server through Http and
 * checks the JSON they return. Jobs supplies unique names and the helpers that turn a reply into
 * an object or an array, or find an entry by its name. Each test makes its own objects under names
 * from unique, so the tests share no state and can run in any order. Several tests read the same
 * object back through a second route (export then import, create then list, a CLI tag beside a UI
 * tag) to check that both paths agree.
 */
package com.torrotix.ds.web;

import static com.torrotix.ds.web.Jobs.array;
import static com.torrotix.ds.web.Jobs.named;
import static com.torrotix.ds.web.Jobs.object;
import static com.torrotix.ds.web.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Http;

import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Applications and what belongs to them (templates, statuses, tags, properties) on the test
 * server (begun behind the licence check), over /rest and /cli as the UI and the CLI call them.
 */
public class ApplicationJobsTest {

    @Test
    public void applicationIsUpdatedExportedAndImported() throws Exception {
        JSONObject created = Jobs.application(unique("app"));
        String renamed = unique("renamed");
        // Passing existingId makes this PUT update the created application instead of making a new
        // one, so the id that comes back must still be the created one.
        JSONObject updated = object(Http.put("/rest/deploy/application", new JSONObject()
            .put("existingId", created.getString("id")).put("name", renamed).put("description", "second")
            .toString()));
        assertEquals(created.getString("id"), updated.getString("id"));
        assertEquals(renamed, updated.getString("name"));

        // The export is the application as plain JSON, so it can be edited in place. Only the name
        // is changed, so the import does not clash with the application it came from.
        JSONObject exported = object(Http.get("/rest/deploy/application/" + created.getString("id") + "/export"));
        assertEquals("second", exported.getString("description"));
        String copy = unique("imported");
        exported.put("name", copy);
        // The import is sent as a multipart file upload named app.json, the way a browser form
        // sends it.
        Http imported = Http.postFile("/rest/deploy/application/import", "app.json",
            exported.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(imported.toString(), 200, imported.status);
        // Only the text from the first { to the last } is parsed, so anything around the JSON
        // object in the body is dropped. A body with no { makes substring throw.
        JSONObject result = new JSONObject(imported.body.substring(imported.body.indexOf('{'),
            imported.body.lastIndexOf('}') + 1));
        assertEquals("ok", result.getString("status"));
        // A new id shows that the import made a copy and did not overwrite the exported
        // application.
        assertNotEquals(created.getString("id"), result.getString("id"));

        JSONObject copied = object(Http.get("/rest/deploy/application/" + result.getString("id")));
        assertEquals(copy, copied.getString("name"));
        assertEquals("second", copied.getString("description"));
    }

    @Test
    public void applicationTemplateIsCreatedAndListed() throws Exception {
        String name = unique("apptemplate");
        JSONObject created = object(Http.put("/rest/deploy/applicationTemplate", new JSONObject().put("name", name)
            .put("description", "for tests").toString()));
        // enforceCompleteSnapshots was not sent, so false is expected as its default.
        assertFalse(created.getBoolean("enforceCompleteSnapshots"));

        // named returns null when no entry has the name, and the next assertion turns that into a
        // clear failure.
        JSONObject listed = named(array(Http.get("/rest/deploy/applicationTemplate")), name);
        assertNotNull(listed);
        assertEquals(created.getString("id"), listed.getString("id"));
        assertEquals("for tests", listed.getString("description"));
        // A template that was just created is expected at version 1.
        assertEquals(1, listed.getInt("version"));
    }

    @Test
    public void componentTemplateIsCreatedAndListed() throws Exception {
        String name = unique("comptemplate");
        JSONObject created = object(Http.put("/rest/deploy/componentTemplate", new JSONObject().put("name", name)
            .put("description", "for tests").put("ignoreQualifiers", "2").toString()));
        // componentType was not sent, so STANDARD is the expected default.
        assertEquals("STANDARD", created.getString("componentType"));

        JSONObject listed = named(array(Http.get("/cli/componentTemplate")), name);
        assertNotNull(listed);
        assertEquals(created.getString("id"), listed.getString("id"));
        assertEquals(2, listed.getInt("ignoreQualifiers"));
    }

    @Test
    public void statusIsCreatedListedAndDeleted() throws Exception {
        String name = unique("status");
        // %23 is the URL-encoded #, so the colour arrives as #ff0000. The type goes in lower case
        // and is expected back as SNAPSHOT.
        JSONObject created = object(Http.post("/cli/status/createStatus?type=snapshot&status=" + name
            + "&color=%23ff0000&description=checked&unique=true", null));
        assertEquals("SNAPSHOT", created.getString("type"));

        JSONObject listed = named(array(Http.get("/cli/status/getStatuses?type=snapshot")), name);
        assertNotNull(listed);
        assertEquals("#ff0000", listed.getString("color"));
        assertTrue(listed.getBoolean("unique"));

        // The delete answers 204 with no body, and a second listing must no longer find the name.
        assertEquals(204, Http.delete("/cli/status?type=snapshot&status=" + name).status);
        assertNull(named(array(Http.get("/cli/status/getStatuses?type=snapshot")), name));
    }

    @Test
    public void snapshotWithTwoStatusesIsListedOnce() throws Exception {
        JSONObject application = Jobs.application(unique("released"));
        // A snapshot with an empty versions array is enough here. Only its id is kept, to attach
        // the statuses.
        String snapshot = object(Http.put("/cli/snapshot/createSnapshot", new JSONObject().put("name", "s1")
            .put("application", application.getString("name")).put("versions", new JSONArray()).toString()))
            .getString("id");
        // Each status is created before it is added, because addStatusToSnapshot refers to it by
        // name.
        for (String status : new String[] { unique("passed"), unique("approved") }) {
            object(Http.post("/cli/status/createStatus?type=snapshot&status=" + status, null));
            object(Http.put("/cli/snapshot/addStatusToSnapshot?snapshot=" + snapshot + "&statusName=" + status,
                null));
        }

        JSONArray snapshots = object(Http.get("/rest/release/application/" + application.getString("id")))
            .getJSONArray("snapshots");
        // Two statuses on one snapshot must not make the release view list that snapshot twice. It
        // must show one snapshot that holds both statuses.
        assertEquals(snapshots.toString(), 1, snapshots.length());
        assertEquals(2, snapshots.getJSONObject(0).getJSONArray("statuses").length());
    }

    @Test
    public void applicationIsTagged() throws Exception {
        JSONObject application = Jobs.application(unique("tagged"));
        String cliTag = unique("cli-tag");
        String uiTag = unique("ui-tag");

        // The CLI takes the colour without #, and the read-back shows it stored with one.
        assertEquals(204, Http.put("/cli/application/tag?application=" + application.getString("id") + "&tag="
            + cliTag + "&color=FF0000&description=hot", null).status);
        // The UI route tags a list of ids of the object type named in the path.
        assertEquals(204, Http.put("/rest/tag/Application", new JSONObject()
            .put("ids", new JSONArray().put(application.getString("id"))).put("name", uiTag).toString()).status);

        JSONArray tags = array(Http.get("/cli/application/tag?application=" + application.getString("id")));
        assertEquals(2, tags.length());
        assertEquals("#FF0000", named(tags, cliTag).getString("color"));
        assertEquals("Application", named(tags, uiTag).getString("objectType"));
    }

    @Test
    public void applicationPropertiesAreSetAndRead() throws Exception {
        // Properties are addressed by the application's name, not by its id.
        String application = Jobs.application(unique("props")).getString("name");
        object(Http.put("/cli/application/propValue", new JSONObject().put("application", application)
            .put("name", "plain").put("value", "visible").toString()));
        // isSecure marks the property secure. The listing then reports secure as true and masks
        // the value as four asterisks.
        object(Http.put("/cli/application/propValue", new JSONObject().put("application", application)
            .put("name", "hidden").put("value", "s3cret").put("isSecure", true).toString()));

        JSONArray properties = array(Http.get("/cli/application/getProperties?application=" + application));
        assertEquals("visible", named(properties, "plain").getString("value"));
        assertTrue(named(properties, "hidden").getBoolean("secure"));
        assertEquals("****", named(properties, "hidden").getString("value"));
        // getProperty answers with the bare value as its body, not with JSON.
        assertEquals("visible", Http.get("/cli/application/getProperty?application=" + application
            + "&name=plain").body);
    }
}
