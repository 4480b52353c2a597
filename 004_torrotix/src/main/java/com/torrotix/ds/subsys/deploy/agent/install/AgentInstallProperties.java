package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

/**
 * Base class for all objects (and collections of objects) involved in remote agent installation. Should be
 * specified by concrete implementations of all remote install tasks.
 * 
 *
 */
public abstract class AgentInstallProperties implements Persistent {

    private static final long serialVersionUID = 6999732150611518069L;
    
    protected PersistenceData persistenceData = new PersistenceData(this, true);

    private UUID id = IDGenerator.createID();

    protected String name;
    protected String description;
    private String agentDir;
    private String javaHomePath;
    private String tempDirPath;
    private String serverHost;
    private Integer serverPort;
    private Integer proxyPort;
    
    /**
     * Constructor 
     */
    private AgentInstallProperties() {
        // default
    }
    
    /**
     * Constructor 
     */
    protected AgentInstallProperties(String name, String description, String agentDir, String javaHomePath, String tempDirPath, String serverHost, Integer serverPort, Integer proxyPort) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.description = description;
        this.agentDir = agentDir;
        this.javaHomePath = javaHomePath;
        this.tempDirPath = tempDirPath;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.proxyPort = proxyPort;
    }
    
    /**
     * Constructor 
     */
    protected AgentInstallProperties(UUID id, String name, String description, String agentDir, String javaHomePath, String tempDirPath, String serverHost, Integer serverPort, Integer proxyPort) {
        this(name, description, agentDir, javaHomePath, tempDirPath, serverHost, serverPort, proxyPort); 
        this.id = id;
    }

    /**
     * Get name
     * @return name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Set name
     * @param name
     */
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        persistenceData.setDirty(true);
    }
    
    /**
     * Get path to agent installation dir
     * @return path
     */
    public String getAgentDir() {
        return agentDir;
    }
    
    /**
     * Set path to agent installation dir 
     * @param agentDir
     */
    public void setAgentDir(String agentDir) {
        this.agentDir = agentDir;
        persistenceData.setDirty(true);
    }
    
    /**
     * Get description
     * @return description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Set desciption
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
        persistenceData.setDirty(true);
    }
    
    /**
     * Get path to java home on remote agent
     * @return path
     */
    public String getJavaHomePath() {
        return javaHomePath;
    }
    
    /**
     * Set java home path
     * @param javaHomePath
     */
    public void setJavaHomePath(String javaHomePath) {
        this.javaHomePath = javaHomePath;
        persistenceData.setDirty(true);
    }
    
    /**
     * Get temp dir path
     * @return path
     */
    public String getTempDirPath() {
        return tempDirPath;
    }
    
    /**
     * Set temp dir path
     * @param tempDirPath
     */
    public void setTempDirPath(String tempDirPath) {
        this.tempDirPath = tempDirPath;
        persistenceData.setDirty(true);
    }

    /**
     * Get server host
     * @return server host
     */
    public String getServerHost() {
        return serverHost;
    }

    /**
     * Set server host
     * @param host
     */
    public void setServerHost(String host) {
        this.serverHost = host;
        persistenceData.setDirty(true);
    }

    /**
     * Get server port
     * @return server port
     */
    public Integer getServerPort() {
        return serverPort;
    }

    /**
     * Set server port
     * @param serverPort
     */
    public void setServerPort(Integer serverPort) {
        if (serverPort == null) {
            throw new IllegalArgumentException(TranslateUtil.getInstance().getValue("Server Port must be non-null.", new Object[0]));
        }
        this.serverPort = serverPort;
        persistenceData.setDirty(true);
    }

    /**
     * Get proxy port
     * @return proxy port
     */
    public Integer getProxyPort() {
        return proxyPort;
    }

    /**
     * Set proxy port
     * @param port
     */
    public void setProxyPort(Integer port) {
        this.proxyPort = port;
        persistenceData.setDirty(true);
    }
    
    /**
     * Get ID
     * @return ID
     */
    public UUID getId() {
        return id;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.vc.Persistent#getPersistenceData()
     */
    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
    
    /**
     * Mark object's persistence data as deleted
     */
    public void delete() {
        persistenceData.setDeleted(true);
    }
}
