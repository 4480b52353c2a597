/*
 * Converts a PropValue47 to and from a "propValue" element. Id, name, description and secure
 * become attributes, and the value and its long copy become optional child text elements.
 * PropSheetVCHelper47 calls this helper for each sheet's nested values and sets the back-reference
 * that toObject leaves null.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropValueVCHelper47 extends XMLVCHelper<PropValue47> {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final String PROP_VALUE_ELEMENT = "propValue";
    public static final String PROP_VALUES_ELEMENT = "propValues";
    
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String VALUE_ELEMENT = "value";
    public static final String LONG_VALUE_ELEMENT = "longValue";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String SECURE_ATTRIBUTE = "secure";
    
    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    /**
     * 
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toObject(org.w3c.dom.Element)
     * @param element
     * @return
     */
    @Override
    public PropValue47 toObject(Element element) {
        // The null name passed to the constructor is overwritten from the attribute right after.
        PropValue47 result = new PropValue47(null);
        result.id = this.getUUIDAttribute(element, ID_ATTRIBUTE);
        // DOM getAttribute yields an empty string for a missing attribute, so a value without a
        // name or description comes back with "" rather than null.
        result.name = element.getAttribute(NAME_ATTRIBUTE);
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.secure = this.getBooleanAttribute(element, SECURE_ATTRIBUTE);
        
        // Each child is optional, and an absent value or longValue element leaves its field null.
        // Both are read independently, so a value over 4000 characters gets back both its
        // truncated and its full form as written.
        Element valueElement = this.getVCDOMFactory().getFirstChild(element, VALUE_ELEMENT);
        if (valueElement != null) {
            result.value = this.getVCDOMFactory().getChildText(valueElement);
        }
        Element longValueElement = this.getVCDOMFactory().getFirstChild(element, LONG_VALUE_ELEMENT);
        if (longValueElement != null) {
            result.longValue = this.getVCDOMFactory().getChildText(longValueElement);
        }
        
        return result;
    }

    /**
     * 
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toXML(java.lang.Object, org.w3c.dom.Document)
     * @param object
     * @param doc
     * @return
     */
    @Override
    public Element toXML(PropValue47 object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, object.id.toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        // secure is written as "true" or "false" and is read back with getBooleanAttribute.
        element.setAttribute(SECURE_ATTRIBUTE, Boolean.toString(object.secure));
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        // Empty and null values are both skipped, so a value of "" is written with no value child
        // and reads back as null. A 4500-character value writes both children: 4000 characters in
        // value and 4500 in longValue.
        if (!StringUtils.isEmpty(object.value)) {
            element.appendChild(createTextElement(doc, VALUE_ELEMENT, object.value));
        }
        if (!StringUtils.isEmpty(object.longValue)) {
            element.appendChild(createTextElement(doc, LONG_VALUE_ELEMENT, object.longValue));
        }
        
        return element;
    }

    public String getObjectElementName() {
        return PROP_VALUE_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return PROP_VALUES_ELEMENT;
    }

    public Class<PropValue47> getPersistentClass() {
        return PropValue47.class;
    }

    /**
     * @return the vcDomFactory
     */
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
    
}
