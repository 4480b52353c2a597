/*
 * Resolves documentation link values by key, reading each key first from an optional override
 * properties file on disk and falling back to a default properties resource on the classpath.
 * getInstance hands out one shared, lazily created instance, and each public getter passes its key
 * constant to getProperty. getProperty loads both property sets on first use and keeps them for
 * all later calls. The two init methods only take effect if called before that first lookup,
 * because loading happens only while the fields are still null.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DocLinks {
    
    /**
     * Keys looked up in both property sets; each getter below passes exactly one of these to
     * getProperty.
     */
    static final String TUTORIAL_URL = "server.getting_started_tutorial.url";
    static final String QUESTION_URL = "server.getting_started_question.url";
    static final String VIDEO_URL = "server.getting_started_video.url";
    static final String DOCUMENTATION_URL = "server.getting_started_documentation.url";
    static final String HOWTO_RUN_AGENT_URL = "server.howto.run.agent.url";
    static final String PROPERTIES_OVERVIEW_URL = "server.properties.overview.url";
    static final String HOWTO_DESIGN_WORKFLOW_URL = "server.howto.design.workflow.url";
    static final String HOWTO_SETUP_ROLES_PERMISSIONS_URL = "server.howto.setup.roles.permissions.url";
    static final String HOWTO_SETUP_TEAM_SECURITY_URL = "server.howto.setup.team.security.url";
    static final String JENKINS_INTEGRATION_URL = "server.jenkins.integration.url";
    static final String KNOWLEDGE_CENTER_URL = "server.knowledge.center.url";
    static final String DEVELOPER_WORKS_URL = "server.developer.works.url";
    
    private static final Logger log = Logger.getLogger(DocLinks.class);
    
    /**
     * Built on the first getInstance call; since getInstance is synchronized, concurrent first
     * calls still produce a single instance.
     */
    protected static volatile DocLinks instance;
    
    /**
     * Null until set by initWithPropertiesFilePaths or filled with a default path during the first
     * load.
     */
    private String defaultPropertiesFilePath;
    private String overridePropertiesFilePath;
    /**
     * Loaded once and then reused, so later edits to either file are not seen by this instance.
     */
    private Properties defaultProperties;
    private Properties overrideProperties;
    
    
    public static synchronized DocLinks getInstance() {
        if(instance == null) {
            instance = new DocLinks();
        }
        return instance;
    }
    
    public String getGettingStartedTutorialUrl() {
        return getProperty(TUTORIAL_URL);
    }
    
    public String getGettingStartedQuestionUrl() {
        return getProperty(QUESTION_URL);
    }
    
    public String getGettingStartedVideoUrl() {
        return getProperty(VIDEO_URL);
    }
    
    public String getGettingStartedDocumentationUrl() {
        return getProperty(DOCUMENTATION_URL);
    }

    public String getHowToRunAgentUrl() {
        return getProperty(HOWTO_RUN_AGENT_URL);
    }

    public String getPropertiesOverviewUrl() {
        return getProperty(PROPERTIES_OVERVIEW_URL);
    }

    public String getHowToDesignWorkflowUrl() {
        return getProperty(HOWTO_DESIGN_WORKFLOW_URL);
    }

    public String getHowToSetupRolesAndPermissionsUrl() {
        return getProperty(HOWTO_SETUP_ROLES_PERMISSIONS_URL);
    }

    public String getHowToSetupTeamSecurityUrl() {
        return getProperty(HOWTO_SETUP_TEAM_SECURITY_URL);
    }
    
    public String getJenkinsIntegrationUrl() {
        return getProperty(JENKINS_INTEGRATION_URL);
    }
    
    public String getKnowledgeCenterUrl() {
        return getProperty(KNOWLEDGE_CENTER_URL);
    }
    
    public String getDeveloperWorksUrl() {
        return getProperty(DEVELOPER_WORKS_URL);
    }
    
    /**
     * The paths are read only while the matching Properties field is null, so calling this after
     * the first lookup changes nothing.
     */
    protected synchronized void initWithPropertiesFilePaths(String defaultPropPath, String overridePropPath) {
        defaultPropertiesFilePath = defaultPropPath;
        overridePropertiesFilePath = overridePropPath;
    }
    
    /**
     * Supplying Properties directly skips both file reads; a null argument makes getProperty load
     * that set from its path on first use.
     */
    protected synchronized void initWithProperties(Properties defaultProp, Properties overrideProp) {
        defaultProperties = defaultProp;
        overrideProperties = overrideProp;
    }
    
    
    /**
     * Example: if the default maps a key to A and the override maps it to whitespace, the override
     * value is blank and A is returned. If the override lacks the key, A comes back as the
     * fallback. If neither set has it, null is returned.
     */
    private synchronized String getProperty(String propName) {
        if(defaultProperties == null) {
            defaultProperties = getDefaultProperties();
        }
        if(overrideProperties == null) {
            overrideProperties = getOverrideProperties();
        }
        
        String defaultUrl = defaultProperties.getProperty(propName);
        String url = overrideProperties.getProperty(propName, defaultUrl);
        if(StringUtils.isBlank(url)) {
            // in case user set the properties files to blank
            url = defaultUrl;
        }
        return url;
    }
    
    
    private Properties getDefaultProperties() {
        Properties prop = new Properties();
        
        // With no path given, the resource name is the simple class name plus .properties, looked
        // up from the class loader root.
        if(defaultPropertiesFilePath == null) {
            defaultPropertiesFilePath = this.getClass().getSimpleName() + ".properties";
        }
        
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(
                defaultPropertiesFilePath);
        // A missing default resource throws out of every getter, and defaultProperties stays null,
        // so the next lookup tries the load again.
        if (inputStream == null) {
            throw new RuntimeException(defaultPropertiesFilePath + " not found.");
        }
        
        try {
            prop.load(inputStream);
        }catch(IOException e) {
            throw new RuntimeException("Unable to load " + defaultPropertiesFilePath, e);
        }finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        
        return prop;
    }
    
    private Properties getOverrideProperties() {
        Properties prop = new Properties();
        
        // With no path given, the file is looked for under the conf/server folder of the directory
        // from ServerLayoutService.getHaDir.
        if(overridePropertiesFilePath == null) {
            overridePropertiesFilePath = ServerLayoutService.getInstance().getHaDir()
                    + "/conf/server/getting-started-custom-urls.properties";
        }   
        
        // The override file is optional: when it is missing, the error is only logged at debug
        // level and an empty Properties is returned, so every key falls back to its default.
        FileInputStream in = null;
        try {
            in = new FileInputStream(overridePropertiesFilePath);
            prop.load(in);
        }catch(FileNotFoundException e) {
            if(log.isDebugEnabled()) {
                log.debug("getting-started-custom-urls.properties file not found. ", e);
            }
        }catch(IOException e) {
            if(log.isDebugEnabled()) {
                log.debug("getting-started-custom-urls.properties file load failed. ", e);
            }
        }finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        
        return prop;
    }
    
    
}
