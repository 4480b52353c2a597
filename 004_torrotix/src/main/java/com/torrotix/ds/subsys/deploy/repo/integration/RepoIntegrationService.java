/*
 * Owns a daemon Timer named RepoIntegration that runs an AutoIntegrationTask at a fixed rate,
 * first after one period.
 */
package com.torrotix.ds.subsys.deploy.repo.integration;

import java.util.Timer;

public class RepoIntegrationService {
    
    final Timer timer;
    private final Long autoIntegrationPeriod;
    
    public RepoIntegrationService(Long autoIntegrationPeriod) {
        this.timer = new Timer("RepoIntegration", true);
        this.autoIntegrationPeriod = autoIntegrationPeriod;

    }
    
    public void start() {
        timer.scheduleAtFixedRate(new AutoIntegrationTask(), 
                autoIntegrationPeriod, autoIntegrationPeriod);
    }
    
    public void stop() {
        // A cancelled Timer cannot schedule again, so start after stop throws
        // IllegalStateException.
        timer.cancel();
    }
}
