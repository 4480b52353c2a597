package com.torrotix.ds.persistence.database;

import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;

/**
 * Implementation of the Factory Providers 
 */
public class FactoryProviderImpl implements FactoryProvider {
    /**
     * Each factory is created on its first request and then reused. The getters are synchronized,
     * so concurrent first calls still yield one instance per provider.
     */
    private DeployConfigFactory deployConfigFactory;
    private ApplicationProcessFactory applicationProcessFactory;
    private VersionFactory versionFactory;

    public synchronized DeployConfigFactory getDeployConfigFactory() {
        if (deployConfigFactory == null) {
            deployConfigFactory = new DeployConfigFactory();
        }
        return deployConfigFactory;
    }
    
    public synchronized ApplicationProcessFactory getApplicationProcessFactory() {
        if (applicationProcessFactory == null) {
            applicationProcessFactory = new ApplicationProcessFactory();
        }
        return applicationProcessFactory;
    }
    
    public synchronized VersionFactory getVersionFactory() {
        if (versionFactory == null) {
            versionFactory = new VersionFactory();
        }
        return versionFactory;
    }
}
