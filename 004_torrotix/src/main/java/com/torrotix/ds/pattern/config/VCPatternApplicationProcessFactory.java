/*
 * Builds an application's list of pattern-backed processes from the blueprints that every
 * configured pattern integration provider reports as active, and looks such processes up by
 * blueprint location. addUcdpBlueprintsAsApplicationProcesses runs under the system user and
 * switches to the caller only for each blueprint fetch. For each blueprint it reuses a matching
 * process already in the list, or saves a new uniquely named one through the session, and then
 * swaps the list's pattern processes for the collected set. The lookups scan processes from the
 * ApplicationProcessFactory that FactoryLookup returns, and give back the first pattern process
 * whose blueprint location ends with the given text.
 */
package com.torrotix.ds.pattern.config;

import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class VCPatternApplicationProcessFactory extends VCFactory implements PatternApplicationProcessFactory {
    private static Logger log = Logger.getLogger(VCPatternApplicationProcessFactory.class);
    
    @Deprecated
    public static PatternApplicationProcessFactory getInstance() {
        return FactoryLookup.getPatternApplicationProcessFactory();
    }
    
    /**
     * Resolved once when the factory is constructed, so every call lists providers through the
     * same provider factory.
     */
    private final PatternIntegrationProviderFactory patternIntegrationProviderFactory =
            FactoryLookup.getPatternIntegrationProviderFactory();

    /**
     * Rewrites applicationProcesses in place. Afterwards it holds its non-pattern processes
     * unchanged, followed by one pattern process per active blueprint in provider order, then
     * blueprint order. Pattern processes whose blueprint no provider reports as active are left
     * out of the list.
     */
    public void addUcdpBlueprintsAsApplicationProcesses(Application application,
            List<ApplicationProcess> applicationProcesses) {
        // The caller's identity is kept so that the outer finally can restore it, whatever the
        // loop throws.
        SecurityUser currentUser = UserLookup.getUser();
        SecurityUser adminUser = UserLookup.getSystemUser();
        UserLookup.setUser(adminUser);
        
        try {
            // Reused and newly saved processes are collected separately, because the incoming list
            // is still scanned for matches while the loop runs.
            List<ApplicationProcess> applicationProcessesToAdd =
                    new ArrayList<ApplicationProcess>();
            
            List<PatternIntegrationProvider> providers = patternIntegrationProviderFactory.getAllIntegrationProviders();
            
            for (PatternIntegrationProvider provider : providers) {
                // Stays null when the fetch fails, so that provider contributes nothing and the
                // next provider is still tried.
                List<ULBlueprint> blueprints = null;
                try {
                    // blueprints are fetched as the calling user, everything else runs as the system user
                    UserLookup.setUser(currentUser);
                    
                    ULandscaperFactory factory = new ULandscaperFactory(provider);
                    blueprints = factory.getActiveBlueprints(application);
                    
                }
                catch (IOException e) {
                    // Read and parse failures are logged and swallowed. Other exceptions escape,
                    // and both finally blocks still restore the user.
                    log.error(e);
                }
                catch (JSONException e) {
                    log.error(e);
                }
                finally {
                    // Switches back to the system user before the matching and saving below,
                    // including after a failed fetch.
                    UserLookup.setUser(adminUser);
                }
                
                if (blueprints != null) {
                    for (ULBlueprint blueprint : blueprints) {
                        boolean found = false;
                        for (ApplicationProcess applicationProcess : applicationProcesses) {
                            if (applicationProcess instanceof PatternApplicationProcess) {
                                PatternApplicationProcess ucdpApplicationProcess = (PatternApplicationProcess) applicationProcess;
                                // A match needs a non-null blueprint from the same provider with
                                // an equal location. A blueprint with the same location from
                                // another provider yields a separate process.
                                if (ucdpApplicationProcess.getBlueprint() != null
                                        && provider.getId().equals(ucdpApplicationProcess.getBlueprint().getIntegrationProviderId())
                                        && blueprint.getLocation().equals(ucdpApplicationProcess.getBlueprint().getLocation())) {
                                    found = true;
                                    // The existing process is reused as it is and keeps its name;
                                    // only the first match is taken.
                                    applicationProcessesToAdd.add(ucdpApplicationProcess);
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            // The name is checked against the incoming list and against the
                            // processes collected earlier in this call.
                            List<ApplicationProcess> takenProcesses = new ArrayList<ApplicationProcess>(applicationProcesses);
                            takenProcesses.addAll(applicationProcessesToAdd);
                            String name = generateUniqueApplicationProcessName(takenProcesses, blueprint.getName());
                            PatternApplicationProcess result = new PatternApplicationProcess(application, name, blueprint);
                            // Saved right away under the system user set above, before the list
                            // itself is updated.
                            getSession().saveOrUpdate(result);
                            applicationProcessesToAdd.add(result);
                        }
                    }
                }
            }
            
            // Removes every pattern process, reused ones included, so adding the collected list
            // afterwards leaves no duplicates.
            Iterator<ApplicationProcess> iterator = applicationProcesses.iterator();
            while (iterator.hasNext()) {
                ApplicationProcess applicationProcess = iterator.next();
                if (applicationProcess instanceof PatternApplicationProcess) {
                    iterator.remove();
                }
            }
            
            applicationProcesses.addAll(applicationProcessesToAdd);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * Returns name unchanged if no process in the list uses it, otherwise name_1, name_2 and so
     * on. With Deploy and Deploy_1 taken, Deploy clashes, index becomes 1 and the candidate is
     * Deploy_1. The rescan finds Deploy_1, giving Deploy_2, and the next scan finds nothing, so
     * Deploy_2 is returned.
     */
    private String generateUniqueApplicationProcessName(List<ApplicationProcess> applicationProcesses, String name) {
        String result = name;
        int index = 0;
        boolean found = true;
        while (found) {
            found = false;
            // Each change of candidate restarts the scan from the beginning, since any entry,
            // earlier or later, may hold the new name.
            for (Iterator<ApplicationProcess> iterator = applicationProcesses.iterator(); iterator.hasNext();) {
                ApplicationProcess applicationProcess = iterator.next();
                if (applicationProcess.getName().equals(result)) {
                    index++;
                    result = name + "_" + index;
                    found = true;
                    break;
                }
            }
        }
        return result;
    }
    
    @Deprecated
    public PatternApplicationProcess getPatternApplicationProcess(String location) throws Exception {
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getAllApplicationProcesses();

        for (ApplicationProcess applicationProcess : applicationProcesses) {
            if (applicationProcess instanceof PatternApplicationProcess) {
                PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess) applicationProcess;
                if (patternApplicationProcess.getBlueprint() != null
                        && patternApplicationProcess.getBlueprint().getLocation().endsWith(location)) {
                    return patternApplicationProcess;
                }
            }
        }
        
        return null;
    }

    public PatternApplicationProcess getPatternApplicationProcess(Application application, String location)
            throws Exception {
        // Same suffix match as the variant above, limited to the processes of the given
        // application.
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getApplicationProcesses(
                application);

        for (ApplicationProcess applicationProcess : applicationProcesses) {
            if (applicationProcess instanceof PatternApplicationProcess) {
                PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess) applicationProcess;
                if (patternApplicationProcess.getBlueprint() != null
                        && patternApplicationProcess.getBlueprint().getLocation().endsWith(location)) {
                    return patternApplicationProcess;
                }
            }
        }
        
        return null;
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
}
