/*
 * Converts version-control commits to JSON under /vc/commit. The basic form carries id, committer,
 * time and comment, and the extended form lists the paths the commit modified and deleted. Other
 * resources use it as a serializer through getInstance, which builds a fresh instance on every
 * call.
 */
package com.torrotix.ds.web.rest.vc;

import com.torrotix.air.vc.Commit;
import com.torrotix.commons.webext.util.AbstractResource;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/vc/commit")
public class CommitResource extends AbstractResource<Commit> {

    @Context
    UriInfo uriInfo;

    public static CommitResource getInstance() {
        return new CommitResource();
    }

    @Override
    protected JSONObject getBasicJSON(Commit target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("commitId", target.getId());
        result.put("committer", target.getUser());
        result.put("commitTime", target.getTime());
        result.put("comment", target.getComment());

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(Commit target) throws Exception {
        JSONObject result = new JSONObject();
        
        // Each path list becomes its own array, so a commit with no modified or deleted paths
        // still gets the key, holding an empty array.
        JSONArray pathsModified = new JSONArray();
        for (String path : target.getPathModifiedList()) {
            pathsModified.put(path);
        }
        result.put("pathsModified", pathsModified);
        
        JSONArray pathsDeleted = new JSONArray();
        for (String path : target.getPathDeletedList()) {
            pathsDeleted.put(path);
        }
        result.put("pathsDeleted", pathsDeleted);

        return result;
    }
}
