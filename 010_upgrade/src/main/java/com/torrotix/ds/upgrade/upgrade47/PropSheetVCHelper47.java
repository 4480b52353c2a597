/*
 * Converts a PropSheet47 to and from a "propSheet" element; it is one of two helpers here that
 * read as well as write. Scalar fields and references map to attributes, and prop values go
 * through PropValueVCHelper47 as a nested "propValues" collection. toObject rebuilds the sheet,
 * links every value back to it and clears the dirty flag. toXML writes each optional attribute
 * only when its field is non-null, which lets toObject tell a present attribute from an absent
 * one.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropSheetVCHelper47 extends XMLVCHelper<PropSheet47> {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
	public static final String PROP_SHEET_ELEMENT = "propSheet";
	public static final String PROP_SHEETS_ELEMENT = "propSheets";
	
	public static final String ID_ATTRIBUTE = "id";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    public static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";
	public static final String TEMPLATE_ID = "templatePropSheetId";
	public static final String TEMPLATE_HANDLE = "templatePropSheetHandle";
	public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";

	//**********************************************************************************************
    // METHODS
    //**********************************************************************************************

	@Override
	public PropSheet47 toObject(Element element) {
	    PropSheet47 result = new PropSheet47();
	    result.id = this.getUUIDAttribute(element, ID_ATTRIBUTE);
	    result.name = this.getNullableStringAttribute(element, NAME_ATTRIBUTE);
	    result.propSheetDefId = this.getUUIDAttribute(element, PROP_SHEET_DEF_ID);
        // The handle strings are copied only when the attribute exists, so an absent attribute
        // keeps the field null instead of taking the empty string DOM getAttribute would return.
        if (element.hasAttribute(PROP_SHEET_DEF_HANDLE)) {
            result.propSheetDefHandleString = element.getAttribute(PROP_SHEET_DEF_HANDLE);
        }
        result.templatePropSheetId = this.getUUIDAttribute(element, TEMPLATE_ID);
        if (element.hasAttribute(TEMPLATE_HANDLE)) {
            result.templateHandleString = element.getAttribute(TEMPLATE_HANDLE);
        }
        // DOM getAttribute returns an empty string for a missing attribute, so isEmpty catches
        // both a missing and an empty group handle and leaves the field null.
        String propSheetGroupHandleString = element.getAttribute(PROP_SHEET_GROUP_HANDLE);
        if (!StringUtils.isEmpty(propSheetGroupHandleString)) {
            result.propSheetGroupHandle = new Handle(propSheetGroupHandleString);
        }
        
        PropValueVCHelper47 propValueHelper = new PropValueVCHelper47();
        String propValuesName = propValueHelper.getObjectCollectionElementName();
        // Looks up the first child named by the collection name PropValueVCHelper47 reports, which
        // is "propValues".
        Element propValuesElement = this.getVCDOMFactory().getFirstChild(element, propValuesName);
        result.propValues = propValueHelper.toObjectList(propValuesElement);
        // PropValueVCHelper47.toObject leaves propSheet null, so each value gets its
        // back-reference here.
        for (PropValue47 propValue : result.propValues) {
            propValue.propSheet = result;
        }
        // Freshly loaded from XML, so mark it clean
        result.getPersistenceData().setDirty(false);
	    return result;
	}
	
    /** 
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toXML(java.lang.Object, org.w3c.dom.Document)
     * @param object
     * @param doc
     * @return
     */
    @Override
    public Element toXML(PropSheet47 object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.id.toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        if (object.propSheetDefId != null) {
            element.setAttribute(PROP_SHEET_DEF_ID, object.propSheetDefId.toString());
        }
        if (object.propSheetDefHandleString != null) {
            element.setAttribute(PROP_SHEET_DEF_HANDLE, object.propSheetDefHandleString);
        }
        if (object.templatePropSheetId != null) {
            element.setAttribute(TEMPLATE_ID, object.templatePropSheetId.toString());
        }
        if (object.templateHandleString != null) {
            element.setAttribute(TEMPLATE_HANDLE, object.templateHandleString);
        }
        if (object.propSheetGroupHandle != null) {
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, object.propSheetGroupHandle.toString());
        }
        
        PropValueVCHelper47 propValueHelper = new PropValueVCHelper47();
        // The list becomes an array in the same order, is serialized through the inherited array
        // overload, and is appended as a single child.
        PropValue47[] propValueArray = object.propValues.toArray(new PropValue47[object.propValues.size()]);
        element.appendChild(propValueHelper.toXML(propValueArray, doc));
        
        return element;
    }
	
    public String getObjectElementName() {
        return PROP_SHEET_ELEMENT;
    }
    
    public String getObjectCollectionElementName() {
        return PROP_SHEETS_ELEMENT;
    }
    
    public Class<PropSheet47> getPersistentClass() {
        return PropSheet47.class;
    }
    
    /**
     * The factory is looked up on each call rather than cached in a field.
     */
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }

}
