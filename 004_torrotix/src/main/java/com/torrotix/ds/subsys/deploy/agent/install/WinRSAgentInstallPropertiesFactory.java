package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WinRSAgentInstallPropertiesFactory extends VCFactory {

    /**
     * Deprecated accessor returning the factory from FactoryLookup
     */
    @Deprecated
    public static WinRSAgentInstallPropertiesFactory getInstance() {
        return FactoryLookup.getWinRSAgentInstallPropertiesFactory();
    }
    
    /**
     * Creates an new, persisted WinRSAgentInstallProperties
     * 
     * @throws TranslatableException if an extant agent install properties object already contains the given
     * name
     * 
     * @return An extant, persisted WinRSAgentInstallProperties POJO
     */
    public WinRSAgentInstallProperties createAgentInstallProperties(String name, String description,
            String agentDir, String javaHomePath, String tempDirPath,
            String serverHost, Integer serverPort, Integer proxyPort, final boolean autoStart, final String serviceName,
            final String serviceUser, final String servicePassword) {
        
        // enforce the uniqueness of name
        List<WinRSAgentInstallProperties> propertiesList = getAllWinRSAgentInstallProperties();
        for (WinRSAgentInstallProperties props : propertiesList) {
            if (props.getName().equals(name)) {
                throw new TranslatableException("Agent install properties with name %s already exists!", new Object[] {name});
            }
        }
        
        WinRSAgentInstallProperties result = new WinRSAgentInstallProperties(name,
                description, agentDir, javaHomePath, tempDirPath, serverHost,
                serverPort, proxyPort, autoStart, serviceName, serviceUser, servicePassword);
        result.getPersistenceData().setPath(getPath(result));
        getSession().saveOrUpdate(result);
        return result;
    }

    /**
     * Retrieves all persisted, extant WinRSAgentInstallProperties
     * 
     * @return A list of WinRSAgentInstallProperties 
     */
    public List<WinRSAgentInstallProperties> getAllWinRSAgentInstallProperties() {

        List<WinRSAgentInstallProperties> result = new ArrayList<WinRSAgentInstallProperties>();
        result.addAll(restoreAllInPath(WinRSAgentInstallProperties.class, getVCBasePath()));
        
        return result;
    }
    
    /**
     * Retrieves a persisted WinRSAgentInstallProperties given an id
     * 
     * @return A WinRSAgentInstallProperties POJO matching the given id
     */
    public WinRSAgentInstallProperties getWinRSAgentInstallProperties(UUID id) {

        return restore(WinRSAgentInstallProperties.class, getPath(id));
    }
    
    /**
     * Produces the base persistent path, where WinRSAgentInstallProperties are persisted to disk
     * 
     * @return The relative path from the persistence root
     */
    protected String getVCBasePath() {
        return "agentInstallProps/winrs";
    }
    
    /**
     * Produces a persistent path given an id
     * 
     * @param id
     * @return The persistent path
     */
    protected String getPath(UUID id) {
        return getVCBasePath() + "/" + id.toString();
    }
    
    /**
     * Produces a persistent path given an existing AgentInstallProperties.
     * 
     * @param props PersistableAgentInstallProperties POJO
     * @return The persistent path
     */
    protected String getPath(AgentInstallProperties props) {
        return getVCBasePath() + "/" + props.getId().toString();
    }
    
}
