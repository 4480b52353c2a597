/*
 * Adds license type, user name and an OK check to the general status holder.
 */
package com.torrotix.security.rcl;

public interface ILicenseStatus extends IStatus {
    
    public String getLicenseType();
    
    public void setLicenseType(String licenseType);
    
    public String getUserName();
    
    public void setUserName(String userName);
    
    public boolean isOK();

}
