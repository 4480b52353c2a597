/*
 * Reports replication status as JSON. After the access check it rejects a negative count and asks
 * the replicator for its status with that count. When no replicator is found, it builds an
 * inactive status, so the caller still gets a JSON body.
 */
package com.torrotix.ds.web.rest.repl;

import com.torrotix.ds.repl.ReplicationStatus;
import com.torrotix.ds.repl.Replicator;
import com.torrotix.ds.repl.ReplicatorLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.codehaus.jettison.json.JSONObject;

@Path("repl/status")
public class ReplicationStatusResource {
    @GET
    public JSONObject getStatus(@QueryParam("count") @DefaultValue("10") int count) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // Zero is accepted; only negative counts are rejected, and they raise
        // IllegalArgumentException rather than a 400 built here.
        if (count < 0) {
            throw new IllegalArgumentException("invalid count: " + count);
        }

        Replicator replicator = ReplicatorLookup.get();
        ReplicationStatus status;
        if (replicator == null) {
            status = ReplicationStatus.inactive();
        }
        else {
            status = replicator.getStatus(count);
        }

        return status.toJson();
    }
}
