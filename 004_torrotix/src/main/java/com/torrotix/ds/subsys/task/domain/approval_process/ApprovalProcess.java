/*
 * Models an approval process that belongs either to one environment or to one environment
 * template, and records where it is persisted. The id constructor is used when restoring from
 * stored XML. The other two constructors set the owner's id and build the storage path from it.
 * The owner getters look the owner up again through FactoryLookup on every call instead of holding
 * a reference.
 */
package com.torrotix.ds.subsys.task.domain.approval_process;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;

import java.util.UUID;

public class ApprovalProcess 
	extends AbstractPersistentProcess {

    private static final long serialVersionUID = 6155534141164385597L;

    public static final String APPROVAL_PROCESS_PATH = "/approvalProcess"; //$NON-NLS-1$
    
    /**
     * Package-private so the XML helper in this package can fill them in while restoring. A
     * process built from an environment leaves environmentTemplateId null, and one built from a
     * template leaves environmentId null.
     */
    UUID environmentId;
    UUID environmentTemplateId;
    
    protected ApprovalProcess(UUID id) {
        super(id);
        // Starts a restored object in the not-dirty state.
        getPersistenceData().setDirty(false);
    }
    
    /**
     * protected ctor!
     * 
     * Approval processes are only created/restored via the factory.
     * 
     * @see VCApprovalProcessFactory
     */
    protected ApprovalProcess(Environment environment) {
        environmentId = environment.getId();
        
        Application app = environment.getApplication();
        // Gives, for example, applications/<appId>/environments/<envId>/approvalProcess.
        // VCApprovalProcessFactory builds the same string to restore it, so changing one without
        // the other makes lookups miss and create a fresh process.
        getPersistenceData().setPath("applications/" + app.getId() + "/environments/" + environment.getId() + APPROVAL_PROCESS_PATH); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected ApprovalProcess(EnvironmentTemplate envTemplate) {
        environmentTemplateId = envTemplate.getId();
        
        getPersistenceData().setPath(envTemplate.getPath() + APPROVAL_PROCESS_PATH);
    }

    public UUID getEnvironmentId() {
        return environmentId;
    }

    public Environment getEnvironment() {
        return getEnvironmentFactory().getEnvironmentForId(environmentId);
    }

    public UUID getEnvironmentTemplateId() {
        return environmentTemplateId;
    }

    public EnvironmentTemplate getEnvironmentTemplate() {
        return FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(environmentTemplateId);
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
}
