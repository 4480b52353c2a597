/*
 * Implements the license util as a stub that never connects to a license server. Every server
 * lookup reports the DISABLED type. The per-agent calls do nothing and give back empty results.
 */
package com.torrotix.ds.subsys.deploy.license.dummy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class DummyLicenseUtil implements LicenseUtil {
    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void reconnect() {
        // Reconnecting only forces the primary and backup server license types in the shared
        // system configuration to DISABLED. It contacts no server.
        SystemConfiguration.getInstance().setServerLicenseType(UCDLicenseType.DISABLED);
        SystemConfiguration.getInstance().setServerLicenseBackupType(UCDLicenseType.DISABLED);
    }

    @Override
    public void refreshServerLicense() {
        // Refreshing has the same effect as reconnect: both stored license types become DISABLED.
        SystemConfiguration.getInstance().setServerLicenseType(UCDLicenseType.DISABLED);
        SystemConfiguration.getInstance().setServerLicenseBackupType(UCDLicenseType.DISABLED);
    }

    @Override
    public void refreshAgentLicenses() {
    }

    @Override
    public UCDLicenseType getServerPrimaryLicense(String licenseServer) {
        return UCDLicenseType.DISABLED;
    }

    @Override
    public UCDLicenseType findServerLicenseType(String licenseServer) {
        return UCDLicenseType.DISABLED;
    }

    @Override
    public UCDLicenseType findServerLicenseType(String licenseServer, UCDLicenseType primary) {
        return UCDLicenseType.DISABLED;
    }

    @Override
    public UCDLicenseType licenseServer(String licenseServer, UCDLicenseType licenseType) {
        return UCDLicenseType.DISABLED;
    }

    @Override
    public void unlicenseServer(String licenseServer, UCDLicenseType primaryType) {
    }

    @Override
    public void unlicenseAgent(Agent agent) {
    }

    @Override
    public Set<UUID> getIdsForCheckedOutFloatingLicenses() {
        // No floating licenses are ever checked out, so the set is always empty.
        return Collections.emptySet();
    }

    @Override
    public Runnable buildLicenser(Agent agent, UCDLicenseType LicenseType, UUID activityId) {
        // The licenser it returns is a task that does nothing when run. Callers can schedule it
        // like a real one.
        return () -> {
        };
    }

    @Override
    public void returnLicense(UUID licenseInstanceId, UCDLicenseType type)
            throws UCDLicenseException {
    }

    @Override
    public void licenseAgent(Agent agent, UCDLicenseType primaryLicenseType)
            throws UCDLicenseException {
    }
}
