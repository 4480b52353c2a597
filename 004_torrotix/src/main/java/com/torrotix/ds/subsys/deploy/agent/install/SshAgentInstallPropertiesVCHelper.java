/*
 * Maps SSH agent install properties to and from a single XML element that holds each field as an
 * attribute, for the XMLVCHelper base to use when persisting and restoring. toObject reads the
 * attributes and rebuilds the object with its saved id, and toXML writes the same attribute names
 * back. The two methods must stay in step: an attribute written by one side but not read by the
 * other is lost on the next save and load.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists and builds SshAgentInstallProperties from a Document
 * 
 *
 */
public class SshAgentInstallPropertiesVCHelper extends XMLVCHelper<SshAgentInstallProperties> {

    public static final String AGENT_INSTALL_PROPERTIES_ELEMENT = "ssh-agent-install-properties";
    /**
     * Derived from the single element name, giving "ssh-agent-install-properties-list".
     */
    public static final String AGENT_INSTALL_PROPERTIES_LIST_ELEMENT = AGENT_INSTALL_PROPERTIES_ELEMENT + "-list";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String JAVA_HOME_ATTRIBUTE = "java-home";
    public static final String AGENT_DIR_ATTRIBUTE = "agent-directory";
    public static final String TEMP_DIR_ATTRIBUTE = "temp-directory";
    public static final String SERVER_HOST_ATTRIBUTE = "server-host";
    public static final String SERVER_PORT_ATTRIBUTE = "server-port";
    public static final String PROXY_HOST_ATTRIBUTE = "proxy-host";
    public static final String PROXY_PORT_ATTRIBUTE = "proxy-port";
    
    
    public String getObjectCollectionElementName() {
        return AGENT_INSTALL_PROPERTIES_LIST_ELEMENT;
    }

    @Override
    public String getObjectElementName() {
        return AGENT_INSTALL_PROPERTIES_ELEMENT;
    }

    public Class<SshAgentInstallProperties> getPersistentClass() {
        return SshAgentInstallProperties.class;
    }

    /**
     * Builds an extant, unpersisted SshAgentInstallProperties from the given XML
     */
    @Override
    public SshAgentInstallProperties toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        String agentDir = element.getAttribute(AGENT_DIR_ATTRIBUTE);
        String javaHomePath = element.getAttribute(JAVA_HOME_ATTRIBUTE);
        String tempDirPath = element.getAttribute(TEMP_DIR_ATTRIBUTE);
        String serverHost = element.getAttribute(SERVER_HOST_ATTRIBUTE);
        
        // Server port is required: under DOM an absent attribute reads as an empty string, so the
        // parse below throws NumberFormatException for a missing value as well as for a
        // non-numeric one such as "abc".
        String serverPortString = element.getAttribute(SERVER_PORT_ATTRIBUTE);
        // Proxy port is optional: it is read through the nullable helper and parsed only when
        // non-null, matching toXML, which leaves the attribute out for a null proxy port.
        String proxyPortString = getNullableStringAttribute(element, PROXY_PORT_ATTRIBUTE);
        Integer serverPort = Integer.valueOf(serverPortString);
        Integer proxyPort = null;
        if (proxyPortString != null) {
            proxyPort = Integer.valueOf(proxyPortString);
        }
        
        // The id-taking constructor overwrites the id generated during field initialisation, so
        // the restored object keeps the id it was saved under and resolves to the same persistent
        // path.
        return new SshAgentInstallProperties(id, name, description, agentDir, javaHomePath, tempDirPath, serverHost, serverPort, proxyPort);
    }

    /**
     * Builds an XML representation of a SshAgentInstallProperties 
     */
    @Override
    public Element toXML(SshAgentInstallProperties props, Document doc) {
        // The element is created from doc but not attached to it; the caller places it in the
        // tree.
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, props.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, props.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, props.getDescription());
        element.setAttribute(AGENT_DIR_ATTRIBUTE, props.getAgentDir());
        element.setAttribute(JAVA_HOME_ATTRIBUTE, props.getJavaHomePath());
        element.setAttribute(TEMP_DIR_ATTRIBUTE, props.getTempDirPath());
        element.setAttribute(SERVER_HOST_ATTRIBUTE, props.getServerHost());
        // Needs a non-null server port, since toString on null throws NullPointerException; the
        // SSH factory's create method and setServerPort both reject a null port.
        element.setAttribute(SERVER_PORT_ATTRIBUTE, props.getServerPort().toString());
        
        // proxy port can be null
        if (props.getProxyPort() != null) {
            element.setAttribute(PROXY_PORT_ATTRIBUTE, props.getProxyPort().toString());
        }
        
        return element;
    }
    
}
