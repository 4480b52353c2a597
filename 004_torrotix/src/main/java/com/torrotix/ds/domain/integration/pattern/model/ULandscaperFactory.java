/*
 * Talks to a remote blueprint REST service for environment provisioning. Each public method builds
 * a relative path under rest/blueprint, rest/cloud, rest/environment or security/..., adds
 * optional Location, ConfigurationLocation, X-Region-Name and X-Cloud-Project headers, and sends
 * the request through the single Rester created in the constructor. JSON replies are returned raw
 * or mapped to ULBlueprint and ULConfiguration objects. The Rester logs in with the provider's
 * admin credentials or with a per-user auth token sent as a JSON password. The same token logic
 * puts ucd_user and ucd_password into deployment parameters, sharing one static per-user token
 * cache across all instances.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.web.util.PercentCodec;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.EncoderException;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Mostly stateless apart from the Rester fixed at construction and the static token cache, so one
 * instance serves every call for a single provider and login mode.
 */
public class ULandscaperFactory {
    private static final String UL_BLUEPRINT_URL = "rest/blueprint";
    private static final String UL_CLOUD_URL = "rest/cloud";
    private static final String UL_USER_URL = "security/user";
    private static final String UL_ENVIRONMENT_URL = "rest/environment";
    private static final String UL_CLOUD_PROJECT_URL = "security/cloudproject";
    private static final String CLOUD_PROJECT_HEADER_KEY = "X-Cloud-Project";
    public static final String UCD_SERVER_URL = "ucd_server_url";
    public static final String PATTERN_TOKEN = "Pattern Token";
    public static final String UCD_PASSWORD = "ucd_password";
    public static final String UCD_USER = "ucd_user";
    /**
     * Header that tells the remote service where a blueprint lives; it is sent only when a caller
     * passes a non-null location.
     */
    private static final String BLUEPRINT_LOCATION = "Location";
    private static final String CONFIGURATION_LOCATION = "ConfigurationLocation";
    private static final String REGION = "X-Region-Name";
    private static final Logger log = Logger.getLogger(ULandscaperFactory.class);
    /**
     * Shared by every instance and thread, keyed by SecurityUser id, so each user reuses one live
     * token instead of persisting a new one on every call; ConcurrentHashMap.compute makes the
     * check-and-replace atomic per key.
     */
    private static Map<String, AuthToken> tokenCache = new ConcurrentHashMap<>();
    /**
     * Token lifetime in milliseconds: 1,200,000 ms / 1000 / 60 = 20 minutes after creation.
     */
    private static final long TOKEN_LIFE = 1_200_000l;
    
    /**
     * Assigned once in the constructor with either admin or token credentials; every request below
     * goes through it.
     */
    private Rester rester;
    private PatternIntegrationProvider landscaperIntegrationProvider;
    private final ExternalEnvironmentFactory externalEnvironmentFactory;
    
    /**
     * The login mode is chosen here once and cannot change for this instance. In token mode a user
     * token is created or reused right away, so a current user must be resolvable through
     * UserLookup when the factory is built.
     */
    public ULandscaperFactory(PatternIntegrationProvider landscaperIntegrationProvider) {
        this.landscaperIntegrationProvider = landscaperIntegrationProvider;
        this.externalEnvironmentFactory = FactoryLookup.getExternalEnvironmentFactory();

        if (landscaperIntegrationProvider.useAdminCredentials()) {
            this.rester = getResterFactory().createRester(landscaperIntegrationProvider.getUrl(), 
                    landscaperIntegrationProvider.getUsername(), 
                    landscaperIntegrationProvider.getPassword());
        }
        else {
            // The token is serialized as {"token": ...} and sent as the password with the fixed
            // user name "PasswordIsAuthToken", which the same scheme uses for ucd_user below.
            String ucdPassword = getTokenAsPassword(getUserAuthToken());
            this.rester = getResterFactory().createRester(landscaperIntegrationProvider.getUrl(), 
                    "PasswordIsAuthToken",
                    ucdPassword);
        }
    }
    
    /**
     * Lists blueprints only to prove the URL and credentials work; the result is discarded and any
     * failure surfaces as the IOException.
     */
    public void checkConnection() throws IOException {
        rester.getOnUrl(UL_BLUEPRINT_URL);
    }
    
    /**
     * A null array gives an empty list rather than null, so callers can iterate without checks;
     * each element must be a JSON object or getJSONObject throws JSONException.
     */
    private List<ULBlueprint> jsonToBlueprints(JSONArray jsonArray) throws JSONException {
        List<ULBlueprint> result = new ArrayList<ULBlueprint>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                result.add(jsonToBlueprint(json));
            }
        }
        return result;
    }

    /**
     * Each field is read by name from the reply, and the provider id is attached so callers can
     * tell which integration the blueprint came from.
     */
    private ULBlueprint jsonToBlueprint(JSONObject json) {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String desc = JSONUtilities.getStringFromJsonObject(json, "description");
        String id = JSONUtilities.getStringFromJsonObject(json, "id");
        String version = JSONUtilities.getStringFromJsonObject(json, "version");
        String url = JSONUtilities.getStringFromJsonObject(json, "url");
        String location = JSONUtilities.getStringFromJsonObject(json, "location");
        
        
        return new ULBlueprint(id, name, desc, version, url, landscaperIntegrationProvider.getId(), location);
    }
    
    /**
     * Path example: bpname "web" and cloudProjectId "p1" give
     * rest/blueprint/web/cloudproject/p1/configuration. The Location header is added only when
     * blueprintLocation is non-null.
     */
    public List<ULConfiguration> getConfigurationsForBlueprint(String bpname,
            String blueprintLocation, String cloudProjectId) throws IOException, JSONException  {
        // Permission check runs before any network call, so an unauthorized user never reaches the
        // remote service.
        assertUserHasEnvironmentCreate();

        String suffix = UL_BLUEPRINT_URL + "/" + bpname + "/cloudproject/" + cloudProjectId
                + "/configuration";
        Map<String, String> headers = new HashMap<String, String>();
        
        if (blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }
        String confListAsJson = rester.getOnUrl(suffix, headers);
        JSONArray confArray = new JSONArray(confListAsJson);
        return jsonToConfigs(confArray);
    }
    
    /**
     * For bpname "web" the request goes to rest/blueprint/web/version, and the reply must be a
     * JSON array of strings.
     */
    public List<String> getVersionsforBlueprint(String bpname) throws IOException, JSONException  {
        assertUserHasEnvironmentCreate();
        
        String suffix = UL_BLUEPRINT_URL + "/" + bpname + "/version";
        String versionAsJson = rester.getOnUrl(suffix);
        JSONArray versionArray = new JSONArray(versionAsJson);
        return jsonToVersions(versionArray);
    }
    
    /**
     * Same version listing as above but scoped to one configuration, e.g.
     * rest/blueprint/b1/configuration/c1/version.
     */
    public List<String> getVersionsForConfigurations(String blueprintId, String configId) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        
        String suffix = UL_BLUEPRINT_URL + "/"+ blueprintId + "/configuration/" + configId + "/version";
        String versionAsJson = rester.getOnUrl(suffix);
        JSONArray versionArray = new JSONArray(versionAsJson);
        return jsonToVersions(versionArray);
    }
    
    /**
     * Each element is read with getString, so the reply is expected to hold plain version strings;
     * null input yields an empty list.
     */
    private List<String> jsonToVersions(JSONArray versionArray) throws JSONException {
        List<String> result = new ArrayList<String>();
        if (versionArray != null) {
            for (int i = 0; i < versionArray.length(); i++) {
                result.add(versionArray.getString(i));
            }
        }
        return result;
    }
    
    /**
     * Mirrors jsonToBlueprints: null gives an empty list, and each element is mapped by
     * jsonToConfig in reply order.
     */
    private List<ULConfiguration> jsonToConfigs(JSONArray jsonArray) throws JSONException {
        List<ULConfiguration> result = new ArrayList<ULConfiguration>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                result.add(jsonToConfig(json));
            }
        }
        return result;
    }

    /**
     * Unlike blueprints, configurations carry no url and no provider id.
     */
    private ULConfiguration jsonToConfig(JSONObject json) {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String desc = JSONUtilities.getStringFromJsonObject(json, "description");
        String id = JSONUtilities.getStringFromJsonObject(json, "id");
        String version = JSONUtilities.getStringFromJsonObject(json, "version");
        String location = JSONUtilities.getStringFromJsonObject(json, "location");
        
        return new ULConfiguration(id, name, desc, version, location);
    }
    
    /**
     * The application name is percent-encoded because it becomes a path segment; the id is used as
     * is. Encoding or TranslatableException failures are logged and an empty list is returned,
     * while IOException and JSONException still reach the caller.
     */
    public List<ULBlueprint> getActiveBlueprints(Application application) throws IOException, JSONException {
        List<ULBlueprint> result = new ArrayList<ULBlueprint>();
        PercentCodec codec = new PercentCodec();
        try {
            // Example: id 42 and name "My App" give
            // rest/blueprint/applicationId/42/applicationName/ followed by the encoded name.
            String url = UL_BLUEPRINT_URL + "/applicationId" + "/"
                    + application.getId() + "/applicationName" + "/"
                    + codec.encode(application.getName());
            String bpsAsJson = rester.getOnUrl(url);
            Check.nonNull(bpsAsJson);
            JSONArray bpArray = new JSONArray(bpsAsJson);
            result = jsonToBlueprints(bpArray);
        }
        catch (EncoderException e) {
            log.error("Error encoding application name", e);
        }
        catch (TranslatableException e) {
            log.error("Error retrieving application process from Patterns server", e);
        }
        return result;
    }

    /**
     * Fetches one blueprint version's full document as a JSON object; setUCDCredentials also calls
     * it to find which parameters the blueprint declares. No permission check is made here.
     */
    public JSONObject getBlueprintDocument(String bpId,
            String bpVersion, String blueprintLocation) throws JSONException,
            IOException {
        String suffix = UL_BLUEPRINT_URL + "/" + bpId + "/version/" + bpVersion + "/document";
        Map<String, String> headers = new HashMap<String, String>();
        
        if (blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }
        String blueprintString = rester.getOnUrl(suffix, headers);
        
        return new JSONObject(blueprintString);
    }
    
    /**
     * Fetches a configuration version's document, e.g.
     * rest/blueprint/b1/configuration/c1/version/2/document; no location header is sent for this
     * request.
     */
    public JSONObject getConfigurationDocument(String blueprintId, String configId, 
            String configurationVersion) throws IOException, JSONException {
        String suffix = UL_BLUEPRINT_URL+"/"+blueprintId+"/configuration/"+configId+"/version/"+configurationVersion+"/document";
        String configString = rester.getOnUrl(suffix);
     
        return new JSONObject(configString);
    }

    /**
     * The blueprint/configuration scope is appended only when both are non-null; if either is
     * missing the unscoped path rest/cloud/resources/<resource> is used.
     */
    public JSONArray getCloudResource(String blueprint, String config, String resource) throws JSONException, IOException {
        String suffix = UL_CLOUD_URL + "/resources/" + resource;
        if ((blueprint != null) && (config != null)) {
            suffix += "/blueprint/" + blueprint + "/configuration/" + config;
        }
        
        String docString = rester.getOnUrl(suffix);
        return new JSONArray(docString);
    }

    /**
     * Creates a new environment with a PUT to the blueprint's deploy path. The ucd_deployment=true
     * query flag and environmentName set this call apart from applyEnvironment. A null
     * externalEnvironmentId is passed on, so setUCDCredentials always uses a current user token
     * and never a token tied to an existing environment.
     */
    public JSONObject provisionEnvironment(String name, String cloudBlueprintId, String cloudBlueprintVersion, String cloudBlueprintLocation, String cloudConfigurationId,
            String cloudConfigurationVersion, String cloudConfigurationLocation,
            JSONObject parameters, Application application, JSONArray teamMappings,
            boolean validate, String cloudProjectId, String region, ApplicationProcessRequest applicationProcessRequest)
            throws JSONException, IOException {
        
        String suffix = UL_BLUEPRINT_URL + "/" + cloudBlueprintId + "/deploy?ucd_deployment=true";
        
        JSONObject jsonPost = new JSONObject();

        jsonPost.put("environmentName", name);
        
        // A missing parameter object is replaced with an empty one because setUCDCredentials
        // writes into it and it is always sent as the body's parameters field.
        if (parameters == null) {
            parameters = new JSONObject();
        }
        
        populateDeploymentJSONObject(cloudBlueprintId, cloudBlueprintVersion,
                cloudBlueprintLocation, cloudConfigurationId,
                cloudConfigurationVersion, cloudConfigurationLocation,
                parameters, teamMappings, validate, cloudProjectId, jsonPost, null, applicationProcessRequest);
        
        Map<String, String> headers = new HashMap<String, String>();
        // The cloud project goes both in this header and, through populateDeploymentJSONObject, in
        // the body's cloudProjectId field.
        headers.put(CLOUD_PROJECT_HEADER_KEY, cloudProjectId);
        if (cloudBlueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, cloudBlueprintLocation);
        }
        
        if (cloudConfigurationLocation != null) {
            headers.put(CONFIGURATION_LOCATION, cloudConfigurationLocation);
        }

        if (region != null) {
            headers.put(REGION, region);
        }

        // The body is fully built before the PUT; the reply must be a JSON object or JSONException
        // is thrown.
        String ret = rester.putOnUrl(suffix, jsonPost.toString(), headers);
        return new JSONObject(ret);
    }

    /**
     * Fills in credentials only for parameters the blueprint itself declares. This costs an extra
     * GET of the blueprint document. ucd_server_url is set to this server's external URL when
     * declared. ucd_user and ucd_password are set only when both are declared. The same parameters
     * object is changed in place and also returned.
     */
    private JSONObject setUCDCredentials(String cloudBlueprintId,
            String cloudBlueprintVersion, String cloudBlueprintLocation,
            JSONObject parameters, String externalEnvironmentId) throws JSONException,
            IOException {
        JSONObject blueprintDocument = getBlueprintDocument(cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintLocation);
        JSONObject docParameters = JSONUtilities.getJsonObjectFromJsonObject(blueprintDocument, "parameters");
       
        if (docParameters != null) {
            JSONObject ucdServerUrlParamObj = JSONUtilities.getJsonObjectFromJsonObject(docParameters, UCD_SERVER_URL);
            
            if (ucdServerUrlParamObj != null) {
                // The declared value in the blueprint is replaced by this system's external user
                // URL, so the deployed environment calls back to this server.
                String ucdUrl = SystemConfiguration.getInstance().getExternalUserURL();
                parameters.put(UCD_SERVER_URL, ucdUrl);
            }

            JSONObject ucdUserParamObj = JSONUtilities.getJsonObjectFromJsonObject(docParameters, UCD_USER);
            JSONObject ucdPasswordParamObj = JSONUtilities.getJsonObjectFromJsonObject(docParameters, UCD_PASSWORD);
            
            if (ucdUserParamObj != null && ucdPasswordParamObj != null) {
                AuthToken token = null;

                // For an existing environment the token used before is preferred, so repeat
                // deployments keep the credential already in use there.
                if (externalEnvironmentId != null) {
                    token = externalEnvironmentFactory.getAuthenticationTokenUsed(externalEnvironmentId);
                    
                    // if the previous token is expired, then don't re-use it
                    if (token != null && token.isExpired()) {
                        token = null;
                    }
                }
                
                // Reached for new environments, when no token was stored, or when the stored one
                // had expired; falls back to the shared per-user cache.
                if (token == null) {
                    token = getUserAuthToken();
                }
                String ucdPassword = getTokenAsPassword(token);
                
                parameters.put(UCD_USER, "PasswordIsAuthToken");
                parameters.put(UCD_PASSWORD, ucdPassword);
            }
        }
        return parameters;
    }

    /**
     * Wraps the token string as {"token":"..."}; a JSONException is only logged, in which case the
     * result is the serialized object without that field.
     */
    private String getTokenAsPassword(AuthToken token) {
        JSONObject tokenJson = new JSONObject();
        try {
            tokenJson.put("token", token.getToken());
        }
        catch (JSONException e) {
            log.error(e);
        }
        
        String ucdPassword = tokenJson.toString();
        return ucdPassword;
    }

    /**
     * A new transient token expiring 20 minutes from now is built on every call, but it is
     * persisted only if the cache chooses it. This happens when the user has no cached token or
     * the cached one is gone or expired.
     */
    private AuthToken getUserAuthToken() {
        SecurityUser user = UserLookup.getUser();
        AuthToken newToken = FactoryLookup.getAuthTokenFactory().createTransientAuthToken(user, 
                System.currentTimeMillis() + TOKEN_LIFE, PATTERN_TOKEN, null, null, null);
        
        // compute runs doTokenRemap atomically for this user id, so concurrent calls for the same
        // user cannot both install different tokens.
        AuthToken tokenToUse = tokenCache.compute(user.getId(), (key, value) -> doTokenRemap(value, newToken));
        // Matching newToken means the cache just switched to it. It is persisted and the
        // transaction is committed and restarted so the stored token can be looked up later.
        if (tokenToUse.equals(newToken)) {
            FactoryLookup.getAuthTokenFactory().persistTransientAuthToken(newToken);
            UDTxManagerLookup.get().commitAndBegin();
        }
        
        return tokenToUse;
    }

    /**
     * Keeps the cached token only if the token factory can still find it by id and it has not
     * expired. A deleted token or an expired one is replaced by newToken, as is an empty cache
     * entry.
     */
    private AuthToken doTokenRemap(AuthToken currentToken, AuthToken newToken) {
        if (currentToken != null) {
            AuthToken at = FactoryLookup.getAuthTokenFactory().getAuthTokenById(currentToken.getId());
            if (at != null && !at.isExpired()) {
                return currentToken;
            }
            else {
                return newToken;
            }
        }
        else {
            return newToken;
        }
    }

    /**
     * Re-applies a blueprint to an existing environment with a PUT to
     * rest/blueprint/<blueprint>/environment/<externalEnvironmentId>. Passing
     * externalEnvironmentId lets setUCDCredentials reuse that environment's previous token while
     * it is still valid.
     */
    public JSONObject applyEnvironment(String externalEnvironmentId, String cloudBlueprint, String cloudBlueprintVersion, String cloudBlueprintLocation, String cloudConfiguration,
            String cloudConfigurationVersion, String cloudConfigurationLocation,
            JSONObject parameters, Application application, JSONArray teamMappings,
            boolean validate, String cloudProjectId, String region, ApplicationProcessRequest applicationProcessRequest)
            throws JSONException, IOException {
        
        String suffix = UL_BLUEPRINT_URL + "/" + cloudBlueprint + "/environment/" + externalEnvironmentId;
        
        JSONObject jsonPost = new JSONObject();

        jsonPost.put("environmentId", externalEnvironmentId);
        
        if (parameters == null) {
            parameters = new JSONObject();
        }
        
        populateDeploymentJSONObject(cloudBlueprint, cloudBlueprintVersion,
                cloudBlueprintLocation, cloudConfiguration,
                cloudConfigurationVersion, cloudConfigurationLocation,
                parameters, teamMappings, validate, cloudProjectId, jsonPost, 
                externalEnvironmentId, applicationProcessRequest);
        
        Map<String, String> headers = new HashMap<String, String>();
        // Unlike provisionEnvironment, no ConfigurationLocation header is built here; the
        // configuration location reaches the service only through the body's configurationLocation
        // field.
        if (cloudBlueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, cloudBlueprintLocation);
        }
        
        headers.put(CLOUD_PROJECT_HEADER_KEY, cloudProjectId);
        
        if (region != null) {
            headers.put(REGION, region);
        }

        String ret = rester.putOnUrl(suffix, jsonPost.toString(), headers);
        return new JSONObject(ret);
    }

    /**
     * Shared body builder for provisioning and applying. It writes the common fields into
     * jsonPost, then the credential-enriched parameters, then the team id list. A non-null
     * applicationProcessRequest adds its id as a string. Callers add environmentName or
     * environmentId themselves.
     */
    private void populateDeploymentJSONObject(String cloudBlueprintId,
            String cloudBlueprintVersion, String cloudBlueprintLocation,
            String cloudConfigurationId, String cloudConfigurationVersion,
            String cloudConfigurationLocation, JSONObject parameters,
            JSONArray teamMappings, boolean validate, String cloudProjectId,
            JSONObject jsonPost, String externalEnvironmentId, ApplicationProcessRequest applicationProcessRequest) throws JSONException,
            IOException {
        jsonPost.put("configuration", cloudConfigurationId);
        jsonPost.put("configurationVersion", cloudConfigurationVersion);
        jsonPost.put("blueprintVersion", cloudBlueprintVersion);
        jsonPost.put("validate", validate);
        jsonPost.put("cloudProjectId", cloudProjectId);
        jsonPost.put("configurationLocation", cloudConfigurationLocation);

        if (applicationProcessRequest != null) {
            jsonPost.put("applicationProcessRequestId", applicationProcessRequest.getId().toString());
        }

        // Must run before parameters is placed in jsonPost, because it may add ucd_server_url,
        // ucd_user and ucd_password to the object that gets sent.
        JSONObject setupParameters = setUCDCredentials(cloudBlueprintId,
                cloudBlueprintVersion, cloudBlueprintLocation, parameters, externalEnvironmentId);
        
        jsonPost.put("parameters", setupParameters);
        
        // Only each mapping's teamId is forwarded. Every element must be a JSON object or the cast
        // fails, and a null teamMappings still produces an empty teamMappings array in the body.
        JSONArray teamIDs = new JSONArray();
        if (teamMappings != null) {
            for (int x = 0; x < teamMappings.length(); x++) {
                JSONObject teamObject = (JSONObject)teamMappings.get(x);
                teamIDs.put(JSONUtilities.getStringFromJsonObject(teamObject, "teamId"));
            }
        }
        jsonPost.put("teamMappings", teamIDs);
    }

    /**
     * Lists the cloud projects of the account the Rester logs in as: the provider's admin user
     * name in admin mode, the current user's name otherwise. Any error after the permission check
     * is logged and turned into an empty array.
     */
    public JSONArray getCloudProjects() throws IOException, JSONException {
        assertUserHasEnvironmentCreate();

        JSONArray cpArray;
        try {
            String username = null;

            // The user in the path must match the login mode so the remote service returns
            // projects for the identity actually making the request.
            if (landscaperIntegrationProvider.useAdminCredentials()) {
                username = landscaperIntegrationProvider.getUsername();
            }
            else {
                username = UserLookup.getUser().getName();
            }

            String url = UL_USER_URL +"/"+ username + "/projects";

            String cpsAsJson = rester.getOnUrl(url);
            Check.nonNull(cpsAsJson);
            cpArray = new JSONArray(cpsAsJson);
        }
        catch (Exception ex) {
            log.error(ex);
            cpArray = new JSONArray();
        }

        return cpArray;
    }

    /**
     * Builds the parameter path from the blueprint version and, when configId is given, the
     * configuration version. Example: b1, 2, c1, 3 give
     * rest/blueprint/b1/version/2/configuration/c1/version/3/parameters, and with configId null
     * rest/blueprint/b1/version/2/parameters.
     */
    public JSONArray getConfigurationParameters(String blueprintId,
            String blueprintVersion, String blueprintLocation, 
            String cloudProjectId, String configId, String configVersion,
            String configurationLocation, String region) throws JSONException, IOException {
        assertUserHasEnvironmentCreate();
        JSONArray jsonArray;
        try {
            String suffix = UL_BLUEPRINT_URL + "/" + blueprintId + "/version/" + blueprintVersion;
            if (configId != null) {
                suffix += "/configuration/" + configId + "/version/" + configVersion;
            }
            suffix += "/parameters";
            
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(CLOUD_PROJECT_HEADER_KEY, cloudProjectId);
            if (blueprintLocation != null) {
                headers.put(BLUEPRINT_LOCATION, blueprintLocation);
            }
            if (configurationLocation != null) {
                headers.put(CONFIGURATION_LOCATION, configurationLocation);
            }

            if (region != null) {
                headers.put(REGION, region);
            }
            String paramAsJson = rester.getOnUrl(suffix, headers);
            Check.nonNull(paramAsJson);
            jsonArray = new JSONArray(paramAsJson);
        }
        catch (Exception ex) {
            log.error(ex);
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * The path uses both the environment name and its external id, e.g. rest/environment/dev/abc;
     * no permission check is made here.
     */
    public void delete(ExternalEnvironment extEnvironment) throws IllegalStateException, IOException {
        String suffix = UL_ENVIRONMENT_URL + "/" + extEnvironment.getName() + "/" + extEnvironment.getExternalId();
        rester.deleteOnUrl(suffix);
    }

    /**
     * Same error handling as getCloudProjects: permission failures throw, while request or parse
     * errors give an empty array.
     */
    public JSONArray getRegions(String cloudProjectId) {
        assertUserHasEnvironmentCreate();

        JSONArray jsonArray;
        try {
            String suffix = UL_CLOUD_PROJECT_URL + "/" + cloudProjectId + "/regions";
            String paramAsJson = rester.getOnUrl(suffix);
            Check.nonNull(paramAsJson);
            jsonArray = new JSONArray(paramAsJson) ;
        }
        catch (Exception ex) {
            log.error(ex);
            jsonArray = new JSONArray();
        }
        
        return jsonArray;
    }

    /**
     * Unlike the region and project lookups, errors here are not caught; IOException and
     * JSONException reach the caller.
     */
    public JSONArray getEnvironmentResources(String envid) throws IOException, JSONException {
        String suffix = UL_ENVIRONMENT_URL + "/" + envid + "/resources";

        String paramAsJson = rester.getOnUrl(suffix);
        Check.nonNull(paramAsJson);
        return new JSONArray(paramAsJson) ;
    }

    /**
     * Repackages fields from the submitted form into the body the service expects, e.g.
     * cloudConfigurationId becomes configuration. Unlike validateBlueprint, parameters are sent as
     * submitted, with no empty default and no credential injection.
     */
    public JSONObject estimateCost(String blueprintId,
            String blueprintLocation, String region, JSONObject submittedJson) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        String suffix = UL_BLUEPRINT_URL + "/" + blueprintId + "/cost";
        
        Map<String, String> headers = new HashMap<String, String>();
        if (blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }
        if (region != null) {
            headers.put(REGION, region);
        }
        
        JSONObject parameters = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "parameters");
        String configuration = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationId");
        String configurationLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationLocation");
        String configurationVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationVersion");
        String cloudProjectId = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudProjectId");
        String blueprintVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintVersion");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("parameters", parameters);
        jsonObject.put("configuration", configuration);
        jsonObject.put("configurationVersion", configurationVersion);
        jsonObject.put("blueprintVersion", blueprintVersion);
        jsonObject.put("cloudProjectId", cloudProjectId);
        jsonObject.put("configurationLocation", configurationLocation);
        
        String ret = rester.putOnUrl(suffix, jsonObject.toString(), headers);

        return new JSONObject(ret);
    }

    /**
     * Builds the same body as estimateCost plus environmentName and, when present, environmentId,
     * then PUTs it to the blueprint's validate path. A null or empty reply becomes an empty JSON
     * object instead of a parse error.
     */
    public JSONObject validateBlueprint(String blueprintId,
            String blueprintLocation, String region, JSONObject submittedJson) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        String suffix = UL_BLUEPRINT_URL + "/" + blueprintId + "/validate";
        
        Map<String, String> headers = new HashMap<String, String>();
        if (blueprintLocation != null) {
            headers.put(BLUEPRINT_LOCATION, blueprintLocation);
        }
        if (region != null) {
            headers.put(REGION, region);
        }
        
        JSONObject parameters = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "parameters");
        String configuration = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationId");
        String configurationLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationLocation");
        String configurationVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudConfigurationVersion");
        String cloudProjectId = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudProjectId");
        String blueprintVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintVersion");
        String environmentName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String environmentId = JSONUtilities.getStringFromJsonObject(submittedJson, "externalEnvironmentId");

        JSONObject jsonObject = new JSONObject();
        if (environmentId != null) {
            jsonObject.put("environmentId", environmentId);
        }
        // Defaulting to an empty object guarantees setUCDCredentials below has an object to write
        // into.
        if (parameters == null) {
            parameters = new JSONObject();
        }
        jsonObject.put("environmentName", environmentName);
        jsonObject.put("parameters", parameters);
        jsonObject.put("configuration", configuration);
        jsonObject.put("configurationVersion", configurationVersion);
        jsonObject.put("blueprintVersion", blueprintVersion);
        jsonObject.put("cloudProjectId", cloudProjectId);
        jsonObject.put("configurationLocation", configurationLocation);
        
        // Called after parameters is placed in jsonObject but before serialization, and it changes
        // that same parameters object in place; its return value is not needed here.
        setUCDCredentials(blueprintId, blueprintVersion,
                blueprintLocation, parameters, environmentId);
        
        String ret = rester.putOnUrl(suffix, jsonObject.toString(), headers);
        JSONObject retObject;
        
        if (ret != null && ret.length() > 0) {
            retObject = new JSONObject(ret);
        }
        else {
            retObject = new JSONObject();
        }
        
        return retObject;
    }

    /**
     * Returns the raw reply body unparsed, e.g. from
     * rest/environment/e1/instance/i1/consoleOutput.
     */
    public String getServerConsoleOutput(String environmentId, String instanceId) throws IOException, JSONException {
        assertUserHasEnvironmentCreate();
        String suffix = UL_ENVIRONMENT_URL + "/" + environmentId + "/instance/" + instanceId +"/consoleOutput";
        
        return rester.getOnUrl(suffix);
    }
    
    private ResterFactory getResterFactory() {
        return FactoryLookup.getResterFactory();
    }
    
    /**
     * Used by the listing, parameter, region, cost, validation and console methods; the document,
     * resource, provisioning, apply, delete and environment-resource calls make no such check in
     * this class.
     */
    private void assertUserHasEnvironmentCreate() {
        SecuritySchemaHelper.getInstance().assertAction("Create Environments");
    }
}
