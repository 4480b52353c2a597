/*
 * Converts config templates to and from an XML element: a "configTemplate" element with id, name
 * and componentId attributes and a "data" child holding the text. Restoring goes through the
 * id-only constructor, so the result starts not dirty. Its fields are set directly, so no
 * setter-driven permission check runs while reading. The collection element name and persistent
 * class tie this helper to ConfigTemplate.
 */
package com.torrotix.ds.subsys.deploy.config.config_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigTemplateVCHelper extends XMLVCHelper<ConfigTemplate> {

    private final static String CONFIG_TEMPLATE_ELEMENT = "configTemplate";
    private final static String CONFIG_TEMPLATES_ELEMENT = "configTemplates";

    private final static String ID_ATTRIBUTE = "id";
    private final static String NAME_ATTRIBUTE = "name";
    private final static String COMPONENT_ID_ATTRIBUTE = "componentId";
    private final static String DATA_ELEMENT = "data";

    @Override
    public ConfigTemplate toObject(Element element) {
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);

        ConfigTemplate result = new ConfigTemplate(id);
        // Written to the field rather than through a setter, so restoring does not mark the object
        // dirty or check permissions.
        result.name = element.getAttribute(NAME_ATTRIBUTE);
        result.componentId = getUUIDAttribute(element, COMPONENT_ID_ATTRIBUTE);
        
        // The data child is found with the shared VC DOM factory, and its text becomes the
        // template data.
        Element dataElement = getVCDOMFactory().getFirstChild(element, DATA_ELEMENT);
        result.data = getVCDOMFactory().getChildText(dataElement);
        
        return result;
    }

    @Override
    public Element toXML(ConfigTemplate object, Document doc) {
        // The element name comes from getObjectElementName, so writing and reading use the same
        // "configTemplate" tag.
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        // Requires componentId to be set, as it is for templates built from a component or
        // restored from XML.
        element.setAttribute(COMPONENT_ID_ATTRIBUTE, object.componentId.toString());
        
        // Data goes into a child text element instead of an attribute.
        element.appendChild(createTextElement(doc, DATA_ELEMENT, object.data));
        
        return element;
    }

    @Override
    public String getObjectElementName() {
        return CONFIG_TEMPLATE_ELEMENT;
    }
    
    public String getObjectCollectionElementName() {
        return CONFIG_TEMPLATES_ELEMENT;
    }

    public Class<ConfigTemplate> getPersistentClass() {
        return ConfigTemplate.class;
    }

    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }

}
