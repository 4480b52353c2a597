package com.torrotix.security;

/**
 * Adds a view check. setSecurityPolicy wraps plain policies to match this type.
 */
public interface SecurityPolicy2 extends SecurityPolicy {
    //method to assert that the specified user can view the specified resource
    //throw a AirSecurityException if the user cannot view the resource
    public void assertUserCanViewResource(SecurityUser user, SecurityResource resource) throws AirSecurityException;
}
