/*
 * Offers two read-only CLI endpoints for agent relays. The first returns a count of relays for
 * each status, after checking the "Settings Tab" action. The second returns a basic JSON listing
 * of the relays supplied by the relay factory.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.web.rest.relay.RelayResource;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/relay")
@Summary("Resource for relay cli")
public class RelayCLIResource {

    @GET
    @Path("/statuses")
    @Summary("Returns a JSONObject with count of agent relays to status. " +
             "Expected format:\n" +
             "{\n" +
             "    \"ONLINE\":4,\n" +
             "    \"OFFLINE\":1,\n" +
             "}\n" +
             "\n"+
             "Requires Settings Tab permission.")
    @Produces({"application/json"})
    public JSONObject getRelayStatuses() throws JSONException {
        final SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
        // The permission check runs before the counts are fetched, so the factory query comes
        // after authorization.
        helper.assertAction("Settings Tab");
        JSONObject result = new JSONObject();
        Map<Relay.RelayStatus, Number> map = FactoryLookup.getAgentFactory().getRelayStatusToCount();
        // Each status enum becomes its string key. Statuses missing from the factory's map are
        // missing from the result. Example: a map {ONLINE=4, OFFLINE=1} yields
        // {"ONLINE":4,"OFFLINE":1}.
        for (Map.Entry<Relay.RelayStatus, Number> ent : map.entrySet()) {
            result.put(ent.getKey().toString(), ent.getValue());
        }
        return result;
    }
    
    
    @GET
    @Summary("Get information about all relays a user has access to.")
    @Produces({"application/json"})
    public JSONArray getRelays() throws Exception {
        final List<Relay> relays = FactoryLookup.getRelayFactory().getRelayList();

        // Relays are rendered with only the BASIC output type.
        return RelayResource.getInstance().toJSON(relays, new JSONOutputType[]{JSONOutputType.BASIC});
    }
}
