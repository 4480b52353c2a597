/*
 * Reads LDAP authentication settings from a realm: connection values go through an
 * LdapConnectionProperties, while attribute names, the import flag and the user filter patterns
 * are stored here. isAllowed decides from the allowed and blocked pattern lists, which
 * extractPatterns splits out of the raw property text on each call.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Holds authentication properties for LDAP.
 */
public class LdapAuthenticationProperties {
    /**
     * Carriage return, line feed, semicolon and comma each end one pattern, so patterns may be one
     * per line or on one line.
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,";

    public static final String DEFAULT_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    
    public static final String MANUAL_USER_IMPORT_PROPERTY = "manual-user-import";
    public static final String NAME_ATTRIBUTE_PROPERTY = "name-attribute";
    public static final String EMAIL_ATTRIBUTE_PROPERTY = "email-attribute";
    public static final String PHONE_ATTRIBUTE_PROPERTY = "phone-attribute";
    public static final String IM_ATTRIBUTE_PROPERTY = "im-attribute";
    public static final String ALLOWED_USER_PATTERNS_PROPERTY = "allowed-user-patterns";
    public static final String BLOCKED_USER_PATTERNS_PROPERTY = "blocked-user-patterns";
    
    private LdapConnectionProperties connectionProps;
    private boolean manualUserImport;
    /**
     * These empty defaults are overwritten in the constructor, so a getter returns null when the
     * realm lacks the property.
     */
    private String nameAttribute = "";
    private String emailAttribute = "";
    private String phoneAttribute = "";
    private String imAttribute = "";
    private String allowedUserPatterns;
    private String blockedUserPatterns;
    
    /**
     * Constructor
     */
    public LdapAuthenticationProperties(AuthenticationRealm realm) {
        // Built from the same realm, so the URL, user search and bind credentials come from the
        // same property set.
        this.connectionProps = new LdapConnectionProperties(realm);

        // Only "true", in any letter case, turns manual import on; a missing property gives false.
        this.manualUserImport = Boolean.valueOf(realm.getProperty(MANUAL_USER_IMPORT_PROPERTY));
        this.nameAttribute = realm.getProperty(NAME_ATTRIBUTE_PROPERTY);
        this.emailAttribute = realm.getProperty(EMAIL_ATTRIBUTE_PROPERTY);
        this.phoneAttribute = realm.getProperty(PHONE_ATTRIBUTE_PROPERTY);
        this.imAttribute = realm.getProperty(IM_ATTRIBUTE_PROPERTY);
        this.allowedUserPatterns = realm.getProperty(ALLOWED_USER_PATTERNS_PROPERTY);
        this.blockedUserPatterns = realm.getProperty(BLOCKED_USER_PATTERNS_PROPERTY);
    }
    
    public LdapConnectionProperties getConnectionProps() {
        return connectionProps;
    }

    /* Convenience delegates to the connection properties */
    
    public String getUrl() {
        return connectionProps.getUrl();
    }

    public String getUserPattern() {
        return connectionProps.getUserPattern();
    }
    
    public String getUserBase() {
        return connectionProps.getUserBase();
    }
   
    public boolean isUserSearchSubtree() {
        return connectionProps.isUserSearchSubtree();
    }
   
    public String getUserSearch() {
       return connectionProps.getUserSearch();
    }
   
    public String getConnectionName() {
        return connectionProps.getConnectionName();
    }
   
    public String getConnectionPwd() {
        return connectionProps.getConnectionPwd();
    }
   
    public String getContextFactory() {
        return connectionProps.getContextFactory();
    }

    public String getAllowedUserPatterns() {
        return allowedUserPatterns;
    }

    public boolean isUserCaseSensitive() {
        return connectionProps.isUserCaseSensitive();
    }
    
    /**
     * The raw text is parsed again on every call, so each call returns a new array.
     */
    public String[] getAllowedUserPatternArray() {
        List<String> patterns = extractPatterns(allowedUserPatterns);
        
        return patterns.toArray(new String[patterns.size()]);
    }

    public String[] getBlockedUserPatternArray() {
        List<String> patterns = extractPatterns(blockedUserPatterns);

        return patterns.toArray(new String[patterns.size()]);
    }
    
    /**
     * Example with allowed "a.*" and blocked "admin": "alice" is allowed, "admin" matches both and
     * is refused, and "bob" matches no allowed pattern and is refused.
     */
    public boolean isAllowed(String username) {
        boolean isAllowed = false;

        // First determine if the user is explicitly allowed.
        String[] allowedPatterns = getAllowedUserPatternArray();
        // An empty allowed list means no allow filter, so every name passes this step and only the
        // blocked list can refuse it.
        if (allowedPatterns == null || allowedPatterns.length == 0) {
            isAllowed = true;
        }
        else {
            for (String allowedPattern : allowedPatterns) {
                // Pattern.matches compiles the pattern each time and must match the whole name,
                // not part of it. A malformed pattern throws PatternSyntaxException.
                if (Pattern.matches(allowedPattern, username)) {
                    isAllowed = true;
                    break;
                }
            }
        }
        
        // If the user is allowed, check they're not blocked.
        if (isAllowed) {
            // Blocked patterns are checked only for names already allowed, so a block always
            // overrides an allow.
            String[] blockedPatterns = getBlockedUserPatternArray();
            if (blockedPatterns != null && blockedPatterns.length > 0) {
                for (String blockedPattern : blockedPatterns) {
                    if (Pattern.matches(blockedPattern, username)) {
                        isAllowed = false;
                        break;
                    }
                }
            }
        }
        
        return isAllowed;
    }
    
    public boolean isManualUserImport() {
        return manualUserImport;
    }
    
    private List<String> extractPatterns(String rawPatterns) {
        List<String> patternList = new LinkedList<String>();
        
        if (rawPatterns != null) {
            // For the text " a.* ;\n, b " the tokens give ["a.*", "b"]; tokens that are empty or
            // only spaces are dropped.
            StringTokenizer patternTokenizer = new StringTokenizer(rawPatterns, PATTERN_DELIMITERS);
            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();
                pattern = StringUtils.trimToNull(pattern);
    
                if (pattern != null) {
                    patternList.add(pattern);
                }
            }
        }
        
        return patternList;
    }

	public String getNameAttribute() {
		return nameAttribute;
	}

	public String getEmailAttribute() {
		return emailAttribute;
	}

	public String getPhoneAttribute() {
		return phoneAttribute;
	}

	public String getImAttribute() {
		return imAttribute;
	}
}
