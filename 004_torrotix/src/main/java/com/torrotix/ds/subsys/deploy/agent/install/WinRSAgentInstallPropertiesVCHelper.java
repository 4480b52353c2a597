/*
 * Maps Windows remote shell agent install properties to and from a single XML element, writing
 * each field as an attribute and the service password in a form produced by CryptStringUtil.
 * toObject reads the attributes, decrypts the password and rebuilds the object with its saved id,
 * while toXML writes the same attributes back with the password encrypted. The two directions
 * treat crypto failures differently: a failed decrypt is logged and the object is still built,
 * while a failed encrypt stops the write with an exception.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists and builds WinRSAgentInstallProperties from a Document
 */
public class WinRSAgentInstallPropertiesVCHelper extends XMLVCHelper<WinRSAgentInstallProperties> {

    /**
     * Used only to report password decryption failures in toObject.
     */
    private static Logger log = Logger.getLogger(WinRSAgentInstallPropertiesVCHelper.class);

    public static final String AGENT_INSTALL_PROPERTIES_ELEMENT = "winrs-agent-install-properties";
    /**
     * Derived from the single element name, giving "winrs-agent-install-properties-list".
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
    public static final String AUTO_START_ATTRIBUTE = "auto-start";
    public static final String SERVICE_NAME_ATTRIBUTE = "service-name";
    public static final String SERVICE_USER_ATTRIBUTE = "service-user";
    public static final String SERVICE_PASSWORD_ATTRIBUTE = "service-password";
    
    public String getObjectCollectionElementName() {
        return AGENT_INSTALL_PROPERTIES_LIST_ELEMENT;
    }

    @Override
    public String getObjectElementName() {
        return AGENT_INSTALL_PROPERTIES_ELEMENT;
    }

    public Class<WinRSAgentInstallProperties> getPersistentClass() {
        return WinRSAgentInstallProperties.class;
    }

    /**
     * Builds an extant, unpersisted WinRSAgentInstallProperties from the given XML
     */
    @Override
    public WinRSAgentInstallProperties toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        String agentDir = element.getAttribute(AGENT_DIR_ATTRIBUTE);
        String javaHomePath = element.getAttribute(JAVA_HOME_ATTRIBUTE);
        String tempDirPath = element.getAttribute(TEMP_DIR_ATTRIBUTE);
        String serverHost = element.getAttribute(SERVER_HOST_ATTRIBUTE);
        
        String serverPortString = element.getAttribute(SERVER_PORT_ATTRIBUTE);
        String proxyPortString = getNullableStringAttribute(element, PROXY_PORT_ATTRIBUTE);
        // Boolean.valueOf gives true only for "true" in any letter case; an absent attribute reads
        // as an empty string and so becomes false.
        boolean autoStart = Boolean.valueOf(element.getAttribute(AUTO_START_ATTRIBUTE));
        String serviceName = getNullableStringAttribute(element, SERVICE_NAME_ATTRIBUTE);
        String servicePassCrypt = getNullableStringAttribute(element, SERVICE_PASSWORD_ATTRIBUTE);
        String serviceUser = getNullableStringAttribute(element, SERVICE_USER_ATTRIBUTE);
        // Stays null when decryption throws, so the rebuilt object then carries no password.
        String servPass = null;
        try {
            servPass = CryptStringUtil.decrypt(servicePassCrypt);
        } catch (GeneralSecurityException e) {
            // Still loaded, so the record can be listed, saved with a new password or deleted.
            log.error("Unable to decrypt the service password of agent install properties " + id, e);
        }
        // Server port is required: a missing attribute reads as an empty string, so this parse
        // throws NumberFormatException, as it does for any non-numeric value.
        Integer serverPort = Integer.valueOf(serverPortString);
        Integer proxyPort = null;
        if (proxyPortString != null) {
            proxyPort = Integer.valueOf(proxyPortString);
        }
        
        // The id-taking constructor keeps the saved id in place of the one generated during field
        // initialisation.
        return new WinRSAgentInstallProperties(id, name, description, agentDir, javaHomePath, tempDirPath, serverHost, serverPort, proxyPort,
                autoStart, serviceName, serviceUser, servPass);
    }

    /**
     * Builds an XML representation of a WinRSAgentInstallProperties 
     */
    @Override
    public Element toXML(WinRSAgentInstallProperties props, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, props.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, props.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, props.getDescription());
        element.setAttribute(AGENT_DIR_ATTRIBUTE, props.getAgentDir());
        element.setAttribute(JAVA_HOME_ATTRIBUTE, props.getJavaHomePath());
        element.setAttribute(TEMP_DIR_ATTRIBUTE, props.getTempDirPath());
        element.setAttribute(SERVER_HOST_ATTRIBUTE, props.getServerHost());
        element.setAttribute(SERVER_PORT_ATTRIBUTE, props.getServerPort().toString());
        // Written as "true" or "false", which Boolean.valueOf in toObject reads back to the same
        // value.
        element.setAttribute(AUTO_START_ATTRIBUTE, Boolean.valueOf(props.isAutoStart()).toString());
        element.setAttribute(SERVICE_NAME_ATTRIBUTE, props.getServiceName());
        element.setAttribute(SERVICE_USER_ATTRIBUTE, props.getServiceUser());
        try {
            // The attribute holds only CryptStringUtil's output, never the password as stored in
            // the object.
            element.setAttribute(SERVICE_PASSWORD_ATTRIBUTE, CryptStringUtil.encrypt(props.getServicePassword()));
        } catch (GeneralSecurityException e) {
            // A failed encrypt aborts the whole toXML call instead of writing an element without a
            // password, unlike the read path, which tolerates a failed decrypt.
            throw new IllegalStateException("Unable to encrypt service password", e);
        }
        
        // proxy port can be null
        if (props.getProxyPort() != null) {
            // Left out when null; toObject then reads the absent attribute back as a null proxy
            // port.
            element.setAttribute(PROXY_PORT_ATTRIBUTE, props.getProxyPort().toString());
        }
        
        return element;
    }
    
}
