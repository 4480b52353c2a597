package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Defines entry point for all useful interactions with reusable {@link SshAgentInstallProperties} objects.
 * Acts as a bridge between client code and dependency lookups, like security action permission assertions.
 *
 */
public class SshAgentInstallPropertiesFactory extends VCFactory {

    /*
     * Deprecated accessor, use com.torrotix.ds.persistence.database.FactoryLookup instead
     */
    @Deprecated
    public static SshAgentInstallPropertiesFactory getInstance() {
        return FactoryLookup.getSshAgentInstallPropertiesFactory();
    }
    
    /**
     * Creates an object containing all agent installation arguments and configuration. If state is valid, persists 
     * state of new object to DB.
     * 
     * @return A SshAgentInstallProperties POJO containing new agent's config
     * @throws TranslatableException if an agent install props object with the same name already exists
     */
    public SshAgentInstallProperties createAgentInstallProperties(String name,
            String description, String agentDir, String javaHomePath,
            String tempDirPath, String serverHost, Integer serverPort, Integer proxyPort) {
        
        // ensure the caller has permission to this feature
        assertInstallRemoteAgentPermission();
        
        String sep = System.getProperty("line.separator");
        StringBuilder missingPropsMsg = new StringBuilder();
        if (StringUtils.isEmpty(name)) {
            missingPropsMsg.append(sep);
            missingPropsMsg.append("'name'");
        }
        if (StringUtils.isEmpty(agentDir)) {
            missingPropsMsg.append(sep);
            missingPropsMsg.append("'agentDir'");
        }
        if (StringUtils.isEmpty(javaHomePath)) {
            missingPropsMsg.append(sep);
            missingPropsMsg.append("'javaHomePath'");
        }
        if (StringUtils.isEmpty(tempDirPath)) {
            missingPropsMsg.append(sep);
            missingPropsMsg.append("'tempDirPath'");
        }
        if (StringUtils.isEmpty(serverHost)) {
            missingPropsMsg.append(sep);
            missingPropsMsg.append("'serverHost'");
        }
        if (serverPort == null) {
            missingPropsMsg.append(sep);
            missingPropsMsg.append("'serverPort'");
        }
        if (missingPropsMsg.length() > 0) {
            throw new TranslatableException("Missing the following required agent install properties: %s", 
                    new Object[] {missingPropsMsg.toString()});
        }
        
        // enforce the uniqueness of name
        List<SshAgentInstallProperties> propertiesList = getAllSshAgentInstallProperties();
        for (SshAgentInstallProperties props : propertiesList) {
            if (props.getName().equals(name)) {
                throw new TranslatableException("Agent install properties with name %s already exists!", new Object[] {name});
            }
        }
        
        
        SshAgentInstallProperties result = new SshAgentInstallProperties(name,
                description, agentDir, javaHomePath, tempDirPath, serverHost,
                serverPort, proxyPort);
        result.getPersistenceData().setPath(getPath(result));
        getSession().saveOrUpdate(result);
        return result;
    }

    /**
     * Retrieves a list of extant, persisted agent install properties
     * 
     * @return A list of all agent install properties objects
     */
    public List<SshAgentInstallProperties> getAllSshAgentInstallProperties() {
        assertInstallRemoteAgentPermission();
        
        List<SshAgentInstallProperties> result = new ArrayList<SshAgentInstallProperties>();
        result.addAll(restoreAllInPath(SshAgentInstallProperties.class, getVCBasePath()));
        
        return result;
    }
    
    /**
     * Retrieves a persisted agent install properties object given an id
     * 
     * @return An agent install properties object that matches the given UUID
     */
    public SshAgentInstallProperties getSshAgentInstallProperties(UUID id) {
        assertInstallRemoteAgentPermission();
        
        return restore(SshAgentInstallProperties.class, getPath(id));
    }
    
    /**
     * Produces the base persistent path, where SshAgentInstallProperties are persisted to disk
     * 
     * @return The relative path from the persistence root
     */
    protected String getVCBasePath() {
        return "agentInstallProps/ssh";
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
     * Produces a persistent path given an existing SshAgentInstallProperties.
     * 
     * @param props PersistableAgentInstallProperties POJO
     * @return The persistent path
     */
    protected String getPath(SshAgentInstallProperties props) {
        return getVCBasePath() + "/" + props.getId().toString();
    }
    
    /**
     * Centralized point to safeguard entry points to agent install props API
     */
    protected void assertInstallRemoteAgentPermission() {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
    }
}
