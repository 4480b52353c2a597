/*
 * Checks the resource tree as the client changes it over /cli: creating groups and children,
 * moving, deleting, and finding resources by path. Each name ends in System.nanoTime(), so tests
 * do not collide with each other or with earlier runs. createNamed checks that each new resource's
 * path is its parent path, a slash and its name, and childNames lists a parent's children sorted
 * by name so lists compare regardless of order.
 */
package com.torrotix.ds.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.ds.Http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The resource tree over /cli, as the client changes it, on the test server (begun behind the
 * licence check).
 */
public class ResourceJobsTest {

    @Test
    public void groupWithTwoChildrenThenOneMovedAndOneDeleted() throws Exception {
        // Two top-level groups; createResource returns the bare name, so paths are made by adding
        // "/".
        String group = "/" + createResource("group-", null);
        String other = "/" + createResource("other-", null);
        String moved = createResource("moved-", group);
        String deleted = createResource("deleted-", group);
        assertEquals(sorted(moved, deleted), childNames(group));

        // A move answers 200, a delete 204.
        Http move = Http.put("/cli/resource/move?resource=" + group + "/" + moved + "&parent=" + other, null);
        assertEquals(move.toString(), 200, move.status);
        Http delete = Http.delete("/cli/resource/deleteResource?resource=" + group + "/" + deleted);
        assertEquals(delete.toString(), 204, delete.status);

        // After the move and the delete the group is empty, the moved child is found under the
        // other group at its new path, and the deleted one answers 404.
        assertEquals(new ArrayList<String>(), childNames(group));
        assertEquals(Arrays.asList(moved), childNames(other));
        Http info = Http.get("/cli/resource/info?resource=" + other + "/" + moved);
        assertEquals(info.toString(), 200, info.status);
        assertEquals(other + "/" + moved, new JSONObject(info.body).getString("path"));
        assertEquals(404, Http.get("/cli/resource/info?resource=" + group + "/" + deleted).status);
    }

    @Test
    public void groupIsNotMovedIntoItsOwnChild() throws Exception {
        String group = "/" + createResource("outer-", null);
        String child = createResource("inner-", group);

        // Moving a group under its own child must be refused with 400 and the recursion message,
        // leaving the child in place.
        Http move = Http.put("/cli/resource/move?resource=" + group + "&parent=" + group + "/" + child, null);
        assertEquals(move.toString(), 400, move.status);
        assertTrue(move.body, move.body.contains("would cause infinite recursion"));
        assertEquals(Arrays.asList(child), childNames(group));
    }

    @Test
    public void deletingANameWithAnUnderscoreKeepsTheChildrenOfALookAlike() throws Exception {
        // Two top-level names that differ only where one has "_" and the other "X", for example
        // under_123 and underX123.
        String name = "under_" + System.nanoTime();
        String lookAlike = name.replace('_', 'X');
        createNamed(name, null);
        createNamed(lookAlike, null);
        String child = createResource("kept-", "/" + lookAlike);
        String gone = createResource("gone-", "/" + name);

        // Deleting the underscore name must remove only its own child and keep the child of the
        // look-alike.
        Http delete = Http.delete("/cli/resource/deleteResource?resource=/" + name);
        assertEquals(delete.toString(), 204, delete.status);
        assertEquals(Arrays.asList(child), childNames("/" + lookAlike));
        assertEquals(404, Http.get("/cli/resource/info?resource=/" + name + "/" + gone).status);
    }

    @Test
    public void aTopLevelNameWithSpacesAroundIsFoundByItsTrimmedPath() throws Exception {
        String name = "padded-" + System.nanoTime();
        // The name is sent with a space before and after; the resource is then found by the path
        // without them.
        Http created = Http.put("/cli/resource/create", new JSONObject().put("name", " " + name + " ").toString());
        assertEquals(created.toString(), 200, created.status);

        Http info = Http.get("/cli/resource/info?resource=/" + name);
        assertEquals(info.toString(), 200, info.status);
        assertEquals("/" + name, new JSONObject(info.body).getString("path"));
    }

    /** Makes a resource of a unique name under the parent path (top level if null); its name. */
    private static String createResource(String prefix, String parent) throws Exception {
        return createNamed(prefix + System.nanoTime(), parent);
    }

    /**
     * A null parent makes a top-level resource whose expected path is "/" + name.
     */
    private static String createNamed(String name, String parent) throws Exception {
        JSONObject json = new JSONObject().put("name", name);
        if (parent != null) {
            json.put("parent", parent);
        }
        Http created = Http.put("/cli/resource/create", json.toString());
        assertEquals(created.toString(), 200, created.status);
        assertEquals((parent == null ? "" : parent) + "/" + name, new JSONObject(created.body).getString("path"));
        return name;
    }

    private static List<String> childNames(String parent) throws Exception {
        Http children = Http.get("/cli/resource?parent=" + parent);
        assertEquals(children.toString(), 200, children.status);
        JSONArray array = new JSONArray(children.body);
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i).getString("name"));
        }
        // Natural order of the names, so the list does not depend on the server's order.
        result.sort(null);
        return result;
    }

    private static List<String> sorted(String... names) {
        List<String> result = new ArrayList<String>(Arrays.asList(names));
        result.sort(null);
        return result;
    }
}
