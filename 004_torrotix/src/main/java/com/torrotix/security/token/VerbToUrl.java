/*
 * Persistent rule that pairs an HTTP verb with a URL pattern, belongs to an AuthTokenRestriction,
 * and decides whether a request matches. A pattern is either exact or ends in a single trailing
 * '*' prefix wildcard. isMatch combines the verb, URL and optional query-parameter checks, and
 * toJsonObject renders the rule with its required parameter values, which live only in memory.
 */
package com.torrotix.security.token;

import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/*
 * Database object mapping Verbs to Urls
 */
@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "sec_verb_to_url")
public class VerbToUrl {
    /**
     * Used both as column names and as JSON keys in toJsonObject.
     */
    public static final String VERB = "verb";
    public static final String URL = "url";
    
    public static final String QUERY_PARAMS = "queryParams";
    public static final String PARAM = "param";
    public static final String VALUE = "value";
    
    /**
     * Allowed only as the last character of a pattern; see isValidUrlPattern.
     */
    public static final String WILDCARD = "*";

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = VERB)
    @Enumerated(EnumType.STRING)
    private Verb verb;

    @NotNull
    @Column(name = URL)
    private String url;

    /**
     * Not updatable, so a rule cannot be moved to another restriction after insertion.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "restriction_id", updatable = false)
    private AuthTokenRestriction restriction;
    
    /**
     * Transient: required parameter values are not stored, so an instance read from the database
     * starts with an empty list until requireQueryParamValue is called.
     */
    @Transient
    private List<RequiredQueryParamValue> queryParams;

    /**
     * Skips URL validation and leaves verb, url and restriction null for the persistence provider
     * to fill.
     */
    VerbToUrl() {
        this.queryParams = new ArrayList<RequiredQueryParamValue>();
    }

    public VerbToUrl(AuthTokenRestriction restriction, Verb verb, String url) {
        this(verb, url);
        this.restriction = restriction;
    }

    public VerbToUrl(Verb verb, String url) {
        this.queryParams = new ArrayList<RequiredQueryParamValue>();
        if (!isValidUrlPattern(url)) {
            throw new IllegalArgumentException("url only allows wildcards as last character.");
        }
        this.verb = verb;
        this.url = url;
    }

    public UUID getId() {
        return id;
    }

    public Verb getVerb() {
        return verb;
    }

    public String getUrl() {
        return url;
    }

    public AuthTokenRestriction getRestriction() {
        return restriction;
    }
    
    public void requireQueryParamValue(RequiredQueryParamValue value) {
        this.queryParams.add(value);
    }
    public List<RequiredQueryParamValue> getRequiredQueryParamValues() {
        return this.queryParams;
    }
    
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(VERB, verb.toString());
        json.put(URL, url);
        JSONArray array = new JSONArray();
        for (RequiredQueryParamValue queryParam : this.queryParams) {
            JSONObject paramJson = new JSONObject();
            paramJson.put(PARAM, queryParam.getName());
            paramJson.put(VALUE, queryParam.getValue());
            array.put(paramJson);
        }
        json.put(QUERY_PARAMS, array);
        return json;
    }

    public boolean isMatch(Verb verb, String url) {
        return isMatch(verb, url, null);
    }

    /**
     * A null params map skips every query check, so only the verb and URL decide the result.
     * Otherwise each sent parameter must have exactly one value that passes isParamMatch, and each
     * required parameter must be present; extra parameters that are not required are allowed.
     */
    public boolean isMatch(Verb verb, String url, Map<String, String[]> params) {
        if (isVerbMatch(verb) && isUrlMatch(url)) {
            if (params != null) {
                if (queryParams.size() > 0 && params.size() == 0) {
                    // This is bound to be a mismatch - The VerbToUrl requires some
                    // params and the request does not have any
                    return false;
                }
                for (String key : params.keySet()) {
                    // A request sending more than one value for the same
                    // param is denied.
                    String[] values = params.get(key);
                    if (values.length > 1) {
                        return false;
                    }
                    if (!isParamMatch(key, values[0])) {
                        return false;
                    }
                }
                for (RequiredQueryParamValue requiredParam : queryParams) {
                    // Every required param must be present in the request.
                    if (!params.containsKey(requiredParam.getName())) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    
    private boolean isVerbMatch(Verb verb) {
        // A rule with ALL matches every verb, but a request for ALL matches only a rule whose verb
        // is ALL.
        return verb.equals(this.verb) ||
                this.verb.equals(Verb.ALL);
    }
    
    private boolean isUrlMatch(String url) {
        int wildcardIndex = this.url.indexOf(WILDCARD);
        if (wildcardIndex == -1) {
            return this.url.equals(url);
        } else {
            if (url.length() < wildcardIndex) {
                return false;
            }
            // A lone "*" pattern (index 0) accepts any URL, but a prefix pattern rejects URLs that
            // could climb above its prefix.
            if (wildcardIndex != 0 && containsParentSegment(url)) {
                return false;
            }
            String acceptableSubstring = this.url.substring(0, wildcardIndex);
            String questionableSubstring = url.substring(0, wildcardIndex);
            return acceptableSubstring.equals(questionableSubstring);
        }
    }
    
    /**
     * Only parameters named in the required list are constrained; any other name accepts any
     * value.
     */
    private boolean isParamMatch(String paramName, String paramValue) {
        if (queryParams.size() == 0) {
            // If the VerbToUrl has no required params 
            // any value is valid!
            return true;
        }
        for (RequiredQueryParamValue requiredParam : queryParams) {
            if (requiredParam.getName().equals(paramName)) {
                return requiredParam.getValue().equals(paramValue);
            }
        }
        return true;
    }

    /**
     * Reports whether the URL has a ".." segment once it is percent-decoded and backslashes are
     * treated as slashes. "/rest/app/%252e%252e/x" collapses %25 to "/rest/app/%2e%2e/x", then
     * becomes "/rest/app/../x", whose ".." segment returns true.
     */
    private boolean containsParentSegment(String url) {
        String normalized = url;
        String previous;
        // Repeats until nothing changes, so layered encodings such as %25252e reduce to %2e before
        // the dots are decoded.
        do {
            previous = normalized;
            normalized = normalized.replaceAll("(?i)%25", "%");
        } while (!normalized.equals(previous));
        normalized = normalized.replaceAll("(?i)%2e", ".")
                .replaceAll("(?i)%2f", "/")
                .replaceAll("(?i)%5c", "/")
                .replace('\\', '/');
        for (String segment : normalized.split("/")) {
            // Path parameters after ';' are dropped, so a segment like "..;x" still counts as
            // "..".
            int semicolon = segment.indexOf(';');
            if (semicolon != -1) {
                segment = segment.substring(0, semicolon);
            }
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidUrlPattern(String url) {
        int indexOfWildcard = url.indexOf(VerbToUrl.WILDCARD);
        return indexOfWildcard == url.length() - 1 || indexOfWildcard == -1;
    }
}
