package com.torrotix.ds.subsys.process;

/**
 * Processes that are Role-limited are allowed to be run
 * according to the desired role(s). This is used in 
 * conjunction with processes that extend the
 * {@link com.torrotix.ds.subsys.process.SecuredPersistentProcess},
 * but must be subsequently declared to be role-limited.
 */
public interface RoleLimitedProcess {
    
    /**
     * Get the ID of the role for which this RoleLimitedProcess does
     * not require a security asset.
     * @return the ID of the role that can bypass security assets
     */
    public String getRequiredRoleId();

}
