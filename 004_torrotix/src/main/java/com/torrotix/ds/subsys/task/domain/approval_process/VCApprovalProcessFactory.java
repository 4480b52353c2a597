/*
 * Implements ApprovalProcessFactory on top of the versioned store that VCFactory provides. Lookups
 * rebuild the same paths that ApprovalProcess stores itself under and restore from them. Only the
 * environment lookup falls back to creating and saving a new process when nothing is stored. The
 * template lookup reads the version at the template's own commit.
 */
package com.torrotix.ds.subsys.task.domain.approval_process;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

public class VCApprovalProcessFactory 
    extends VCFactory 
    implements ApprovalProcessFactory {

    @Deprecated
    static public ApprovalProcessFactory getInstance() {
        return FactoryLookup.getApprovalProcessFactory();
    }
    
    @Override
    public ApprovalProcess getApprovalProcessForEnvironment(Environment environment) {

        Application app = environment.getApplication();
        String path = "applications/" + app.getId()  //$NON-NLS-1$
            + "/environments/" + environment.getId().toString() //$NON-NLS-1$
            + ApprovalProcess.APPROVAL_PROCESS_PATH; 
        // Get-or-create: a null restore means no process exists at this path yet, so one is built
        // and saved through the session, and this method never returns null.
        ApprovalProcess result = restore(ApprovalProcess.class, path);
        if (result == null) {
            // create it
            result = createApprovalProcess(environment);
        }
        
        return result;
    }
    
    @Override
    public ApprovalProcess getApprovalProcessForEnvironmentTemplate(EnvironmentTemplate envTemplate) {
        
        String path = envTemplate.getPath() + ApprovalProcess.APPROVAL_PROCESS_PATH;
        // Pins the read to the template's commit, so the process matches that version of the
        // template; unlike the environment lookup, there is no create fallback here.
        return restoreForCommit(ApprovalProcess.class, path,
                envTemplate.getPersistenceData().getCommit());
    }
    
    @Override
    public ApprovalProcess getApprovalProcessForPath(String path, Integer version) {
        return restore(ApprovalProcess.class, path, version);
    }
    
    @Override
    public ApprovalProcess createApprovalProcess(Environment environment) {
        ApprovalProcess result = new ApprovalProcess(environment);
        getSession().saveOrUpdate(result);
        return result;
    }
    
    @Override
    public ApprovalProcess createApprovalProcess(EnvironmentTemplate envTemplate) {
        ApprovalProcess result = new ApprovalProcess(envTemplate);
        getSession().saveOrUpdate(result);
        return result;
    }
}
