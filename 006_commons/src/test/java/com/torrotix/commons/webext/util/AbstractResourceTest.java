/*
 * Tests how AbstractResource combines the three JSON parts a subclass supplies, and how it turns a
 * table page into a Response. NameResource gives each part its own keys and puts "kind" in both
 * the basic and the extended part, so the merge order shows in the result.
 */
package com.torrotix.commons.webext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.query.QueryResult;

import java.util.Arrays;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Which parts of an object's JSON a resource gives for which output types.
 */
public class AbstractResourceTest {

    private static class NameResource extends AbstractResource<String> {
        @Override
        protected JSONObject getBasicJSON(String target) throws Exception {
            // "kind" appears here and in the extended part so that the ALL case can show which
            // part overwrites the other.
            return new JSONObject().put("name", target).put("kind", "basic");
        }

        @Override
        protected JSONObject getExtendedJSON(String target) throws Exception {
            return new JSONObject().put("length", target.length()).put("kind", "extended");
        }

        @Override
        protected JSONObject getSecurityJSON(String target) throws Exception {
            return new JSONObject().put("security", new JSONObject().put("read", true));
        }
    }

    private final NameResource resource = new NameResource();

    @Test
    public void typesSelectTheParts() throws Exception {
        // Without an output type, only the basic part is expected.
        JSONObject basic = resource.toJSON("abc");
        assertEquals("abc", basic.getString("name"));
        assertFalse(basic.has("length"));

        // EXTENDED on its own carries no basic keys.
        JSONObject extended = resource.toJSON("abc", JSONOutputType.EXTENDED);
        assertFalse(extended.has("name"));

        // a later part replaces an earlier part's key
        JSONObject all = resource.toJSON("abc", JSONOutputType.ALL);
        assertEquals(3, all.getInt("length"));
        assertEquals("extended", all.getString("kind"));
        assertTrue(all.getJSONObject("security").getBoolean("read"));

        // the export form defaults to the basic fields, and ALL does not include it
        assertEquals("abc", resource.toJSON("abc", JSONOutputType.EXPORT).getString("name"));
    }

    @Test
    public void tablePageCarriesContentRange() throws Exception {
        // A page that starts at index 0 and holds two results out of a total of 2.
        QueryResult<String> page = new QueryResult<String>(0);
        page.setResults(Arrays.asList("a", "bb"));
        page.setTotalRecords(2);

        Response response = resource.toResponse(page, JSONOutputType.BASIC);

        // The entity is expected to be a JSONArray holding the basic JSON of each result in order,
        // so index 1 is "bb".
        JSONArray entity = (JSONArray) response.getEntity();
        assertEquals(2, entity.length());
        assertEquals("bb", entity.getJSONObject(1).getString("name"));
        // The Content-Range header must carry exactly the page's own content-range text.
        assertEquals(page.getContentRangeString(), response.getMetadata().getFirst("Content-Range"));
    }
}
