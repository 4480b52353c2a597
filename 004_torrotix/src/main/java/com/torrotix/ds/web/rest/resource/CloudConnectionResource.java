/*
 * Serves REST endpoints under /resource/cloud/connection that store cloud connection records
 * (name, url, username, encrypted password, team mappings) and query the remote cloud behind a
 * stored connection for its patterns, environment profiles, cloud groups and IP groups. Stored
 * records are read and written through the factories from FactoryLookup, and the SecuredResource
 * base turns them into JSON through getBasicJSON and getExtendedJSON. Remote queries take one of
 * two paths: createReadyService builds and connects an IIWDService from the stored credentials,
 * while the vsys paths send HTTP calls through a VsysHelper. When the connection id cannot be
 * resolved, list endpoints answer with a one-element error array from errorResult rather than
 * failing.
 */
package com.torrotix.ds.web.rest.resource;

import com.ibm.ccl.iwd.internal.IIWDService;
import com.ibm.ccl.iwd.internal.IWDServiceProvider;
import com.ibm.ccl.iwd.internal.exceptions.ForbiddenAccessException;
import com.ibm.ccl.iwd.internal.exceptions.InvalidHostException;
import com.ibm.ccl.iwd.internal.exceptions.NotFoundException;
import com.ibm.ccl.iwd.internal.exceptions.ServerErrorException;
import com.ibm.ccl.iwd.internal.exceptions.UnauthorizedAccessException;
import com.ibm.ccl.iwd.internal.exceptions.UnknownErrorException;
import com.ibm.ccl.iwd.internal.resources.CloudGroup;
import com.ibm.ccl.iwd.internal.resources.CloudGroupReference;
import com.ibm.ccl.iwd.internal.resources.EnvironmentProfile;
import com.ibm.ccl.iwd.internal.resources.IpGroup;
import com.ibm.ccl.iwd.internal.resources.IpGroupReference;
import com.ibm.ccl.iwd.internal.resources.VirtualSystemPattern;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.security.SecurityResource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST resource for cloud connections; the generic parameter ties the SecuredResource base to
 * CloudConnection, so the inherited toJSON overloads call the two JSON builders below.
 */
@Path("/resource/cloud/connection")
public class CloudConnectionResource 
    extends SecuredResource<CloudConnection> {

    private static final Logger log = Logger.getLogger(CloudConnectionResource.class);

    /**
     * Supplies the IIWDService instances that createReadyService connects; fixed at construction
     * so every remote call made by one resource instance uses the same provider.
     */
    private final IWDServiceProvider iwdServiceProvider;
    /**
     * Compared exactly against each profile's "currentstatus" string in
     * getCloudEnvironmentProfileForVsysNext; profiles with any other or missing status are left
     * out of the result.
     */
    private static final String ACTIVE_ENV_PROFILE_STATUS = "RM01001"; // Status code representing "ACTIVE"

    /**
     * Uses the shared provider from IWDServiceProvider.getInstance() for all remote connections.
     */
    public CloudConnectionResource() {
        super();
        this.iwdServiceProvider = IWDServiceProvider.getInstance();
    }
    
    /**
     * Lets a caller supply the provider that createReadyService will use instead of the shared
     * instance.
     */
    public CloudConnectionResource(IWDServiceProvider iwdServiceProvider) {
        super();
        this.iwdServiceProvider = iwdServiceProvider;
    }
    
    /**
     * Builds the summary form of a connection used in listings and after saves; the real password
     * is never put in the output.
     */
    @Override
    protected JSONObject getBasicJSON(CloudConnection connection) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", connection.getId());
        result.put("securityResourceId", connection.getSecurityResourceId());
        result.put("name", connection.getName());
        result.put("description", connection.getDescription());
        result.put("url", connection.getUrl());
        result.put("username", connection.getUsername());
        // The fixed mask "****" is also the sentinel saveCloudConnection checks: if a client sends
        // the mask back unchanged, the stored password is kept.
        result.put("password", "****");
        return result;
    }

    /**
     * Builds the detail form: the connection's property sheet, its property sheet definition, and
     * the security data from the inherited getExtendedSecurityJSON, each rendered with no extra
     * output types.
     */
    @Override
    protected JSONObject getExtendedJSON(CloudConnection connection) throws Exception {
        JSONObject result = new JSONObject();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(connection.getPropSheet(), new JSONOutputType[] {}));
        PropSheetDef propSheetDef = connection.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef, new JSONOutputType[] {}));
        result.put("extendedSecurity", getExtendedSecurityJSON(connection));
        return result;
    }
    
    /**
     * Resolves a connection by id for the SecuredResource base; returns whatever the factory
     * returns for an unknown id.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getVirtualResourceFactory().getCloudConnectionForId(id);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveCloudConnection(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String url = JSONUtilities.getStringFromJsonObject(submittedJson, "url");

        String username = JSONUtilities.getStringFromJsonObject(submittedJson, "username");

        String password = JSONUtilities.getStringFromJsonObject(submittedJson, "password");

        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        CloudConnection cloudConnection = null;

        // A present "existingId" selects the update branch; an absent one selects creation.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        
        if (existingId != null) {
        	cloudConnection = getVirtualResourceFactory().getCloudConnectionForId(existingId);
        	if (cloudConnection == null) {
        	    throw new TranslatableException("Cloud connection with id %s could not be found.", existingId);
        	}
        	// Another record with the same url and username blocks the update, but finding the
        	// record being edited is allowed, so saving a connection without changing url or
        	// username succeeds.
        	CloudConnection duplicateCheck = getVirtualResourceFactory().getCloudConnectionForUrlAndUsername(url, username);
        	
        	if(duplicateCheck != null && !duplicateCheck.equals(cloudConnection)) {
            	throw new TranslatableException("A cloud connection with the username %s and url %s already exists.", username, url);
            }
        	
    		// A blank name falls back to "username@url" through checkName before it is stored.
    		name = checkName(name, url, username);

            cloudConnection.setName(name);
            cloudConnection.setDescription(description);
            cloudConnection.setUrl(url);
            cloudConnection.setUsername(username);
            // Only a value other than the "****" mask sent by getBasicJSON replaces the stored
            // password, so a form that echoes the masked value back leaves the credential alone.
            if (!password.equals("****")) {
            	cloudConnection.setPassword(password, true);
            }
            // Team mappings are applied through the inherited saveTeamMappings after the field
            // updates.
            saveTeamMappings(cloudConnection, teamMappings);
        }
        else {
            name = checkName(name, url, username);

            // The security resource is created first and the team mappings are attached to it;
            // only then is the connection created with that resource.
            SecurityResource securityResource = getResourceFactory().createResourceForSecured(CloudConnection.class, name);
            createTeamMappings(securityResource, teamMappings);
            cloudConnection = getVirtualResourceFactory().createCloudConnection(name, url, username, password, securityResource);
            // The description is set after creation because createCloudConnection takes no
            // description argument.
            cloudConnection.setDescription(description);
        }

        return toJSON(cloudConnection, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    @DELETE
    @Path("{connectionId}")
    public void deleteCloudConnection(@PathParam("connectionId") String connectionId) throws Exception {
        if (connectionId != null) {
            UUID cloudId = UUID.fromString(connectionId);
            CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(cloudId);
            getVirtualResourceFactory().deleteCloudConnection(connection);
        }
    }

    @GET
    @Path("/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAvailableCloudResourcesByQuery(@Context final HttpServletRequest request, @QueryParam("name") 
    	String name, @QueryParam("connectionId") String connectionId) throws Exception {
        return findAvailableResources(connectionId, name);
    }

    @GET
    @Path("{connectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCloudConnection(@Context final HttpServletRequest request, @PathParam("connectionId") String connectionId) throws Exception {
        JSONObject result = null;
        if (connectionId != null) {
            UUID cloudId = UUID.fromString(connectionId);
            CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(cloudId);
            result = toJSON(connection, JSONOutputType.EXTENDED);
        }
        return result;
    }

    @GET
    @Path("{connectionId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAvailableCloudResources(@Context final HttpServletRequest request, @PathParam("connectionId") String connectionId,
            @QueryParam("name") String name, @QueryParam("vsys") boolean isVsysNext) throws Exception {
        JSONArray result;

        if (isVsysNext) {
            // A null helper makes findAvailableVsysResources build its own VsysHelper for the
            // connection.
            result = findAvailableVsysResources(connectionId, name, null);
        }
        else {
            result = findAvailableResources(connectionId, name);
        }

        return result;
    }

    /**
     * Lists virtual system patterns from the "/resources/virtualSystemPatterns" HTTP call as {id,
     * name, description} objects, filtered by name and sorted by name with case ignored; a caller
     * can pass its own helper or null to have one built.
     */
    protected JSONArray findAvailableVsysResources(String connectionId, String name, VsysHelper helper) throws Exception {
        JSONArray result = new JSONArray();
        ArrayList<JSONObject> patternList = new ArrayList<JSONObject>();

        CloudConnection connection = getVirtualResourceFactory().
                getCloudConnectionForId(UUID.fromString(connectionId));

        if (helper == null) {
            helper = new VsysHelper(connection);
        }

        String patternsResponse = helper.getBody(helper.get("/resources/virtualSystemPatterns"));
        JSONArray patterns = new JSONArray(patternsResponse);

        for (int i = 0; i < patterns.length(); i++) {
            JSONObject pattern = patterns.getJSONObject(i);
            JSONObject patternResult = new JSONObject();

            // The pattern's "app_id" value becomes the output id.
            patternResult.put("id", JSONUtilities.getStringFromJsonObject(pattern, "app_id"));

            String patternName = JSONUtilities.getStringFromJsonObject(pattern, "app_name");
            String patternVersion = JSONUtilities.getStringFromJsonObject(pattern, "patternversion");
            if (StringUtils.isNotEmpty(patternVersion)) {
                // Appends the version to the display name, e.g. app_name "Web" with patternversion
                // "1.0" gives "Web 1.0".
                patternName += " " + patternVersion;
            }
            // The filter runs after the version is appended, so a search of "1.0" matches "Web
            // 1.0"; a null, empty or "*" name keeps every pattern, and the match is a
            // case-sensitive substring test.
            if (name != null && name.length() != 0 && !name.equals("*") && !StringUtils.contains(patternName, name)) {
                continue;
            }
            patternResult.put("name", patternName);

            String description = JSONUtilities.getStringFromJsonObject(pattern, "description");
            // Description is only put in the object when it is non-empty.
            if (!StringUtils.isEmpty(description)) {
                patternResult.put("description", description);
            }

            patternList.add(patternResult);
        }

        // Sorts by name ignoring case, e.g. "beta" before "Gamma"; an object without a "name"
        // compares as equal instead of failing the sort.
        Collections.sort(patternList, new Comparator<JSONObject>() {
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return o1.getString("name").compareToIgnoreCase(o2.getString("name"));
                }
                catch (JSONException e) {
                    return 0;
                }
            }
        });

        for (JSONObject pattern : patternList) {
            result.put(pattern);
        }
        return result;
    }

    /**
     * Lists patterns through a connected IIWDService as {name, id, description}; when the
     * connection id is null or unknown the result is the error array from
     * errorResultForConnectionId.
     */
    protected JSONArray findAvailableResources(String connectionId, String name) throws Exception {
        JSONArray result = new JSONArray();

        IIWDService service = createReadyService(connectionId);
        if (service != null) {
            try {
                List<VirtualSystemPattern> patterns = service.getVirtualSystemPatterns();
        
                // Sorting uses case-sensitive compareTo, unlike the vsys listing, so "Zeta" sorts
                // before "alpha"; the list returned by the service is sorted in place.
                Collections.sort(patterns, new Comparator<VirtualSystemPattern>() {
                    public int compare(VirtualSystemPattern o1, VirtualSystemPattern o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                
                for (VirtualSystemPattern pattern : patterns) {
                    // A null, empty or "*" name keeps every pattern; any other value keeps only
                    // names containing it, with case counted.
                    if (name != null && name.length() != 0) {
                        if (!name.equals("*") && !pattern.getName().contains(name)) {
                            continue;
                        }
                    }
        
                    JSONObject patternJSON = new JSONObject();
                    patternJSON.put("name", pattern.getName());
                    patternJSON.put("id", pattern.getId());
                    patternJSON.put("description", pattern.getDescription());
        
                    result.put(patternJSON);
                }
            }
            catch (SocketTimeoutException e) {
                result = errorResult("A problem occurred communicating with the cloud.");
            }
        }
        else {
            result = errorResultForConnectionId(connectionId);
        }
        
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllCloudConnections(@Context final HttpServletRequest request, @QueryParam("filter_type") 
            String filterType, @QueryParam("same_host_as") String filterTypeId) throws Exception {
        List<CloudConnection> cloudConnections = Collections.emptyList();
        // filterType.toLowerCase() makes "Blueprint" and "BLUEPRINT" select the same branch.
        if (filterType != null && "blueprint".equals(filterType.toLowerCase())) {
            UUID blueprintId = UUID.fromString(filterTypeId);
            ResourceTemplate template = getResourceTemplateFactory().getResourceTemplateForId(blueprintId);
            if (template == null) {
                // no resource template found, return all connections
                cloudConnections = getVirtualResourceFactory().getAllCloudConnections(); 
            }
            else { // existing resource template
                PropSheet templateProperties = template.getPropSheet();
                // The template's "cloudId" property holds the connection id as a UUID string.
                String cloudId = templateProperties.getPropValue("cloudId");
                UUID connectionId = UUID.fromString(cloudId);
                CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(connectionId);
                if (connection == null) {
                    // stored cloud connection no longer exists, return all connections
                    cloudConnections = getVirtualResourceFactory().getAllCloudConnections();
                }
                else {
                    // Connections are grouped by exact url, so several usernames on one host are
                    // all returned.
                    cloudConnections = getVirtualResourceFactory().getCloudConnectionsForUrl(connection.getUrl());
                }
            }
        }
        else {
            // return all connections as default
            cloudConnections = getVirtualResourceFactory().getAllCloudConnections(); 
        }

        // Listings use the BASIC and SECURITY forms, so the extended property sheet data is left
        // out.
        return toJSON(cloudConnections, new JSONOutputType[] { JSONOutputType.BASIC, JSONOutputType.SECURITY });
    }
    
    @GET
    @Path("{connectionId}/cloudGroup")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCloudGroup(@QueryParam("name") String name, @PathParam("connectionId") String connectionId) throws Exception {
        IIWDService service = createReadyService(connectionId);
        if (service != null) {
            JSONArray cloudGroupsJSONObj = new JSONArray();
            List<CloudGroup> cloudGroups = service.getCloudGroups();
            for (CloudGroup cGrp : cloudGroups) {
                JSONObject cGrpJSONObj = toJSON(cGrp);
                cloudGroupsJSONObj.put(cGrpJSONObj);
            }
            return cloudGroupsJSONObj;
        }
        return errorResultForConnectionId(connectionId);
    }

    /**
     * Maps a full CloudGroup to {name, id, description, owner}, with owner taken from getOwnerId.
     */
    protected JSONObject toJSON(CloudGroup cloudGroup) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", cloudGroup.getName());
        result.put("id", cloudGroup.getId());
        result.put("description", cloudGroup.getDescription());
        result.put("owner", cloudGroup.getOwnerId());
        return result;

    }
    
    /**
     * Fetches the full CloudGroup for a reference by its id through the connected service, so each
     * call is a separate remote request; the JSON fields match toJSON(CloudGroup).
     */
    protected JSONObject toJSON(IIWDService service, CloudGroupReference cloudGroupRef) 
            throws JSONException, IOException, ServerErrorException, UnknownErrorException, UnauthorizedAccessException, ForbiddenAccessException, NotFoundException {
        CloudGroup cloudGroup = service.getCloudGroup(cloudGroupRef.getId());
        JSONObject result = new JSONObject();
        result.put("name", cloudGroup.getName());
        result.put("id", cloudGroup.getId());
        result.put("description", cloudGroup.getDescription());
        result.put("owner", cloudGroup.getOwnerId());
        return result;
    }

    @GET
    @Path("{connectionId}/environmentProfile")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCloudEnvironmentProfile(
            @QueryParam("vsys") String vsys, @PathParam("connectionId") String connectionId)
            throws Exception {

        // Passes a null helper so one is built for the connection.
        return getCloudEnvironmentProfile(vsys, connectionId, null);
    }

    /**
     * Gets a list of environment profiles.
     *
     * @param vsys the query param indicated whether or not the requester wants IPAS 2.0 formatted results.
     * @param connectionId the connection ID
     * @param helper the helper, or null to create one for the connection
     * @return a list of the cloud's environment profiles.
     * @throws Exception
     */
    public JSONArray getCloudEnvironmentProfile(String vsys, String connectionId, VsysHelper helper)
            throws Exception {
        JSONArray result;
        // Boolean.valueOf gives true only for "true" with case ignored; a null or any other value
        // gives false.
        Boolean isVsys = Boolean.valueOf(vsys);

        UUID cloudId = UUID.fromString(connectionId);
        CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(cloudId);

        // The helper is built even on the non-vsys path because its getProduct result decides
        // whether the vsys API is tried first.
        if (helper == null) {
            helper = new VsysHelper(connection);
        }

        if (isVsys) { // Assume that if vsys param is true, this is IPAS 2.0
            result = getCloudEnvironmentProfileForVsysNext(helper);
        }
        // For IPAS, try the 2.0 API first and fall back to the 1.0 API if it fails.
        else if (helper.getProduct() != null && helper.getProduct().equals(VsysHelper.CloudProduct.IPAS)) {
            try {
                // Any exception here, including the TranslatableException thrown for a non-2xx
                // response, leads to the fallback below instead of failing the request.
                result = getCloudEnvironmentProfileForVsysNext(helper);
            }
            catch (Exception e) {
                log.debug("IPAS 2.0 not detected. Using IPAS 1.0 API to retrieve environment profile.");
                result = getCloudEnvironmentProfile(connectionId);
            }
        }
        else {
            result = getCloudEnvironmentProfile(connectionId);
        }

        return result;
    }
    
    /**
     * IIWDService path for environment profiles: returns {name, id, description} per profile
     * sorted by name with case counted, or the error array when the connection cannot be resolved.
     */
    private JSONArray getCloudEnvironmentProfile(String connectionId) throws Exception {
        JSONArray result = new JSONArray();
        IIWDService service = createReadyService(connectionId);
        if (service != null) {
            List<EnvironmentProfile> envProfiles = service.getEnvironmentProfiles();
            Collections.sort(envProfiles, new Comparator<EnvironmentProfile>() {
                public int compare(EnvironmentProfile o1, EnvironmentProfile o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            
            for (EnvironmentProfile cEnvProf : envProfiles) {
                JSONObject cEnvProfJSONObj = toJSON(cEnvProf);
                result.put(cEnvProfJSONObj);
            }
        }
        else {
            result = errorResultForConnectionId(connectionId);
        }
        
        return result;
    }

    /**
     * Fetches "/resources/environmentProfiles" over HTTP and keeps only profiles whose status
     * matches ACTIVE_ENV_PROFILE_STATUS, each reduced to {id, name}.
     */
    private JSONArray getCloudEnvironmentProfileForVsysNext(VsysHelper helper) {
        JSONArray result = new JSONArray();

        HttpResponse response = helper.get("/resources/environmentProfiles");

        int code = response.getStatusLine().getStatusCode();

        // The body is read before the status check so a failure message can include the server's
        // response text.
        String body = helper.getBody(response);

        // Any status code at or below 299 counts as success, e.g. 200 is parsed and 404 throws
        // with its body.
        if (code <= 299) {
            try {
                JSONArray profileArray = new JSONArray(body);
                for (int i = 0; i < profileArray.length(); i++) {
                    JSONObject envProfile = profileArray.getJSONObject(i);
                    String currentStatus = JSONUtilities.getStringFromJsonObject(envProfile, "currentstatus");
                    if (currentStatus != null && currentStatus.equals(ACTIVE_ENV_PROFILE_STATUS)) {
                        JSONObject newProfile = new JSONObject();
                        newProfile.put("id", JSONUtilities.getStringFromJsonObject(envProfile, "id"));
                        newProfile.put("name", JSONUtilities.getStringFromJsonObject(envProfile, "name"));
                        result.put(newProfile);
                    }
                }
                return result;
            }
            catch (JSONException e) {
                // Unparseable JSON becomes an unchecked exception; in the IPAS branch of the
                // caller that still triggers the fallback.
                throw new RuntimeException("Unable to parse environment profile JSON.", e);
            }
        }
        else {
            throw new TranslatableException("Environment profiles could not be retrieved. Response code: %d Reason: %s", code, body);
        }
    }

    /**
     * Returns the first active vsys profile whose name equals the argument exactly, case included,
     * or null if none matches; it fetches the full profile list on every call.
     */
    public JSONObject getCloudEnvironmentProfileForVsysNextByName(VsysHelper helper, String name) {
        JSONObject result = null;
        JSONArray allProfiles = getCloudEnvironmentProfileForVsysNext(helper);
        for (int i = 0; i < allProfiles.length(); i++) {
            try {
                JSONObject envProfile = allProfiles.getJSONObject(i);
                if (StringUtils.equals(JSONUtilities.getStringFromJsonObject(envProfile, "name"), name)) {
                    result = envProfile;
                    break;
                }
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Maps an EnvironmentProfile from the IIWDService path to {name, id, description}.
     */
    protected JSONObject toJSON(EnvironmentProfile cEnvProf) throws JSONException { 
        JSONObject cloudEnvProfileJSON = new JSONObject();
        cloudEnvProfileJSON.put("name", cEnvProf.getName());
        cloudEnvProfileJSON.put("id", cEnvProf.getId());
        cloudEnvProfileJSON.put("description", cEnvProf.getDescription());
        return cloudEnvProfileJSON;
    }

    @GET
    @Path("{connectionId}/ipGroup")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCloudIPGroups(@QueryParam("name") String name, @PathParam("connectionId") String connectionId) 
            throws Exception {
        IIWDService service = createReadyService(connectionId);
        if (service != null) {
            JSONArray ipGroupsJSONObj = new JSONArray();
            List<IpGroup> ipGroups = service.getIpGroups();
            Collections.sort(ipGroups, new Comparator<IpGroup>() {
                public int compare(IpGroup o1, IpGroup o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            
            for (IpGroup ipGroup : ipGroups) {
                JSONObject ipGrpJSONObj = new JSONObject();
                ipGrpJSONObj.put("name", ipGroup.getName());
                ipGrpJSONObj.put("id", ipGroup.getId());
                ipGroupsJSONObj.put(ipGrpJSONObj);
            }
            return ipGroupsJSONObj;
        }
        
        return errorResultForConnectionId(connectionId);
    }

    @GET
    @Path("{connectionId}/environmentProfile/{environmentProfileId}/cloudGroup")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCloudGroups(@QueryParam("name") String name, @PathParam("connectionId") 
            String connectionId, @PathParam("environmentProfileId") String environmentProfileIdParam) 
            throws Exception {
        // The environment profile id must parse as a Long; a non-numeric value such as "abc"
        // returns the error array instead of contacting the cloud.
        Long environmentProfileId = null;
        try {
            environmentProfileId = Long.valueOf(environmentProfileIdParam);
        }
        catch (Exception e) {
            return errorResult("Could not find associated environmentProfile with id: " + environmentProfileIdParam);
        }

        IIWDService service = createReadyService(connectionId);
        if (service != null) {
            // The profile is fetched only after a successful connect, and its cloud group
            // references are sorted by reference name before each one is expanded.
            EnvironmentProfile environmentProfile = service.getEnvironmentProfile(environmentProfileId);
            List<CloudGroupReference> cloudGroups = environmentProfile.getCloudGroups();
            Collections.sort(cloudGroups, new Comparator<CloudGroupReference>() {
                public int compare(CloudGroupReference o1, CloudGroupReference o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            JSONArray cloudGroupsJSON = new JSONArray();
            for (CloudGroupReference cloudGroup : cloudGroups) {
                // Each reference is resolved through toJSON(IIWDService, CloudGroupReference), so
                // n cloud groups cost n extra remote lookups.
                JSONObject cloudGroupJSON = toJSON(service, cloudGroup);
                cloudGroupsJSON.put(cloudGroupJSON);
            }
            return cloudGroupsJSON;
        }
        
        return errorResultForConnectionId(connectionId);
    }

    @GET
    @Path("{connectionId}/environmentProfile/{environmentProfileId}/ipGroup")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCloudIPGroupsForEnvironmentProfile(@QueryParam("name") String name, 
             @PathParam("connectionId") String connectionId, 
            @PathParam("environmentProfileId") String environmentProfileIdParam) 
            throws Exception {
        // Same parsing rule as getCloudGroups: a non-numeric profile id returns the error array.
        Long environmentProfileId = null;
        try {
            environmentProfileId = Long.valueOf(environmentProfileIdParam);
        }
        catch (Exception e) {
            return errorResult("Could not find associated environmentProfile with id: " + environmentProfileIdParam);
        }

        IIWDService service = createReadyService(connectionId);
        if (service != null) {
            JSONArray ipGroupsJSONObj = new JSONArray();
            EnvironmentProfile environmentProfile = service.getEnvironmentProfile(environmentProfileId);
            List<CloudGroupReference> cloudGroups = environmentProfile.getCloudGroups();
            List<IpGroupReference> filteredIPGroups = new LinkedList<IpGroupReference>();
            // Gathers IP groups from every cloud group of the profile into one list; an IP group
            // listed under two cloud groups appears twice.
            for (CloudGroupReference cGrp : cloudGroups) {
                filteredIPGroups.addAll(cGrp.getIpGroups());
            }

            Collections.sort(filteredIPGroups, new Comparator<IpGroupReference>() {
                public int compare(IpGroupReference o1, IpGroupReference o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            
            for (IpGroupReference ipGroup : filteredIPGroups) {
                JSONObject ipGrpJSONObj = new JSONObject();
                ipGrpJSONObj.put("name", ipGroup.getName());
                ipGrpJSONObj.put("id", ipGroup.getId());
                ipGroupsJSONObj.put(ipGrpJSONObj);
            }
            
            return ipGroupsJSONObj;
        }
        
        return errorResultForConnectionId(connectionId);
    }

    @GET
    @Path("{connectionId}/environmentProfile/{environmentProfileId}/cloudGroup/{cloudGroupId}/ipGroup")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFilteredIPGroupsByEnvironmentProfileAndCloudGroup(@QueryParam("name") String name, 
             @PathParam("connectionId") String connectionId, 
            @PathParam("environmentProfileId") String environmentProfileIdParam, 
            @PathParam("cloudGroupId") String cloudGroupIdParam) throws Exception {
        // Both path ids must parse as Long before any remote call; either failure returns the
        // one-element error array.
        Long environmentProfileId = null;
        Long cloudGroupId = null;
        try {
            environmentProfileId = Long.valueOf(environmentProfileIdParam);
        }
        catch (Exception e) {
            return errorResult("Could not find associated environmentProfile with id: " + environmentProfileIdParam);
        }
        try {
            cloudGroupId = Long.valueOf(cloudGroupIdParam);
        }
        catch (Exception e) {
            return errorResult("Could not find associated environmentProfile with id: " + environmentProfileIdParam);
        }
        IIWDService service = createReadyService(connectionId);
        if (service != null) {
            JSONArray ipGroupsJSONObj = new JSONArray();
            EnvironmentProfile environmentProfile = service.getEnvironmentProfile(environmentProfileId);
            List<CloudGroupReference> cloudGroups = environmentProfile.getCloudGroups();
            List<IpGroupReference> filteredIPGroups = new LinkedList<IpGroupReference>();
            for (CloudGroupReference cloudGroupReference : cloudGroups) {
                // Unboxes the requested id and compares it to each reference id; only the first
                // matching cloud group contributes, and no match yields an empty array.
                if (cloudGroupReference.getId() == cloudGroupId.longValue()) {
                    filteredIPGroups.addAll(cloudGroupReference.getIpGroups());
                    break;
                }
            }
            Collections.sort(filteredIPGroups, new Comparator<IpGroupReference>() {
                public int compare(IpGroupReference o1, IpGroupReference o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (IpGroupReference ipGroup : filteredIPGroups) {
                JSONObject ipGrpJSONObj = new JSONObject();
                ipGrpJSONObj.put("name", ipGroup.getName());
                ipGrpJSONObj.put("id", ipGroup.getId());
                ipGroupsJSONObj.put(ipGrpJSONObj);
            }
            
            return ipGroupsJSONObj;
        }
        
        return errorResultForConnectionId(connectionId);
    }

    /**
     * Keeps a name with visible characters; a null or blank name becomes "username@url", e.g.
     * username "admin" and url "cloud1" give "admin@cloud1".
     */
    protected String checkName(String name, String url, String username) {
        if (name == null || name.trim().length() == 0) {
            name = username + "@" + url;
        }
        return name;
    }

    /**
     * Returns a service already connected with the stored url, username and decrypted password, or
     * null when the id is null or names no stored connection; callers treat null as "connection
     * not found".
     */
    protected IIWDService createReadyService(String connectionId) throws InvalidHostException, GeneralSecurityException, Exception {
        if (connectionId != null) {
            UUID cloudId = UUID.fromString(connectionId);
            CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(cloudId);
            if (connection != null) {
                IIWDService service = this.iwdServiceProvider.createService();
                // The stored password is encrypted, so it is decrypted with CryptStringUtil just
                // before connect; any connect failure propagates to the calling endpoint.
                service.connect(connection.getUrl(), connection.getUsername(), CryptStringUtil.decrypt(connection.getPassword()));
                return service;
            }
        }
        return null;
    }

    /**
     * Logs the unresolved id at debug level and wraps a message naming it in the standard error
     * array.
     */
    protected JSONArray errorResultForConnectionId(String connectionId) throws JSONException {
        log.debug("Problem finding cloud connection with id \"" + connectionId + "\"");
        return errorResult("Problem finding cloud connection with id \"" + connectionId + "\"");
    }

    /**
     * Wraps a message in a one-element array shaped like the listing entries (name, id,
     * description), with the message as name and description and a fresh random UUID as id, so
     * callers receive an array either way.
     */
    protected JSONArray errorResult(String message) throws JSONException {
        JSONObject errorJSON = new JSONObject();
        errorJSON.put("name", message);
        errorJSON.put("id", UUID.randomUUID());
        errorJSON.put("description", message);
        JSONArray responseArray = new JSONArray();
        responseArray.put(errorJSON);
        return responseArray;
    }
    
    /**
     * Factories are fetched from FactoryLookup on every call rather than held in fields.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }
    
    private VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }
}
