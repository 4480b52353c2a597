package com.torrotix.security;

/**
 * Pluggable rules that veto password choices and team membership changes by throwing
 * AirSecurityException.
 */
public interface SecurityPolicy {
    //method to assert that the specified password is allowable for the specified user
    //throw a AirSecurityException if the password is not allowed
    public void assertPasswordIsAcceptable(SecurityUser user, String password) throws AirSecurityException;
    
    public void assertUserCanAddResourceToTeam(SecurityUser user,
            SecurityResource resource,
            TeamSpace team,
            SecurityResourceRole role) throws AirSecurityException;
    
    public void assertUserCanRemoveResourceFromTeam(SecurityUser user,
            SecurityResource resource,
            TeamSpace team,
            SecurityResourceRole role) throws AirSecurityException;

}
