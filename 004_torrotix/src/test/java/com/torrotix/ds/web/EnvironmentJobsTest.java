/*
 * Exercises environment, snapshot, status, resource-role and object-history endpoints on a running
 * server. Each test creates its own application or role under a Jobs.unique name, writes through
 * /cli or /rest, and reads the result back. The static imports object, array and named come from
 * Jobs: the first two parse a response and named picks an entry by name. setProperty and snapshot
 * are the steps shared by tests: one sets an application property, the other takes a snapshot with
 * no versions and its configuration locked.
 */
package com.torrotix.ds.web;

import static com.torrotix.ds.web.Jobs.array;
import static com.torrotix.ds.web.Jobs.named;
import static com.torrotix.ds.web.Jobs.object;
import static com.torrotix.ds.web.Jobs.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Http;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Environments, snapshots, resource roles and the version history of objects on the test server
 * (begun behind the licence check), over /rest and /cli as the UI and the CLI call them.
 */
public class EnvironmentJobsTest {

    @Test
    public void environmentIsCreatedGivenAPropertyAndDeleted() throws Exception {
        // Jobs.application creates the application and returns its JSON; only the name is needed
        // for /cli queries.
        String application = Jobs.application(unique("envapp")).getString("name");
        String environment = unique("env");
        String query = "?application=" + application + "&environment=" + environment;

        // %23 is the URL encoding of '#', so the colour is read back as #ff0000.
        Http created = Http.put("/cli/environment/createEnvironment?application=" + application + "&name="
            + environment + "&description=first&color=%23ff0000", null);
        assertEquals(created.toString(), 200, created.status);
        JSONObject read = object(Http.get("/cli/environment/info" + query));
        // The body of createEnvironment is the new environment's id as plain text.
        assertEquals(created.body, read.getString("id"));
        assertEquals("#ff0000", read.getString("color"));

        object(Http.put("/cli/environment/propValue", new JSONObject().put("application", application)
            .put("environment", environment).put("name", "region").put("value", "north").toString()));
        assertEquals("north", named(array(Http.get("/cli/environment/getProperties" + query)), "region")
            .getString("value"));

        assertEquals(204, Http.delete("/cli/environment/deleteEnvironment" + query).status);
        // After the delete, the application has no environments left.
        assertEquals(0, array(Http.get("/cli/application/environmentsInApplication?application=" + application))
            .length());
    }

    @Test
    public void snapshotsGetAStatusAreLockedAndCompared() throws Exception {
        String application = Jobs.application(unique("snapapp")).getString("name");
        // The property is set before the first snapshot, so its configuration holds build=one.
        setProperty(application, "build", "one");
        String first = snapshot(application);
        String status = unique("gold");
        // A status of type snapshot has to exist before it can be added to a snapshot.
        object(Http.post("/cli/status/createStatus?type=snapshot&status=" + status, null));
        object(Http.put("/cli/snapshot/addStatusToSnapshot?application=" + application + "&snapshot=" + first
            + "&statusName=" + status, null));
        assertNotNull(named(array(Http.get("/cli/snapshot/getStatusList?application=" + application
            + "&snapshot=" + first)), status));
        // Locking the versions is expected to leave both flags true, versionsLocked and
        // configLocked alike.
        assertEquals(204, Http.put("/cli/snapshot/lockSnapshotVersions?application=" + application
            + "&snapshot=" + first, null).status);
        JSONObject locked = object(Http.get("/cli/snapshot/getSnapshot?application=" + application + "&snapshot="
            + first));
        assertTrue(locked.getBoolean("versionsLocked"));
        assertTrue(locked.getBoolean("configLocked"));

        // Changing the property and taking a second snapshot gives two configurations that differ
        // only in build.
        setProperty(application, "build", "two");
        String second = snapshot(application);
        JSONArray changed = array(Http.get("/rest/deploy/snapshot/" + first + "/compareConfiguration/" + second
            + "/true"));
        // The comparison is a tree: an Applications node, then the application's node, whose first
        // child holds the property lists of both snapshots.
        JSONObject sheet = named(named(changed, "Applications").getJSONArray("children"), application)
            .getJSONArray("children").getJSONObject(0);
        assertEquals("one", named(sheet.getJSONObject("snapshot1").getJSONArray("properties"), "build")
            .getString("value"));
        assertEquals("two", named(sheet.getJSONObject("snapshot2").getJSONArray("properties"), "build")
            .getString("value"));
    }

    @Test
    public void snapshotOfAnEnvironmentGivenByIdAloneIsTaken() throws Exception {
        String application = Jobs.application(unique("envsnapapp")).getString("name");
        Http environment = Http.put("/cli/environment/createEnvironment?application=" + application
            + "&name=env", null);
        assertEquals(environment.toString(), 200, environment.status);

        // The environment is named only by the id returned from createEnvironment, with no
        // application in the query.
        object(Http.put("/cli/snapshot/createSnapshotOfEnvironment?environment=" + environment.body
            + "&name=taken", null));
        assertNotNull(named(array(Http.get("/cli/application/snapshotsInApplication?application=" + application)),
            "taken"));
    }

    @Test
    public void resourceRoleIsCreatedAndUpdated() throws Exception {
        String name = unique("role");
        // A PUT without existingId creates the role; with existingId, the same endpoint updates
        // it.
        JSONObject created = object(Http.put("/rest/resource/resourceRole",
            new JSONObject().put("name", name).put("description", "first").toString()));
        assertNotNull(named(array(Http.get("/rest/resource/resourceRole/userDefinedRoles")), name));

        object(Http.put("/rest/resource/resourceRole", new JSONObject().put("existingId", created.getString("id"))
            .put("name", name).put("description", "second").toString()));
        JSONObject read = object(Http.get("/rest/resource/resourceRole/" + created.getString("id")));
        assertEquals("second", read.getString("description"));
        // The role's property sheet definition carries the role's name.
        assertEquals(name, read.getJSONObject("propSheetDef").getString("name"));
    }

    @Test
    public void earlierVersionOfAnObjectIsSetAsLatest() throws Exception {
        JSONObject application = Jobs.application(unique("vcapp"));
        String name = application.getString("name");
        setProperty(name, "level", "low");
        // The sheet is read after the first set, so its path and version are those that hold
        // level=low.
        JSONObject sheet = object(Http.get("/rest/deploy/application/" + application.getString("id")))
            .getJSONObject("propSheet");
        setProperty(name, "level", "high");
        // Slashes in the sheet's path are replaced by '&' to make a handle that fits in one URL
        // segment.
        String handle = sheet.getString("path").replace('/', '&');

        JSONArray commits = array(Http.get("/rest/vc/persistent/" + handle + "/commits"));
        // The two property changes give at least two commits, the newest first and made by admin.
        assertTrue(commits.toString(), commits.length() >= 2);
        assertEquals("admin", commits.getJSONObject(0).getString("committer"));

        // %23 encodes the '#' between handle and version number, so setAsLatest names the version
        // from before the change to high.
        assertEquals(200, Http.put("/rest/vc/persistent/" + handle + "%23" + sheet.getInt("version")
            + "/setAsLatest", null).status);
        assertEquals("low", Http.get("/cli/application/getProperty?application=" + name + "&name=level").body);
        // Setting an earlier version as latest adds a commit rather than removing one, so the
        // count grows by exactly one.
        assertEquals(commits.length() + 1, array(Http.get("/rest/vc/persistent/" + handle + "/commits")).length());
    }

    private static void setProperty(String application, String name, String value) throws Exception {
        object(Http.put("/cli/application/propValue", new JSONObject().put("application", application)
            .put("name", name).put("value", value).toString()));
    }

    /** A snapshot of the application without versions, its configuration locked; its id. */
    private static String snapshot(String application) throws Exception {
        // No versions are sent, so the snapshot names none; its configuration is locked by a
        // separate call.
        String id = object(Http.put("/cli/snapshot/createSnapshot", new JSONObject().put("name", unique("snap"))
            .put("application", application).toString())).getString("id");
        assertEquals(204, Http.put("/cli/snapshot/lockSnapshotConfiguration?snapshot=" + id, null).status);
        return id;
    }
}
