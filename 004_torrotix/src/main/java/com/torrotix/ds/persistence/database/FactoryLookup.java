package com.torrotix.ds.persistence.database;

import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;

/**
 * Provides static access to UDS factories
 */
public abstract class FactoryLookup {   
    /**
     * Protected so a subclass can replace the provider; the synchronized getters read it under the
     * class lock.
     */
    protected static FactoryProvider factoryProvider = new FactoryProviderImpl();
    
    public synchronized static FactoryProvider getFactoryProvider() {
        return factoryProvider;
    }
    
    /**
     * Each call delegates to the provider, which decides whether instances are shared.
     */
    public synchronized static DeployConfigFactory getDeployConfigFactory() {
        return factoryProvider.getDeployConfigFactory();
    }
    
    public synchronized static ApplicationProcessFactory getApplicationProcessFactory() {
        return factoryProvider.getApplicationProcessFactory();
    }
    
    public synchronized static VersionFactory getVersionFactory() {
        return factoryProvider.getVersionFactory();
    }
}
