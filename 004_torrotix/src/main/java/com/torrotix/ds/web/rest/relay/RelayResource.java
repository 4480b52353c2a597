/*
 * Serves relay records as JSON under /relay: list, fetch one, update one, and delete one or many.
 * Each handler looks relays up by UUID through a relay factory fetched from FactoryLookup, and
 * answers 404 when the lookup gives null. Single-relay reads and updates build their body with the
 * inherited toJSON at BASIC level and then add an extended-security block. getBasicJSON hands
 * relayToJsonObject's field mapping to the superclass. Updates parse the request body, copy only
 * the keys it contains onto the relay, and then pass its team mappings on.
 */
package com.torrotix.ds.web.rest.relay;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A REST interface for the Relay classes
 */
@Path("/relay")
public class RelayResource extends SecuredResource<Relay> {
	
	/**
	 * Shared by all handlers; each error is logged here before it is rethrown or turned into a
	 * 400.
	 */
	private static final Logger log = Logger.getLogger(RelayResource.class);

    /**
     * These keys are used for both output (relayToJsonObject) and input (applyRelayJsonToRelay),
     * so renaming one changes the wire format both ways. endpointId, totalAgents and activeAgents
     * are only written out and are never read back on update.
     */
    private static final String JSON_ATTR_ID = "id";
    private static final String JSON_ATTR_DESCRIPTION = "description";
    private static final String JSON_ATTR_NAME = "name";
    private static final String JSON_ATTR_ENDPOINT_ID = "endpointId";
    private static final String JSON_ATTR_VERSION = "version";
    private static final String JSON_ATTR_HOSTNAME = "hostname";
    private static final String JSON_ATTR_RELAY_HOSTNAME = "relayHostname";
    private static final String JSON_ATTR_JMSPORT = "jmsPort";
    private static final String JSON_ATTR_STATUS = "status";
    private static final String JSON_ATTR_LAST_CONTACT = "lastContact";
    private static final String JSON_ATTR_TOTAL_AGENTS = "totalAgents";
    private static final String JSON_ATTR_ACTIVE_AGENTS = "activeAgents";
    private static final String JSON_ATTR_EXTENDED_SECURITY = "extendedSecurity";
    
	/**
	 * Builds a new resource on every call; nothing is cached or shared between the instances it
	 * returns.
	 */
	public static RelayResource getInstance() {
		return new RelayResource();
	}

    /**
     * Passes the factory's lookup straight through, so an unknown id yields whatever getRelay
     * returns for it.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getRelayFactory().getRelay(id);
    }
    
    /////////
    // GET //
    /////////

	/**
	 * REST Get for the relays list.
	 * 
	 * @param request
	 * @param uriInfo
	 * @return
	 * @throws Exception
	 */
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getRelaysList(@Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {
	    // The catch exists only to log; the same exception is rethrown, so the container picks the
	    // HTTP status.
	    try {
    	    // The factory reads the request and its query parameters to decide which relays are
    	    // listed and which output types were asked for.
    	    DeployTableFilter<Relay> filter = getRelayFactory()
    	            .getRelayList(request, uriInfo);
    	    
    	    return toResponse(filter.getResult(), 
                filter.getRequestedOutputTypes());
	    }
	    catch (Exception e) {
            log.error("Error getting list of relays.", e);
	        throw e;
	    }
	}

    /**
     * REST Get for a single relay by id
     * 
     * @param relayId
     * @return
     */
    @GET
    @Path("/{relayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRelayById(@PathParam("relayId") UUID relayId) 
    throws Exception {
        Relay relay = getRelayFactory().getRelay(relayId);
        
        Response rsp;
        if (relay != null) {
            try {
                // Extended security is added after the BASIC fields, under its own key; put
                // replaces any value already stored under that key.
                JSONObject relayJSON = toJSON(relay, JSONOutputType.BASIC);
                relayJSON.put(JSON_ATTR_EXTENDED_SECURITY, 
                    getExtendedSecurityJSON(relay));
                
                rsp = Response.status(Response.Status.OK).entity(relayJSON)
                        .type(MediaType.APPLICATION_JSON).build();
            }
            catch (Exception e) {
                log.error("Error getting relay " + relayId.toString() + ".", 
                    e);
                throw e;
            }
        }
        else {
            String msg = "No relay found with id  " + relayId;
            rsp = Response.status(Response.Status.NOT_FOUND).entity(msg)
                    .type(MediaType.TEXT_PLAIN).build();
        }
        
        return rsp;
    }

    /////////
    // PUT //
    /////////

    /**
     * Update a Relay via REST.
     * 
     * Sample JSON Update
     * {"description":"This is my first description."}
     * 
     * @param relayId
     * @param input
     * @return
     */
    @PUT
    @Path("/{relayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRelayById(@PathParam("relayId") UUID relayId, 
            String input) 
    throws Exception {
        // The relay is looked up before the body is parsed, so an unknown id gets a 404 even when
        // the body is malformed.
        Relay relay = getRelayFactory().getRelay(relayId);
        
        Response rsp;
        if (relay != null) {
            try {
                // A malformed or empty body makes this constructor throw JSONException. Here that
                // is logged and rethrown rather than turned into a 400 as in deleteRelays.
                JSONObject relayData = new JSONObject(input);
                // The relay passed in is changed in place and the same object is returned, so the
                // response reflects the applied values.
                relay = applyRelayJsonToRelay(relayData, relay);
                
                JSONObject relayJSON = toJSON(relay, JSONOutputType.BASIC);
                relayJSON.put(JSON_ATTR_EXTENDED_SECURITY, 
                    getExtendedSecurityJSON(relay));

                rsp = Response.status(Response.Status.OK).entity(relayJSON)
                        .type(MediaType.APPLICATION_JSON).build();
            }
            catch (Exception e) {
                log.error("Error updating relay " + relayId.toString() + ".", 
                    e);
                throw e;
            }
        }
        else {
            String msg = "No relay found with id  " + relayId;
            rsp = Response.status(Response.Status.NOT_FOUND).entity(msg)
                    .type(MediaType.TEXT_PLAIN).build();
        }
        
        return rsp;
    }

    ///////////
    // DELETE//
    ///////////

    @DELETE
    @Path("/{relayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRelayById(@PathParam("relayId") UUID relayId)
    throws Exception {
        Relay relay = getRelayFactory().getRelay(relayId);

        // The body maps the id to a status code, for example an existing relay gives {"<id>":200}.
        JSONObject relayRsp = new JSONObject();
        try {
            Response rsp;
            if (relay != null) {
                // The relay is deleted before the 200 entry is recorded; if deleteRelay throws,
                // nothing is returned from this branch.
                getRelayFactory().deleteRelay(relay);
                
                // success!
                relayRsp.put(relayId.toString(), Response.Status.OK.getStatusCode());
                rsp = Response.status(Response.Status.OK).entity(relayRsp)
                        .type(MediaType.APPLICATION_JSON).build();
            }
            else {
                // failure: relay not found
                relayRsp.put(relayId.toString(), Response.Status.NOT_FOUND.getStatusCode());
                rsp = Response.status(Response.Status.NOT_FOUND).entity(relayRsp)
                        .type(MediaType.APPLICATION_JSON).build();
            }
            
            return rsp;
        }
        catch (JSONException e) {
            log.error("Error deleting relay.", e);
            throw e;
        }
    }
    
    /**
     * Bulk delete with a body like {"relayIds":["id1","id2"]}. The overall status is 200 whenever
     * the body parses, and each id's outcome is reported separately. If id1 exists and id2 does
     * not, the result is [{"id1":200},{"id2":404}].
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRelays(String input) {
    	Response rsp;
	      
      try {
        JSONObject inputJson = new JSONObject(input);
        JSONArray responseArray = new JSONArray();
        
        // A missing or non-array relayIds key throws JSONException, which ends up as the 400
        // below.
        JSONArray relayIdsArray = inputJson.getJSONArray("relayIds");
        for (int i = 0; i < relayIdsArray.length(); i++) {
            String relayId = relayIdsArray.getString(i);
            // UUID.fromString throws IllegalArgumentException for a malformed id. That exception
            // is not caught here, and relays deleted for earlier ids stay deleted.
            Relay relay = getRelayFactory().getRelay(
                UUID.fromString(relayId));
                
            JSONObject relayRsp = new JSONObject();
            if (relay == null) {
            	relayRsp.put(relayId, Response.Status.NOT_FOUND.getStatusCode());
            }
            else {
                // The 200 is recorded before deleteRelay runs; if the delete throws, the whole
                // response array is abandoned anyway.
                relayRsp.put(relayId, Response.Status.OK.getStatusCode());
                getRelayFactory().deleteRelay(relay);
            }
            
            // One single-key object is added per input entry, in the order of the request.
            responseArray.put(relayRsp);
        }
        
        rsp = Response.status(Response.Status.OK).entity(responseArray)
            .type(MediaType.APPLICATION_JSON).build();
        } catch (JSONException e) {
        	log.error("Error deleting relay(s).", e);
            // JSON parse or structure errors become a plain-text 400 whose body is the exception
            // message.
            rsp = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage())
                .type(MediaType.TEXT_PLAIN).build();
        }
       
         return rsp;
    }

    //////////
    // HELP //
    //////////

    /**
     * Convert between the internal relay table object to a JSON object.
     * @param relayData
     * @return
     * @throws JSONException
     */
    private JSONObject relayToJsonObject(Relay relayData) 
            throws JSONException {
        // A null relay yields an empty object rather than an exception.
        JSONObject relayJson = new JSONObject();
        
        if (relayData != null) {
            relayJson.put(JSON_ATTR_ID, relayData.getId());
            relayJson.put(JSON_ATTR_DESCRIPTION, relayData.getDescription());
            relayJson.put(JSON_ATTR_NAME, relayData.getName());
            relayJson.put(JSON_ATTR_ENDPOINT_ID, relayData.getEndpointId());
            relayJson.put(JSON_ATTR_VERSION, relayData.getRelayVersion());
            relayJson.put(JSON_ATTR_HOSTNAME, relayData.getHostname());
            relayJson.put(JSON_ATTR_RELAY_HOSTNAME, relayData.getRelayHostname());
            relayJson.put(JSON_ATTR_JMSPORT, relayData.getJmsPort());
            relayJson.put(JSON_ATTR_STATUS, relayData.getStatus());
            relayJson.put(JSON_ATTR_TOTAL_AGENTS, relayData.getTotalAgents());
            // The activeAgents key is filled from the relay's online-agent count.
            relayJson.put(JSON_ATTR_ACTIVE_AGENTS, relayData.getOnlineAgents());
            relayJson.put(JSON_ATTR_LAST_CONTACT, relayData.getLastContact());
        }
        
        return relayJson;
    }
    
    /**
     * Change the values of the relayObj to match those specified in the json.
     * @param jsonObj
     * @param relayObj
     * @return
     * @throws Exception 
     */
    private Relay applyRelayJsonToRelay(JSONObject jsonObj, Relay relayObj)
            throws Exception {
        // Only keys present in the body are applied; absent keys leave the relay's current values
        // alone, so {"description":"x"} changes nothing else.
        if (jsonObj.has(JSON_ATTR_DESCRIPTION)) {
            String description = JSONUtilities.getStringFromJsonObject(jsonObj, 
                JSON_ATTR_DESCRIPTION);
            relayObj.setDescription(description);
        }
        if (jsonObj.has(JSON_ATTR_NAME)) {
            String name = JSONUtilities.getStringFromJsonObject(jsonObj, 
                JSON_ATTR_NAME);
            relayObj.setName(name);
        }
        if (jsonObj.has(JSON_ATTR_VERSION)) {
            String relayVersion = JSONUtilities.getStringFromJsonObject(jsonObj, 
                JSON_ATTR_VERSION);
            relayObj.setRelayVerison(relayVersion);
        }
        if (jsonObj.has(JSON_ATTR_HOSTNAME)) {
            String hostname = JSONUtilities.getStringFromJsonObject(jsonObj, 
                JSON_ATTR_HOSTNAME);
            relayObj.setHostname(hostname);
        }
        if (jsonObj.has(JSON_ATTR_RELAY_HOSTNAME)) {
            String relayHostname = JSONUtilities.getStringFromJsonObject(jsonObj, 
                JSON_ATTR_RELAY_HOSTNAME);
            relayObj.setRelayHostname(relayHostname);
        }
        if (jsonObj.has(JSON_ATTR_JMSPORT)) {
            // jmsPort is read as an integer, unlike the other fields, which are read as strings.
            int jmsPort = JSONUtilities.getIntegerFromJsonObject(jsonObj, 
                JSON_ATTR_JMSPORT);
            relayObj.setJmsPort(jmsPort);
        }
        if (jsonObj.has(JSON_ATTR_STATUS)) {
            String status = JSONUtilities.getStringFromJsonObject(jsonObj, 
                JSON_ATTR_STATUS);
            // The status text is translated into the relay's status type by
            // Relay.lookupRelayStatus before it is set.
            relayObj.setStatus(Relay.lookupRelayStatus(status));
        }
        // The value under lastContact is ignored; the key's mere presence triggers
        // setLastContact() with no argument.
        if (jsonObj.has(JSON_ATTR_LAST_CONTACT)) {
            relayObj.setLastContact();
        }
        
        // Unlike the fields above, teamMappings is not guarded by has(), so the helper's result
        // reaches saveTeamMappings even when the body lacks that key.
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(jsonObj,
            "teamMappings");
        saveTeamMappings(relayObj, teamMappings);

        return relayObj;
    }
    
    /**
     * The factory is fetched from FactoryLookup on every call rather than kept in a field.
     */
    private RelayFactory getRelayFactory() {
        return FactoryLookup.getRelayFactory();
    }

    @Override
    protected JSONObject getBasicJSON(Relay target) throws JSONException {
        return relayToJsonObject(target);
    }
}
