/*
 * Contract for obtaining approval processes: look one up by owning environment, by environment
 * template, or by stored path and version, or create a new one for either owner. The static
 * getInstance returns whichever implementation FactoryLookup supplies.
 */
package com.torrotix.ds.subsys.task.domain.approval_process;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

public interface ApprovalProcessFactory {

    public static ApprovalProcessFactory getInstance() {
        return FactoryLookup.getApprovalProcessFactory();
    }

    public ApprovalProcess getApprovalProcessForEnvironment(Environment environment);
    
    public ApprovalProcess getApprovalProcessForEnvironmentTemplate(EnvironmentTemplate envTemplate);
    
    public ApprovalProcess getApprovalProcessForPath(String path, Integer version);
    
    public ApprovalProcess createApprovalProcess(Environment environment);

    public ApprovalProcess createApprovalProcess(EnvironmentTemplate envTemplate);
}
