/*
 * Writes a PropSheetDef47 as a "propSheetDef" element: id and name attributes, an optional
 * description, a nested collection of prop defs produced by PropDefVCHelper47, a
 * "propSheetReferences" list of the sheets that refer to it, and an optional group handle. Reading
 * XML back throws UnsupportedOperationException, so this helper only serves output.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropSheetDefVCHelper47 extends XMLVCHelper<PropSheetDef47> {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
    
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    
    public static final String PROP_SHEET_REFERENCES_ELEMENT = "propSheetReferences";
    public static final String PROP_SHEET_REFERENCE_ELEMENT = "propSheetReference";
    public static final String PROP_SHEET_REFERENCE_ID_ATTRIBUTE = "propSheetId";
    public static final String PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE = "propSheetHandle";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";
    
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
    public PropSheetDef47 toObject(Element element) {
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
    public Element toXML(PropSheetDef47 object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        // Description is the one text attribute skipped when null, so a def without a description
        // has no description attribute at all.
        if (object.description != null) {
            element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        }
        
        // A fresh PropDefVCHelper47 serializes the list through its inherited array overload of
        // toXML. The array keeps the list's order, and the result is appended as a single child.
        PropDefVCHelper47 propDefHelper = new PropDefVCHelper47();
        PropDef47[] propDefArray = object.propDefs.toArray(new PropDef47[object.propDefs.size()]);
        element.appendChild(propDefHelper.toXML(propDefArray, doc));

        // The references element is appended even when both sets are empty, which gives an empty
        // "propSheetReferences" child. Its children are added after it is attached, which DOM
        // allows.
        Element propSheetReferencesElement = doc.createElement(PROP_SHEET_REFERENCES_ELEMENT);
        element.appendChild(propSheetReferencesElement);
        // Each reference carries exactly one attribute: sheets known by UUID get propSheetId, then
        // sheets known by handle get propSheetHandle. A def with two ids and one handle therefore
        // yields three propSheetReference elements, with the ids first.
        for (UUID propSheetId : object.propSheetIds) {
            Element propSheetReferenceElement = doc.createElement(PROP_SHEET_REFERENCE_ELEMENT);
            propSheetReferenceElement.setAttribute(PROP_SHEET_REFERENCE_ID_ATTRIBUTE, 
                    propSheetId.toString());
            propSheetReferencesElement.appendChild(propSheetReferenceElement);
        }
        for (PropSheetHandle propSheetHandle : object.propSheetHandles) {
            Element propSheetReferenceElement = doc.createElement(PROP_SHEET_REFERENCE_ELEMENT);
            propSheetReferenceElement.setAttribute(PROP_SHEET_REFERENCE_HANDLE_ATTRIBUTE, 
                    propSheetHandle.getHandle().toString());
            propSheetReferencesElement.appendChild(propSheetReferenceElement);
        }
        
        if (object.propSheetGroupHandle != null) {
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, object.propSheetGroupHandle.toString());
        }
        
        return element;
    }

    public String getObjectElementName() {
        return PROP_SHEET_DEF_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return PROP_SHEET_DEFS_ELEMENT;
    }
    
    public Class<PropSheetDef47> getPersistentClass() {
        return PropSheetDef47.class;
    }
}
