/*
 * Exposes the registered servers over REST: a GET lists every server as basic JSON, and a DELETE
 * removes one by its server id. Both handlers first assert a network-settings permission, then
 * reach the server store through the factory looked up on each call. getBasicJSON supplies the
 * per-server fields that the inherited toJSON uses when it builds the list.
 */
package com.torrotix.ds.web.rest.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * A class containing resource methods for all {@link Server}s
 *
 */
@Path("/server")
public class ServerResource extends AbstractResource<Server> {

    /**
     * Builds the listing entry from the identity and timestamps, the server id, the host and port
     * taken from the server's URI, and both public key fingerprints.
     */
    @Override
    protected JSONObject getBasicJSON(Server target) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", target.getId());
        json.put("createdDate", target.getCreatedDate());
        json.put("modifiedDate", target.getModifiedDate());

        json.put("serverId", target.getServerId());
        json.put("host", target.getUri().getHost());
        json.put("port", target.getUri().getPort());
        json.put("serverPublicKeyFingerprint", target.getServerPublicKeyFingerPrint());
        json.put("clientPublicKeyFingerprint", target.getClientPublicKeyFingerPrint());
        
        return json;
    }

    /**
     * @return a JSONArray of all servers
     * @throws Exception
     */
    @GET
    @Produces("application/json")
    public Response getServers() throws Exception {
        // Listing needs only the view permission; the delete handler asks for the separate edit
        // permission.
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        
        List<Server> servers = getServerFactory().getServers();
        JSONArray array = toJSON(servers, JSONOutputType.BASIC);
        return Response.ok().entity(array).build();
    }

    /**
     * Deletes the server with the matching serverId
     *
     * @param id
     *      a serverId as a String
     * @return
     *      204 for successful deleted and 400 for bad request
     */
    @DELETE
    @Path("/{serverId}")
    @Produces("text/plain")
    public Response deleteServer(@PathParam("serverId") String id) {
        SecuritySchemaHelper.getInstance().assertAction("Edit Network Settings");
        
        ServerId serverId = new ServerId(id);
        Server server = getServerFactory().getServerForServerId(serverId);
        // An unknown server id yields 400 with an empty body rather than a not-found status; a
        // found server is deleted and 204 is returned.
        if (server == null) {
            return Response.status(400).build();
        }
        
        getServerFactory().deleteServer(server);
        return Response.noContent().build();
    }

    /**
     * The factory is fetched from FactoryLookup on every call instead of being kept in a field.
     */
    private ServerFactory getServerFactory() {
        return FactoryLookup.getServerFactory();
    }
    
}
