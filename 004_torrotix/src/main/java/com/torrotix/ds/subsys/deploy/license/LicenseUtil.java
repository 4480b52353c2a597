/*
 * Operations a license provider implements: checking and restoring its connection, and refreshing
 * server and agent licenses. It also finds and applies a server license type, and licenses,
 * unlicenses and returns agent licenses. Most methods take or return UCDLicenseType. licenseAgent
 * and returnLicense declare UCDLicenseException.
 */
package com.torrotix.ds.subsys.deploy.license;

import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.Set;
import java.util.UUID;

public interface LicenseUtil {

    /**
     * Default value, a single comma-separated string of architecture names.
     */
    String UNSUPPORTED_ARCH_PROP_DEFAULT = "s390x,s390,ppc64le";

    public boolean isConnected();

    public void reconnect();

    public void refreshServerLicense();

    public void refreshAgentLicenses();

    public UCDLicenseType getServerPrimaryLicense(String foundLicense) ;

    public UCDLicenseType findServerLicenseType(String dataDirectory);

    public UCDLicenseType
    findServerLicenseType(String dataDirectory, UCDLicenseType overrideLicense);

    public UCDLicenseType licenseServer(String existingLicense, UCDLicenseType discoveredLicense) ;

    public void unlicenseServer(String existingLicense, UCDLicenseType discoveredLicense);

    /**
     * Default answer is AUTHORIZED; an implementation may override it.
     */
    public default UCDLicenseType getAuthorizedLicenseType() {
        return UCDLicenseType.AUTHORIZED;
    }

    public void licenseAgent(Agent agent, UCDLicenseType licenseType) throws UCDLicenseException ;

    public void unlicenseAgent(Agent agent);

    public Set<UUID> getIdsForCheckedOutFloatingLicenses();

    /**
     * Returns a Runnable rather than licensing at once, so the caller decides when and on which
     * thread it runs.
     */
    public Runnable buildLicenser(Agent agent, UCDLicenseType licenseType, UUID teamId);

    public void returnLicense(UUID agentId, UCDLicenseType licenseType) throws UCDLicenseException;
}
