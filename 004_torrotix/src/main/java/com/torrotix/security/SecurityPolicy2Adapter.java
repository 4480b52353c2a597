/*
 * Wraps a plain SecurityPolicy so it can serve as a SecurityPolicy2: the three inherited checks
 * forward to the wrapped policy, and the view check adds nothing.
 */
package com.torrotix.security;

public class SecurityPolicy2Adapter implements SecurityPolicy2 {
    private SecurityPolicy securityPolicy;
    
    
    /**
     * The policy is stored as given, with no null check, so a null policy makes each forwarding
     * method throw NullPointerException.
     */
    public SecurityPolicy2Adapter(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }
    
    
    public void assertPasswordIsAcceptable(SecurityUser user, String password)
    throws AirSecurityException {
        // Any AirSecurityException thrown by the wrapped policy reaches the caller unchanged.
        securityPolicy.assertPasswordIsAcceptable(user, password);
    }
    
    
    @Override
    public void assertUserCanAddResourceToTeam(SecurityUser user, SecurityResource resource, TeamSpace team,
            SecurityResourceRole role) throws AirSecurityException {
        securityPolicy.assertUserCanAddResourceToTeam(user, resource, team, role);
    }

    
    @Override
    public void assertUserCanRemoveResourceFromTeam(SecurityUser user, SecurityResource resource, TeamSpace team,
            SecurityResourceRole role) throws AirSecurityException {
        securityPolicy.assertUserCanRemoveResourceFromTeam(user, resource, team, role);
    }


    @Override
    public void assertUserCanViewResource(SecurityUser user, SecurityResource resource) throws AirSecurityException {
        // a plain SecurityPolicy has no view check, so every resource is viewable
    }
}
