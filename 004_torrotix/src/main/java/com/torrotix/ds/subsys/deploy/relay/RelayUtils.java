/*
 * Converts relay records to and from Jettison JSON objects, using the attribute key constants
 * shared by both directions. relayToJsonObject writes every listed attribute of a relay.
 * mergeJsonToRelay updates an existing relay in place from only the keys present, and leaves the
 * id, endpoint and agent-count attributes untouched. Because both methods read the same constants,
 * renaming a key here changes both the output and the accepted input.
 */
package com.torrotix.ds.subsys.deploy.relay;

import com.torrotix.commons.webext.util.JSONUtilities;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RelayUtils {


    /**
     * JSON attributes.
     */
    
    public static final String ATTR_ID = "id";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ENDPOINT_ID = "endpointId";
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_HOSTNAME = "hostname";
    public static final String ATTR_RELAY_HOSTNAME = "relayHostname";
    public static final String ATTR_JMSPORT = "jmsPort";
    public static final String ATTR_STATUS = "status";
    public static final String ATTR_LAST_CONTACT = "lastContact";
    /**
     * The two agent-count keys are only written to JSON; mergeJsonToRelay never reads them back.
     */
    public static final String ATTR_TOTAL_AGENTS = "totalAgents";
    public static final String ATTR_ACTIVE_AGENTS = "activeAgents";   

    /*
     * Relay
     */
    
    /**
     * Converts the specified relay to a JSONObject.
     */
    public static JSONObject relayToJsonObject(Relay relayData) throws JSONException {
        JSONObject relayJson = new JSONObject();
        // A null relay yields an empty JSON object rather than an exception.
        if (relayData != null) {
            // primary attributes
            relayJson.put(ATTR_ID, relayData.getId());
            relayJson.put(ATTR_DESCRIPTION, relayData.getDescription());
            relayJson.put(ATTR_NAME, relayData.getName());
            relayJson.put(ATTR_ENDPOINT_ID, relayData.getEndpointId());
            relayJson.put(ATTR_VERSION, relayData.getRelayVersion());
            relayJson.put(ATTR_HOSTNAME, relayData.getHostname());
            relayJson.put(ATTR_RELAY_HOSTNAME, relayData.getRelayHostname());
            relayJson.put(ATTR_JMSPORT, relayData.getJmsPort());
            relayJson.put(ATTR_STATUS, relayData.getStatus());
            relayJson.put(ATTR_TOTAL_AGENTS, relayData.getTotalAgents());
            // The activeAgents key carries the relay's online-agent count, so the JSON name
            // differs from the getter it comes from.
            relayJson.put(ATTR_ACTIVE_AGENTS, relayData.getOnlineAgents());
            relayJson.put(ATTR_LAST_CONTACT, relayData.getLastContact());

        }
        return relayJson;
    }
    
    /**
     * Modifies relay data instance to reflect data contained within the json
     */
    public static Relay mergeJsonToRelay(JSONObject jsonObj, Relay relayObj) {
       // description
       if (jsonObj.has(RelayUtils.ATTR_DESCRIPTION)) {
           // Each attribute is applied only when its key is present, so an absent key leaves the
           // relay's current value unchanged. jsonObj must be non-null because has is called on it
           // unconditionally.
           String description = 
               JSONUtilities.getStringFromJsonObject(jsonObj, RelayUtils.ATTR_DESCRIPTION);
           relayObj.setDescription(description);
       }
       // name
       if (jsonObj.has(RelayUtils.ATTR_NAME)) {
           String name = JSONUtilities
               .getStringFromJsonObject(jsonObj, RelayUtils.ATTR_NAME);
           relayObj.setName(name);
       }
       // version
       if (jsonObj.has(RelayUtils.ATTR_VERSION)) {
           String relayVersion = 
               JSONUtilities.getStringFromJsonObject(jsonObj, RelayUtils.ATTR_VERSION);
           relayObj.setRelayVerison(relayVersion);
       }
       // hostname
       if (jsonObj.has(RelayUtils.ATTR_HOSTNAME)) {
           String hostname = 
               JSONUtilities.getStringFromJsonObject(jsonObj, RelayUtils.ATTR_HOSTNAME);
           relayObj.setHostname(hostname);
       }
       // relay hostname
       if (jsonObj.has(RelayUtils.ATTR_RELAY_HOSTNAME)) {
           String relayHostname = 
               JSONUtilities.getStringFromJsonObject(jsonObj, RelayUtils.ATTR_RELAY_HOSTNAME);
           relayObj.setRelayHostname(relayHostname);
       }
       // jmsport
       if (jsonObj.has(RelayUtils.ATTR_JMSPORT)) {
           int jmsPort = 
               JSONUtilities.getIntegerFromJsonObject(jsonObj, RelayUtils.ATTR_JMSPORT);
           relayObj.setJmsPort(jmsPort);
       }
       // status
       if (jsonObj.has(RelayUtils.ATTR_STATUS)) {
           String status = 
               JSONUtilities.getStringFromJsonObject(jsonObj, RelayUtils.ATTR_STATUS);
           // The status arrives as a string and is mapped through Relay.lookupRelayStatus before
           // being stored on the relay.
           relayObj.setStatus(Relay.lookupRelayStatus(status));
       }
       // last contact time
       if (jsonObj.has(RelayUtils.ATTR_LAST_CONTACT)) {
           // Only the presence of lastContact matters: its value in the JSON is never read, and
           // the no-argument setter decides the stored contact time.
           relayObj.setLastContact();
       }
       // The same relay instance passed in is returned after being changed in place, so callers
       // holding the argument already see the updates.
       return relayObj;
    }
}
