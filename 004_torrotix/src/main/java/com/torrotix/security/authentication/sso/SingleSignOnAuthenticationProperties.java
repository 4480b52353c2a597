package com.torrotix.security.authentication.sso;

import com.torrotix.security.AuthenticationRealm;

/**
 * This module uses static fields to specify extra properties in <authentication> elements,
 * while normal fields (userHeaderName, etc.) are derived from these elements.
 * 
 */
public class SingleSignOnAuthenticationProperties {
    
    // Authentication Property Names
    public static final String USER_HEADER_PROPERTY = "user-header";
    
    public static final String LOGOUT_URL_PROPERTY = "logout-url";
    
    public static final String EMAIL_HEADER_PROPERTY = "email-header";
    
    public static final String FULL_NAME_HEADER_PROPERTY = "fullname-header";
    
    // Variable fields that are derived from the static field values
    private final String userHeaderName;
    
    private final String logoutUrl;
    
    private final String emailHeaderName;
    
    private final String fullNameHeaderName;

    /**
     * Constructor 
     * 
     * @param realm   the AuthenticationRealm
     */
    protected SingleSignOnAuthenticationProperties(AuthenticationRealm realm) {
        // Each value is read from the realm once, here, so later changes to the realm's properties
        // do not reach this object.
        this.userHeaderName = realm.getProperty(USER_HEADER_PROPERTY);
        this.logoutUrl = realm.getProperty(LOGOUT_URL_PROPERTY);
        // A blank email or full-name header name means "not configured": the login module then
        // never requests that header and leaves the value null.
        this.emailHeaderName = realm.getProperty(EMAIL_HEADER_PROPERTY);
        this.fullNameHeaderName = realm.getProperty(FULL_NAME_HEADER_PROPERTY);
    }
    
    public String getUserHeaderName() {
        return userHeaderName;
    }
    
    public String getLogoutUrl() {
        return logoutUrl;
    }
    
    public String getEmailHeaderName() {
        return emailHeaderName;
    }
    
    public String getFullNameHeaderName() {
        return fullNameHeaderName;
    }


}
