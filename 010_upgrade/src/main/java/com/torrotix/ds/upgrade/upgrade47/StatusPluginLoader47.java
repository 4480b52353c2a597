/*
 * Reads one status-plugin XML file into a StatusPlugin47 registered with StatusPluginFactory47.
 * loadPlugin parses the file and takes the plugin name from the root element's name attribute. It
 * then turns every status child of inventory-statuses and version-statuses into a Status47 through
 * getStatusFromElement and adds it to the matching list. getPluginDir gives the repository
 * directory under the server's HA directory.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatusPluginLoader47 {
    private static final Logger log = Logger.getLogger(StatusPluginLoader47.class);

    public static File getPluginDir() {
        return new File(ServerLayoutService.getInstance().getHaDir(), "var/plugins/status/repo");
    }
    
    private File file;
    
    /**
     * The file is only read when loadPlugin runs, not here.
     */
    public StatusPluginLoader47( File file) {
        this.file = file;
    }
    
    
    // --------------------------
    // -- Public Instance Methods
    // --------------------------


    public void loadPlugin() {
        // Any failure, from parsing through status conversion, is logged and swallowed, so callers
        // get no signal that loading failed.
        try {
            // parse the plugin xml file
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder()
                    .newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            Document doc = builder.parse(file);
            Element rootElement = doc.getDocumentElement();
            Element inventoryStatusesElement = getPluginDOMFactory().getFirstChild(rootElement, "inventory-statuses");
            Element versionStatusesElement = getPluginDOMFactory().getFirstChild(rootElement, "version-statuses");
            
            String name = rootElement.getAttribute("name");
            // The plugin is registered before its statuses are read, so a failure in the loops
            // below leaves a registered plugin holding only the statuses added so far.
            StatusPlugin47 plugin = StatusPluginFactory47.getInstance().createPlugin(name);
            
            List<Element> inventoryStatusElementList = getPluginDOMFactory().getChildElementList(inventoryStatusesElement, "status");
            for (Element statusElement : inventoryStatusElementList) {
                Status47 status = this.getStatusFromElement(statusElement);
                plugin.addInventoryStatus(status);
            }
            
            List<Element> versionStatusElementList = getPluginDOMFactory().getChildElementList(versionStatusesElement, "status");
            for (Element statusElement : versionStatusElementList) {
                Status47 status = this.getStatusFromElement(statusElement);
                plugin.addVersionStatus(status);
            }
        }
        catch (Exception e) {
            log.error("Error loading a status plugin from file " + file, e);
        }
    }
    

    /**
     * Per DOM, getAttribute returns an empty string for a missing attribute, so name and
     * description become empty rather than null. Color and componentRoleName are set only when
     * present and non-empty, and otherwise keep Status47's own values.
     */
    private Status47 getStatusFromElement(Element statusElement) {
        Status47 result = new Status47();
        
        result.setName(statusElement.getAttribute("name"));
        result.setDescription(statusElement.getAttribute("description"));
        String colorAttribute = statusElement.getAttribute("color");
        if (!StringUtils.isEmpty(colorAttribute)) {
            result.setColor(colorAttribute);
        }
                
        String roleNameAttribute = statusElement.getAttribute("componentRoleName");
        if (!StringUtils.isEmpty(roleNameAttribute)) {
            result.setComponentRoleName(roleNameAttribute);
        }

        String uniqueAttribute = statusElement.getAttribute("unique");
        if (uniqueAttribute != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" sets unique,
            // while "yes", "1" or a missing attribute sets it false.
            result.setUnique(Boolean.TRUE.equals(Boolean.valueOf(uniqueAttribute)));
        }
        
        return result;
    }
    
    
    private PluginDOMFactory getPluginDOMFactory() {
        return FactoryLookup.getPluginDOMFactory();
    }
}
