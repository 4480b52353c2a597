/*
 * Writes a PropDef47 as a "propDef" XML element, with each scalar field as an attribute and the
 * default value as a child text element. Reading XML back into a PropDef47 throws
 * UnsupportedOperationException, and so does path lookup, so this helper only produces output.
 * Fields are read directly through package access rather than through getters.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.vc.xml.XMLVCHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropDefVCHelper47 extends XMLVCHelper<PropDef47> {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final String PROP_DEF_ELEMENT = "propDef";
    public static final String PROP_DEFS_ELEMENT = "propDefs";
    
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String DEFAULT_VALUE_ELEMENT = "defaultValue";
    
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
    public PropDef47 toObject(Element element) {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toXML(java.lang.Object, org.w3c.dom.Document)
     * @param object
     * @param doc
     * @return
     */
    @Override
    public Element toXML(PropDef47 object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, object.id.toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        element.setAttribute(TYPE_ATTRIBUTE, object.type.toString());
        element.setAttribute(LABEL_ATTRIBUTE, object.label);
        // Boolean.toString takes a primitive, so required and hidden are unboxed here. Their
        // setters take primitives and the fields start at false, so they stay non-null unless they
        // are assigned directly.
        element.setAttribute(REQUIRED_ATTRIBUTE, Boolean.toString(object.required));
        element.setAttribute(HIDDEN_ATTRIBUTE, Boolean.toString(object.hidden));
        // Writes defaultValue, which holds at most 4000 characters after setDefaultValue.
        element.appendChild(createTextElement(doc, DEFAULT_VALUE_ELEMENT, object.defaultValue));
        
        return element;
    }

    public String getObjectElementName() {
        return PROP_DEF_ELEMENT;
    }

    /**
     * PropSheetDefVCHelper47 serializes a sheet def's prop defs through this helper's inherited
     * array overload of toXML.
     */
    public String getObjectCollectionElementName() {
        return PROP_DEFS_ELEMENT;
    }

    public String getPath(PropDef47 propDef) {
        throw new UnsupportedOperationException("Cannot get paths for PropDef.");
    }

    public Class<PropDef47> getPersistentClass() {
        return PropDef47.class;
    }

}
