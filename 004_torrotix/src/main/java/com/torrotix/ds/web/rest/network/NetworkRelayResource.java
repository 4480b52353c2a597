/*
 * Exposes network relays over REST under /network/networkRelay, with operations to list all
 * relays, fetch one, create or update, and delete. Every handler fetches the relay factory from
 * FactoryLookup on each call. Each relay is rendered through the shared static toJSON, which
 * writes id, name, active, host and port.
 */
package com.torrotix.ds.web.rest.network;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.network.NetworkRelay;
import com.torrotix.ds.network.NetworkRelayFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/network/networkRelay")
public class NetworkRelayResource {

    @Context
    UriInfo uriInfo;

    /**
     * Static, so it needs no resource instance. Each relay is rendered as the same five keys,
     * whichever handler returns it.
     */
    public static JSONObject toJSON(NetworkRelay networkRelay) throws Exception{
        JSONObject networkRelayJsonObject = new JSONObject();
        networkRelayJsonObject.put("id", networkRelay.getId());
        networkRelayJsonObject.put("name", networkRelay.getName());
        networkRelayJsonObject.put("active", networkRelay.isActive());
        networkRelayJsonObject.put("host", networkRelay.getHost());
        networkRelayJsonObject.put("port", networkRelay.getPort());
        return networkRelayJsonObject;
    }

    @GET
    @Produces("application/json")
    public JSONArray getNetworkRelays() throws Exception {
        JSONArray jsonArray = new JSONArray();
        // The array keeps the order in which the factory returns the relays; an empty list gives
        // an empty array.
        List<NetworkRelay> relays = getNetworkRelayFactory().getAllNetworkRelays();
        for (NetworkRelay networkRelay : relays) {
            jsonArray.put(toJSON(networkRelay));
        }
        return jsonArray;
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getNetworkRelay(@PathParam("id") UUID id) throws Exception {
        NetworkRelay relay = getNetworkRelayFactory().getNetworkRelayForId(id);
        return toJSON(relay);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveNetworkRelay(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        // existingId is passed straight to createOrUpdateNetworkRelay with the other fields. The
        // response echoes whatever relay the factory returns, so the client sees the stored
        // values.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        boolean active = JSONUtilities.getBooleanFromJsonObject(submittedJson, "active");
        String host = JSONUtilities.getStringFromJsonObject(submittedJson, "host");
        int port = JSONUtilities.getIntegerFromJsonObject(submittedJson, "port");
        NetworkRelay relay = getNetworkRelayFactory().createOrUpdateNetworkRelay(existingId, name, host, port, active);
        return toJSON(relay);
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject deleteNetworkRelay(@PathParam("id") UUID id) {
        // The relay is looked up first and the object, not the id, is handed to
        // deleteNetworkRelay. The empty JSON object is the success body.
        NetworkRelay relay = getNetworkRelayFactory().getNetworkRelayForId(id);
        getNetworkRelayFactory().deleteNetworkRelay(relay);
        return new JSONObject();
    }

    /**
     * Looked up on every call rather than held in a field.
     */
    private NetworkRelayFactory getNetworkRelayFactory() {
        return FactoryLookup.getNetworkRelayFactory();
    }
}
