/*
 * Immutable set of LDAP bind settings made through the nested builder. The auth type defaults to
 * "simple" and referral to "follow" unless the builder sets other values, and the other fields
 * stay null unless set.
 */
package com.torrotix.security.authentication.ldap;

public class LdapConnection {
    
	private static final String LDAP_AUTH_TYPE = "simple";
	private static final String LDAP_REFERRAL = "follow";

    private String contextFactory;
    private String url;
    private String userDN;
    private String password;
    private String authType = LDAP_AUTH_TYPE;
    private String referral = LDAP_REFERRAL;

    public String getContextFactory() {
        return contextFactory;
    }

    public String getUrl() {
        return url;
    }

    public String getUserDN() {
        return userDN;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthType() {
        return authType;
    }

    public String getReferral() {
        return referral;
    }
    
    /**
     * Copies the builder's fields at creation, so later builder changes never reach an existing
     * connection.
     */
    protected LdapConnection(AuthenticationBuilder authenticationBuilder) {
        contextFactory = authenticationBuilder.contextFactory;
        url = authenticationBuilder.url;
        userDN = authenticationBuilder.userDN;
        password = authenticationBuilder.password;
        authType = authenticationBuilder.authType;
        referral = authenticationBuilder.referral;
    }
    
    /**
     * Each setter returns the builder for chaining, and each create call yields a separate
     * LdapConnection from the current values.
     */
    public static class AuthenticationBuilder {

        private String contextFactory;
        private String url;
        private String userDN;
        private String password;
        /**
         * The defaults apply only while no setter is called; passing null to authType or referral
         * replaces them with null.
         */
        private String authType = LDAP_AUTH_TYPE;
        private String referral = LDAP_REFERRAL;
        
        public AuthenticationBuilder contextFactory(String contextFactory) {
            this.contextFactory = contextFactory;
            return this;
        }
        
        public AuthenticationBuilder url(String url) {
            this.url = url;
            return this;
        }
       
        public AuthenticationBuilder userDN(String userDN) {
            this.userDN = userDN;
            return this;
        }
        
        public AuthenticationBuilder password(String password) {
            this.password = password;
            return this;
        }
  
        public AuthenticationBuilder authType(String authType) {
            this.authType = authType;
            return this;
        }

        public AuthenticationBuilder referral(String referral) {
            this.referral = referral;
            return this;
        }

        public LdapConnection create() {
            return new LdapConnection(this);
        }

    }
}
