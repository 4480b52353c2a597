/*
 * Persists an agent command row whose extra settings live in one encrypted JSON blob instead of in
 * columns. Each setter stores a transient field and nulls data, so data is an encoded snapshot
 * that goes stale on any change. transferFieldsToJSON rebuilds data from the fields and has to run
 * before the entity is saved; transferJSONToFields refills the fields after a load.
 * toPartialJSONObject and the private toJSON overloads encode, and toToken, toMap, toSet, toUUID
 * and toContinuation decode. toMessage copies the base columns and some of the transient fields
 * into an outbound message.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.util.IO;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * If more properties need to be added, just go add their getter/setters
 * and do a kind of like this...
 * 
 * public void setOurProp(String val) {
 *     data = null;
 *     ourProp = val;
 * }
 * 
 * And then around AgentCommand.transferFieldsToJSON add your
 * property in there for encoding/decoding.
 */
@Entity
@Table(name = "rt_command")
public class AgentCommand extends AgentCommandBase {
    
    /**
     * Keys of the nested impersonation token object inside the JSON blob.
     */
    private static final String USE_SUDO = "useSudo";
    private static final String PASSWORD = "password";
    private static final String GROUP = "group";
    private static final String USER = "user";
    
    /**
     * Top-level keys of the JSON blob; if one is renamed, rows written earlier decode that field
     * as null, empty or false.
     */
    private static final String AGENT_NAME = "agentName";
    private static final String FAILURE_CONTINUATION = "failureContinuation";
    private static final String SUCCESS_CONTINUATION = "successContinuation";
    private static final String RESOURCE_ID = "resourceId";
    private static final String AUTH_TOKEN = "authToken";
    private static final String PROP_NAMES_TO_KEEP_ENV_VARS_IN = "propNamesToKeepEnvVarsIn";
    private static final String SECURE_VALUES = "secureValues";
    private static final String ENV_PROPS = "envProps";
    private static final String OUTPUT_PROPS = "outputProps";
    private static final String PROPS = "props";
    private static final String IMPERSONATION_TOKEN = "impersonationToken";
    private static final String POST_PROC_BODY = "postProcBody";
    private static final String WORK_DIR_NAME = "workDirName";
    private static final String STEP_NAME = "stepName";
    private static final String PLUGIN_VER = "pluginVer";
    private static final String PLUGIN_ID = "pluginId";

    private static final String DISABLE_PROPERTY_FILE_ENCRYPTION = "disablePropertyFileEncryption";
    
    /**
     * Encrypted UTF-8 JSON of every transient field, and the only column this class adds to the
     * base. Null means it was never encoded or a setter has since cleared it.
     */
    @Lob
    @Column(name = "command_data")
    private byte[] data;
    
    /**
     * Transient fields are not mapped to columns; they are filled only by setters or by
     * transferJSONToFields.
     */
    @Transient
    private String pluginId;
    
    @Transient
    private String pluginVer;
    
    @Transient
    private String stepName;
    
    @Transient
    private String workDirName;
    
    @Transient
    private String postProcBody;
    
    @Transient
    private ImpersonationToken impersonationToken;
    
    @Transient
    private Map<String, String> props;
    
    @Transient
    private Map<String, String> outputProps;
    
    @Transient
    private Map<String, String> envProps;
    
    @Transient
    private Set<String> secureValues;
    
    @Transient
    private Set<String> propNamesToKeepEnvVarsIn;
    
    @Transient
    private boolean disablePropertyFileEncryption;
    
    @Transient
    private String authToken;
    
    @Transient
    private UUID resourceId;
    
    @Transient
    private Continuation successContinuation;
    
    @Transient
    private Continuation failureContinuation;
    
    @Transient
    private String agentName;
    
    
    public String getPluginId() {
        return pluginId;
    }
    
    
    /**
     * Like every setter here, it nulls data first to mark the blob as out of date.
     */
    public void setPluginId(String pluginId) {
        this.data = null;
        this.pluginId = pluginId;
    }
    
    
    public String getPluginVer() {
        return pluginVer;
    }
    
    
    public void setPluginVer(String pluginVer) {
        this.data = null;
        this.pluginVer = pluginVer;
    }
    
    
    public String getStepName() {
        return stepName;
    }
    
    
    public void setStepName(String stepName) {
        this.data = null;
        this.stepName = stepName;
    }
    
    
    public String getWorkDirName() {
        return workDirName;
    }
    
    
    public void setWorkDirName(String workDirName) {
        this.data = null;
        this.workDirName = workDirName;
    }
    
    
    public String getPostProcBody() {
        return postProcBody;
    }
    
    
    public void setPostProcBody(String postProcBody) {
        this.data = null;
        this.postProcBody = postProcBody;
    }
    
    
    public ImpersonationToken getImpersonationToken() {
        return impersonationToken;
    }
    
    
    public void setImpersonationToken(ImpersonationToken impersonationToken) {
        this.data = null;
        this.impersonationToken = impersonationToken;
    }
    
    
    /**
     * Returns the stored map itself; editing it in place does not clear data the way the setters
     * do.
     */
    public Map<String, String> getProps() {
        return props;
    }
    
    
    public void setProps(Map<String, String> props) {
        this.data = null;
        this.props = props;
    }
    
    
    public Map<String, String> getOutputProps() {
        return outputProps;
    }
    
    
    public void setOutputProps(Map<String, String> outputProps) {
        this.data = null;
        this.outputProps = outputProps;
    }
    
    
    public Map<String, String> getEnvProps() {
        return envProps;
    }
    
    
    public void setEnvProps(Map<String, String> envProps) {
        this.data = null;
        this.envProps = envProps;
    }
    
    public Set<String> getSecureValues() {
        return secureValues;
    }
    
    public void setSecureValues(Set<String> secureValues) {
        this.data = null;
        this.secureValues = secureValues;
    }
    
    public Set<String> getPropNamesToKeepEnvVarsIn() {
        return propNamesToKeepEnvVarsIn;
    }
    
    public void setPropNamesToKeepEnvVarsIn(Set<String> propNamesToKeepEnvVarsIn) {
        this.data = null;
        this.propNamesToKeepEnvVarsIn = propNamesToKeepEnvVarsIn;
    }
    
    public String getAuthToken() {
        return authToken;
    }
    
    
    public void setAuthToken(String authToken) {
        this.data = null;
        this.authToken = authToken;
    }
    
    
    public Continuation getSuccessContinuation() {
        return successContinuation;
    }
    
    
    public void setSuccessContinuation(Continuation successContinuation) {
        this.data = null;
        this.successContinuation = successContinuation;
    }
    
    
    public Continuation getFailureContinuation() {
        return failureContinuation;
    }
    
    
    public void setFailureContinuation(Continuation failureContinuation) {
        this.data = null;
        this.failureContinuation = failureContinuation;
    }
    
    
    public String getAgentName() {
        return agentName;
    }
    
    
    public void setAgentName(String agentName) {
        this.data = null;
        this.agentName = agentName;
    }
    
    
    public UUID getResourceId() {
        return resourceId;
    }

    
    public void setResourceId(UUID resourceId) {
        this.data = null;
        this.resourceId = resourceId;
    }

    
    public boolean isDisablePropertyFileEncryption() {
        return disablePropertyFileEncryption;
    }
    
    public void setDisablePropertyFileEncryption(
            boolean disablePropertyFileEncryption) {
        this.data = null;
        this.disablePropertyFileEncryption = disablePropertyFileEncryption;
    }
    
    
    /**
     * Returns a fresh copy on each call, empty when outputProps is null, so changes to it do not
     * reach this command.
     */
    public Properties getOutputPropsAsProperties() {
        Properties properties = new Properties();
        if (outputProps != null) {
            properties.putAll(outputProps);
        }
        return properties;
    }
    
    
    /**
     * Null input sets outputProps to null. Otherwise keys and values are turned into strings with
     * String.valueOf, so an Integer value 5 becomes the string 5, and pairs with a null side are
     * skipped.
     */
    public void setOutputPropsFromProperties(Properties properties) {
        if (properties == null) {
            setOutputProps(null);
        }
        else {
            Map<String, String> outputProps = new HashMap<String, String>();
            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                Object k = e.getKey();
                Object v = e.getValue();
                if (k == null || v == null) {
                    continue;
                }
                outputProps.put(String.valueOf(k), String.valueOf(v));
            }
            setOutputProps(outputProps);
        }
    }

    
    /**
     * Builds the message from the base columns and the plugin, step, directory, token, property
     * and flag fields; authToken, resourceId, both continuations and agentName are not copied.
     */
    public AgentCommandMessage toMessage() {
        AgentCommandMessage msg = new AgentCommandMessage();
        msg.setId(getId());
        msg.setState(getState());
        msg.setStateVersion(getStateVersion());
        msg.setOutcome(getOutcome());
        msg.setAgentId(getAgentId());
        msg.setLogStreamingMode(isLogStreamingMode());
        
        msg.setPluginId(getPluginId());
        msg.setPluginVer(getPluginVer());
        msg.setStepName(getStepName());
        msg.setWorkDirName(getWorkDirName());
        msg.setPostProcBody(getPostProcBody());
        msg.setImpersonationToken(getImpersonationToken());
        msg.setProps(getProps());
        msg.setOutputProps(getOutputProps());
        msg.setEnvProps(getEnvProps());
        msg.setSecureValues(getSecureValues());
        msg.setPropNamesToKeepEnvVarsIn(getPropNamesToKeepEnvVarsIn());
        msg.setDisablePropertyFileEncryption(isDisablePropertyFileEncryption());
        
        return msg;
    }
    
    
    /**
     * Encodes the fields to JSON, encrypts the text unless it already counts as encrypted, and
     * stores its UTF-8 bytes in data; base columns are not part of the blob.
     */
    public void transferFieldsToJSON(CryptStringUtilWrapper crypto) {
        String json = toPartialJSONObject(new JSONObject()).toString();
        json = crypto.encrypt(json);
        this.data = json.getBytes(IO.utf8());
    }
    
    
    /**
     * When data is null, as on a fresh entity, the fields are left untouched. Otherwise every
     * transient field is overwritten from the blob, and data stays set because it still matches
     * them.
     */
    public void transferJSONToFields(CryptStringUtilWrapper crypto) {
        if (data == null) {
            return;
        }
        
        try {
            String json = new String(this.data, IO.utf8());
            // Text that is not recognised as encrypted passes through unchanged, so plain JSON in
            // data also decodes.
            json = crypto.decrypt(json);
            JSONObject o = new JSONObject(json);
            
            this.pluginId = o.optString(PLUGIN_ID, null);
            this.pluginVer = o.optString(PLUGIN_VER, null);
            this.stepName = o.optString(STEP_NAME, null);
            this.workDirName = o.optString(WORK_DIR_NAME, null);
            this.postProcBody = o.optString(POST_PROC_BODY, null);
            // Missing keys decode to defaults: strings, token, UUID and continuations to null,
            // maps and sets to empty collections, the flag to false. So a props map that was null
            // or empty when written reads back as an empty HashMap.
            this.impersonationToken = toToken(o.optJSONObject(IMPERSONATION_TOKEN));
            this.props = toMap(o.optJSONObject(PROPS));
            this.outputProps = toMap(o.optJSONObject(OUTPUT_PROPS));
            this.envProps = toMap(o.optJSONObject(ENV_PROPS));
            this.secureValues = toSet(o.optJSONArray(SECURE_VALUES));
            this.propNamesToKeepEnvVarsIn = toSet(o.optJSONArray(PROP_NAMES_TO_KEEP_ENV_VARS_IN));
            this.disablePropertyFileEncryption = o.optBoolean(DISABLE_PROPERTY_FILE_ENCRYPTION);
            this.authToken = o.optString(AUTH_TOKEN, null);
            // A resourceId string that UUID.fromString rejects throws IllegalArgumentException,
            // which the JSONException handler below does not catch.
            this.resourceId = toUUID(o.optString(RESOURCE_ID, null));
            this.successContinuation = toContinuation(o.optString(SUCCESS_CONTINUATION, null));
            this.failureContinuation = toContinuation(o.optString(FAILURE_CONTINUATION, null));
            this.agentName = o.optString(AGENT_NAME, null);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Fills the given object in place and returns it. Only the transient fields are written,
     * because the base columns are stored on their own.
     */
    JSONObject toPartialJSONObject(JSONObject o) {
        try {
            o.put(PLUGIN_ID, this.pluginId);
            o.put(PLUGIN_VER, this.pluginVer);
            o.put(STEP_NAME, this.stepName);
            o.put(WORK_DIR_NAME, this.workDirName);
            o.put(POST_PROC_BODY, this.postProcBody);
            // Null and empty collections both encode as null, so the decoder cannot tell them
            // apart.
            o.put(IMPERSONATION_TOKEN, toJSON(this.impersonationToken));
            o.put(PROPS, toJSON(this.props));
            o.put(OUTPUT_PROPS, toJSON(this.outputProps));
            o.put(ENV_PROPS, toJSON(this.envProps));
            o.put(SECURE_VALUES, toJSON(this.secureValues));
            o.put(PROP_NAMES_TO_KEEP_ENV_VARS_IN, toJSON(this.propNamesToKeepEnvVarsIn));
            o.put(DISABLE_PROPERTY_FILE_ENCRYPTION, this.disablePropertyFileEncryption);
            o.put(AUTH_TOKEN, this.authToken);
            // The UUID and the continuations are stored as plain strings, not as nested objects.
            o.put(RESOURCE_ID, toJSON(this.resourceId));
            o.put(SUCCESS_CONTINUATION, toJSON(this.successContinuation));
            o.put(FAILURE_CONTINUATION, toJSON(this.failureContinuation));
            o.put(AGENT_NAME, this.agentName);
            return o;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Rebuilds the token from its nested object; an absent user, group or password becomes null
     * and an absent useSudo becomes false.
     */
    private ImpersonationToken toToken(JSONObject o) {
        if (o == null) {
            return null;
        }
        
        String user = o.optString(USER, null);
        String group = o.optString(GROUP, null);
        String password = o.optString(PASSWORD, null);
        boolean useSudo = o.optBoolean(USE_SUDO);
        return new ImpersonationToken(user, group, password, useSudo);
    }
    
    
    /**
     * Rebuilds the continuation from the string that toJSON(Continuation) wrote with toString.
     */
    private Continuation toContinuation(String o) {
        if (o == null) {
            return null;
        }
        
        return new Continuation(o);
    }
    
    
    private UUID toUUID(String o) {
        if (o == null) {
            return null;
        }
        
        return UUID.fromString(o);
    }
    
    
    /**
     * Returns a new mutable map, empty when the object is absent, and reads each key's value with
     * getString.
     */
    private Map<String, String> toMap(JSONObject o) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        
        if (o == null) {
            return map;
        }
        
        Iterator<?> i = o.keys();
        while (i.hasNext()) {
            String k = i.next().toString();
            String v = o.getString(k);
            map.put(k, v);
        }
        
        return map;
    }
    
    
    /**
     * Returns a new HashSet, empty when the array is absent; duplicate strings in the array
     * collapse to one entry.
     */
    private Set<String> toSet(JSONArray a) throws JSONException {
        HashSet<String> set = new HashSet<String>();

        if (a == null) {
            return set;
        }
        
        for (int i = 0; i < a.length(); i++) {
            set.add(a.getString(i));
        }
        
        return set;
    }
    
    
    /**
     * Returns null for an empty map so that no empty object is written; the reader turns that back
     * into an empty map.
     */
    private JSONObject toJSON(Map<String, String> map) throws JSONException {
        if (map == null || map.isEmpty()) {
            return null;
        }

        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> v : map.entrySet()) {
            o.put(v.getKey(), v.getValue());
        }
        
        return o;
    }
    
    
    /**
     * Element order follows the set's iteration, so the order in the array is not fixed.
     */
    private JSONArray toJSON(Set<String> set) {
        if (set == null || set.isEmpty()) {
            return null;
        }
        
        JSONArray a = new JSONArray();
        for (String v : set) {
            a.put(v);
        }
        
        return a;
    }
    
    
    /**
     * Written as the canonical string that toUUID parses back.
     */
    private String toJSON(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        
        return uuid.toString();
    }


    private String toJSON(Continuation continuation) {
        if (continuation == null) {
            return null;
        }
        
        return continuation.toString();
    }


    /**
     * @return null if token parameter is null
     */
    private JSONObject toJSON(ImpersonationToken token) {
        // All four token fields, password included, go into the nested object that toToken reads
        // back with the same keys.
        if (token == null) {
            return null;
        }
        
        try {
            String user = token.getUser();
            String group = token.getGroup();
            String password = token.getPassword();
            boolean useSudo = token.isUseSudo();
            
            JSONObject o = new JSONObject();
            o.put(USER, user);
            o.put(GROUP, group);
            o.put(PASSWORD, password);
            o.put(USE_SUDO, useSudo);
            return o;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
