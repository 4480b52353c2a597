/*
 * Maps post-processing scripts to and from XML elements for versioned storage. Each script becomes
 * a post-processing-script element carrying id, name and description as attributes and the body as
 * the text of a child body element, and toObject reads that same layout back.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PostProcessingScriptVCHelper
extends XMLVCHelper<PostProcessingScript> {

    public static final String POST_PROCESSING_SCRIPTS_ELEMENT
            = "post-processing-scripts";
    public static final String POST_PROCESSING_SCRIPT_ELEMENT
    = "post-processing-script";
    
    public static final String ID_ATTRIBUTE
            = "id";
    public static final String NAME_ATTRIBUTE
            = "name";
    public static final String DESCRIPTION_ATTRIBUTE
    = "description";
    public static final String BODY_ELEMENT
    = "body";

    public String getObjectCollectionElementName() {
        return POST_PROCESSING_SCRIPTS_ELEMENT;
    }
    
    public String getObjectElementName() {
        return POST_PROCESSING_SCRIPT_ELEMENT;
    }
    
    public Class<PostProcessingScript> getPersistentClass() {
        return PostProcessingScript.class;
    }

    /**
     * Rebuilds the script through the existing-object constructor, so it keeps its stored id and
     * starts out not dirty; only the first body child is read.
     */
    public PostProcessingScript toObject(Element element) {
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        String body = element.getElementsByTagName(BODY_ELEMENT).item(0)
                .getTextContent();
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        
        return new PostProcessingScript(id, name, description, body);
    }
    
    public Element toXML(PostProcessingScript script, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(NAME_ATTRIBUTE, script.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, script.getDescription());
        // The id is written as the UUID's string form, which toObject reads with getUUIDAttribute.
        element.setAttribute(ID_ATTRIBUTE, script.getId().toString());
        
        // The body goes into a child element rather than an attribute, so its line breaks are not
        // lost to XML attribute-value normalisation.
        Element bodyElement = doc.createElement(BODY_ELEMENT);
        bodyElement.setTextContent(script.getBody());
        element.appendChild(bodyElement);
        
        return element;
    }
    
}
