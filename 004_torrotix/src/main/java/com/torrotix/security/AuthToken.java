package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.token.RequiredQueryParamValue;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * Cached read-write in the securityServerCache region.
 */
@Cache(region="securityServerCache", usage=CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "sec_auth_token",
    uniqueConstraints = @UniqueConstraint(columnNames = {"token"})
)
public class AuthToken extends AbstractEntity<String> {
    //************************************************************************
    // Statics
    //************************************************************************
    private static final long serialVersionUID = 1333537317909093308L;
    
    private static final Logger log = Logger.getLogger(AuthToken.class);
    // Metadata JSON key holding the array of verb/url rules.
    private static final String VERB_TO_URL_STORAGE = "verbToUrlStorage";
    
    //************************************************************************
    // Fields
    //************************************************************************
    /** Identifier. */
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();
    
    /**
     * Persist friendly description of this AuthToken.
     */
    @Basic
    @Length(max = 1024)
    @Column(name = "description")
    private String description;
    
    /** Reference to owning user. */
    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_user_id")
    private SecurityUser user;
    
    /** Hashed token */
    @Basic
    @NotNull
    @Column(name = "token")
    private String hash;
    
    /** Expiration Date. */
    @Basic
    @NotNull
    @Column(name = "expiration")
    private Long expiration;
    
    /** System user if created remotely. */
    @Basic
    @Column(name = "os_user")
    private String sysUser;
    
    /** Remote host if created remotely. */
    @Basic
    @Column(name = "host")
    private String host;
    
    /** Date the token was created. */
    @Basic
    @Column(name = "date_created")
    private Long dateCreated = System.currentTimeMillis();
    
    /** Json metadata for the auth token */
    @Lob
    @Column(name="metadata")
    private String authTokenMetadata = null;
    
    //************************************************************************
    // Fields - Transient
    //************************************************************************
    /**
     * The raw token.  This is not persisted.  It is only stored in transient memory 
     * so that it can be retrieved later during that session.
     */
    @Transient
    private transient String token = null;

    
    //************************************************************************
    // Construction
    //************************************************************************
    
    /**
     * Hibernate constructor
     */
    @SuppressWarnings("unused")
    private AuthToken() {
    }
    
    /**
     * Create an AuthToken
     * @param user AuthTokens owner
     * @param expiration expiration date, in milliseconds since the unix epoch 
     *      (can be transformed into date using <code>new java.util.Date(long milliseconds)</code>).
     * @throws GeneralSecurityException
     * @throws JSONException
     */
    public AuthToken(SecurityUser user, Long expiration, String description, 
                     String sysUser, String host) throws GeneralSecurityException, JSONException {
        // No URL list, so metadata stays null, which isValidAuthTokenRequest treats as
        // unrestricted.
        this(user, expiration, description, sysUser, host, null);
    }
    
    /**
     * Create an AuthToken
     * @param user AuthTokens owner
     * @param expiration expiration date, in milliseconds since the unix epoch 
     * (can be transformed into date using <code>new java.util.Date(long milliseconds)</code>).
     * @param description the description for the auth token
     * @param sysUser the user name under which the agent is running
     * @param host the IP address of the machine the agent is running on
     * @param urlList a list of valid request URLs for this auth token
     * @throws GeneralSecurityException
     * @throws JSONException 
     */
    public AuthToken(SecurityUser user, Long expiration, String description, 
                     String sysUser, String host, Collection<VerbToUrl> urlList) 
                     throws GeneralSecurityException, JSONException {
        this.user = user;
        this.expiration = expiration;
        this.description = description;
        this.sysUser = sysUser;
        this.host = host;
        
        // Only the SHA-256 hex of this random UUID string is persisted, so the raw token is
        // readable only from the instance that created it.
        this.token = UUID.randomUUID().toString();
        this.hash = hash(this.token);
        
        // A null list keeps metadata null (unrestricted). An empty list still stores the default
        // rule (all verbs on url "*"), because setVerbToUrlStorage starts from the default
        // metadata.
        if (urlList != null) {
            setVerbToUrlStorage(urlList);
        }
    }

    //************************************************************************
    // Public
    //************************************************************************
    @Override
    public String getId() {
        return this.id;
    }
    
    /**
     * Return token description
     * @return the description of this AuthToken
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Return this AuthTokens token.  
     * Null will be returned if this token was loaded rather than created.
     * @return unhashed token
     */
    public String getToken() {
        return this.token;
    }
    
    /**
     * Return this AuthTokens expiration
     * @return when the AuthToken is no longer valid, in milliseconds from the unix epoch
     */
    public Long getExpiration() {
        return this.expiration;
    }
    
    /**
     * @param expiration when the AuthToken is no longer valid, in milliseconds from the unix epoch
     */
    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }
    
    /**
     * Return the user of this token
     */
    public SecurityUser getUser() {
        return this.user;
    }
    
    /**
     * Get the system-user under which this agent was created.
     * @return system-user under which agent was created, or null if managed
     */
    public String getSystemUser() {
        return this.sysUser;
    }

    /**
     * Get the host from which the agent was created. 
     * @return host from which the agent was created, or null if managed
     */
    public String getHost() {
        return this.host;
    }
    
    /**
     * 
     * Tell whether or not this AuthToken is expired.
     * @return true if the expiration is earlier than now, otherwise false
     */
    public boolean isExpired() {
        // Expired only when now is strictly later, so a token is still valid at its exact
        // expiration millisecond. A null expiration throws NullPointerException on unboxing.
        if (System.currentTimeMillis() > this.expiration) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Return the date the token was created.
     * @return the date the token was created, as a unix timestamp
     */
    public Long getDateCreated() {
        return this.dateCreated;
    }
    
    /**
     * AuthTokens toString shows the owning user
     */
    @Override
    public String toString() {
        // Dereferences the user, so a token without a user throws here.
        return "AuthToken for user " + this.getUser().getName();
    }
    
    /**
     * Hash a token for secure storage.  Needed for validation.
     * @param token
     * @return hashed token
     * @throws GeneralSecurityException
     */
    public static String hash(String token) throws GeneralSecurityException {
        // SHA-256 is an algorithm every Java platform must support.
        MessageDigest m = MessageDigest.getInstance("SHA-256");
        
        try {
            m.update(token.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            log.error("Could not hash auth token", e);
        }
        
        // Yields 64 lowercase hex characters: 32 digest bytes at two characters each.
        return new String(Hex.encodeHex(m.digest()));
    }

    public List<VerbToUrl> getVerbToUrls() throws JSONException {
        List<VerbToUrl> result = new ArrayList<VerbToUrl>();
        // With null metadata this yields the single default entry (all verbs on url "*"). Stored
        // metadata lacking the key makes getJSONArray throw JSONException.
        JSONArray array = this.getVerbToUrlStorageFromMetadata();
        
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            
            String verb = json.getString("verb");
            String url = json.getString("url");
            // Throws IllegalArgumentException if the stored verb name is not a Verb constant.
            VerbToUrl vtu = new VerbToUrl(Verb.valueOf(verb), url);
            
            // The queryParams list is optional; each listed pair becomes a required parameter
            // value on this rule.
            JSONArray paramArray = json.optJSONArray("queryParams");
            if (paramArray != null) {
                for (int j = 0; j < paramArray.length(); j++) {
                    JSONObject paramJson = paramArray.getJSONObject(j);

                    String paramName = paramJson.getString("param");
                    String paramValue = paramJson.getString("value");
                    
                    vtu.requireQueryParamValue(new RequiredQueryParamValue(paramName, paramValue));
                }
            }
            
            result.add(vtu);
        }

        return result;
    }
    
    /**
     * Validate token against json stored in metadata.
     * verbString will be something like GET, PUT, POST, DELETE, etc.
     * url will be something like /api/sec/users.json.
     * See {@link VerbToUrl#isMatch(Verb, String, Map)} for details
     * @param verbString The type of http request.
     * @param url the uri to validate against
     * @return True if requested verb and url match the ones in metadata.
     */
    public boolean isValidAuthTokenRequest(String verbString, String url) {
        return isValidAuthTokenRequest(verbString, url, null);
    }
    
    /**
     * Validate token against json stored in metadata.
     * verbString will be something like GET, PUT, POST, DELETE, etc.
     * url will be something like /api/security/users.json.
     * See {@link VerbToUrl#isMatch(Verb, String, Map)} for details
     * @param verbString The type of http request.
     * @param url the uri to validate against
     * @param params the parameters processed from the request
     * @return True if requested verb and url match any of the configured ones in metadata.
     */
    public boolean isValidAuthTokenRequest(String verbString, String url, 
            Map<String, String[]> params) {
        
        // if there is no saved metadata, we know it is a "legacy" api auth
        // token which should have full api permissions
        if (this.authTokenMetadata == null) {
            return true;
        }
        
        // The verb is parsed before any rule is checked. An unknown verb string throws
        // IllegalArgumentException and a null one throws NullPointerException, rather than
        // returning false.
        Verb verb = Verb.valueOf(verbString);
        try {
            // The first matching rule grants the request; if no rule matches, it is refused.
            for (VerbToUrl vtu : this.getVerbToUrls()) {
                if (vtu.isMatch(verb, url, params)) {
                    return true;
                }
            }
        } 
        catch (JSONException e) {
            // JSONException is checked, so it is wrapped in an unchecked exception to keep this
            // method's signature free of it.
            throw new TranslatableException("Could not validate auth token request", e, new Object[0]);
        }
        
        return false;
    }
    
    
    //************************************************************************
    // Private
    //************************************************************************
    
    
    protected void setVerbToUrlStorage(Collection<VerbToUrl> verbToUrls) throws JSONException {
        // Rules are stored in the order the collection iterates them.
        JSONArray array = new JSONArray();
        for (VerbToUrl verbToUrl : verbToUrls) {
            array.put(verbToUrl.toJsonObject());
        }
        
        // Starts from the existing metadata so other keys survive. A non-empty array replaces the
        // stored rule list instead of appending to it.
        JSONObject json = this.getAuthTokenMetadata();
        
        // An empty array is not stored, leaving the current list in place, or the default rule
        // when there was no metadata.
        if (array.length() > 0) {
            json.put(VERB_TO_URL_STORAGE, array);
        }
        
        this.authTokenMetadata = json.toString();
    }
    
    private JSONObject getAuthTokenMetadata() throws JSONException {
        if (this.authTokenMetadata == null) {
            return this.getDefaultMetadata();
        }
        
        // Parsed fresh on each call, so edits to the returned object change nothing until the
        // string is reassigned.
        return new JSONObject(this.authTokenMetadata);
    }
    
    private JSONArray getVerbToUrlStorageFromMetadata() throws JSONException  {
        JSONObject json = this.getAuthTokenMetadata();
        return json.getJSONArray(VERB_TO_URL_STORAGE);
    }
    
    // The implied rule set for null metadata: one rule matching every verb on url "*".
    private JSONObject getDefaultMetadata() throws JSONException {
        JSONObject json = new JSONObject();
        
        JSONArray verbToUrlArray = new JSONArray();
        JSONObject verbToUrlObject = new JSONObject();
        verbToUrlObject.put("verb", Verb.ALL.toString());
        verbToUrlObject.put("url", "*");
        
        verbToUrlArray.put(verbToUrlObject);
        json.put(VERB_TO_URL_STORAGE, verbToUrlArray);
        
        return json;
    }
}
