/*
 * Writes a PropSheetGroup47 as a "propSheetGroup" element carrying its id. It has a "propSheets"
 * child with one "propSheet" element per sheet handle and a "propSheetDefs" child with one
 * "propSheetDef" element per definition handle. Both wrapper children are always present, and each
 * is empty when its set is empty. Reading back throws UnsupportedOperationException.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropSheetGroupVCHelper47 extends XMLVCHelper<PropSheetGroup47> {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    
    public static final String PROP_SHEET_GROUP_ELEMENT = "propSheetGroup";
    public static final String PROP_SHEET_GROUPS_ELEMENT = "propSheetGroups";
    public static final String ID_ATTRIBUTE = "id";
    
    /**
     * These tags match the ones PropSheetVCHelper47 and PropSheetDefVCHelper47 use for full
     * objects ("propSheet", "propSheetDefs", "propSheetDef"), but here each element carries only a
     * handle attribute.
     */
    public static final String PROP_SHEETS_ELEMENT = "propSheets";
    public static final String PROP_SHEET_ELEMENT = "propSheet";
    public static final String PROP_SHEET_HANDLE_ATTRIBUTE = "propSheetHandle";
    
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEF_HANDLE_ATTRIBUTE = "propSheetDefHandle";
    
    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************
    
    /** 
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toObject(org.w3c.dom.Element)
     * @param element
     * @return
     */
    @Override
    public PropSheetGroup47 toObject(Element element) {
        throw new UnsupportedOperationException();
    }
    
    /** 
     * @see com.torrotix.air.vc.xml.XMLVCHelper#toXML(java.lang.Object, org.w3c.dom.Document)
     * @param object
     * @param doc
     * @return
     */
    @Override
    public Element toXML(PropSheetGroup47 object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        
        // The id is the UUID generated when the group was constructed, in its standard string
        // form.
        element.setAttribute(ID_ATTRIBUTE, object.id.toString());
        
        Element propSheetsElement = doc.createElement(PROP_SHEETS_ELEMENT);
        // Each handle is written through its toString. A group with handles A and B produces two
        // propSheet elements whose order follows HashSet iteration, not the order in which the
        // handles were added.
        for (Handle handle : object.propSheetHandles) {
            Element propSheetElement = doc.createElement(PROP_SHEET_ELEMENT);
            propSheetElement.setAttribute(PROP_SHEET_HANDLE_ATTRIBUTE, handle.toString());
            propSheetsElement.appendChild(propSheetElement);
        }
        element.appendChild(propSheetsElement);
        
        Element propSheetDefsElement = doc.createElement(PROP_SHEET_DEFS_ELEMENT);
        for (Handle handle : object.propSheetDefHandles) {
            Element propSheetDefElement = doc.createElement(PROP_SHEET_DEF_ELEMENT);
            propSheetDefElement.setAttribute(PROP_SHEET_DEF_HANDLE_ATTRIBUTE, handle.toString());
            propSheetDefsElement.appendChild(propSheetDefElement);
        }
        element.appendChild(propSheetDefsElement);
        
        return element;
    }
    
    public String getObjectElementName() {
        return PROP_SHEET_GROUP_ELEMENT;
    }
    
    public String getObjectCollectionElementName() {
        return PROP_SHEET_GROUPS_ELEMENT;
    }
    
 
    public Class<PropSheetGroup47> getPersistentClass() {
        return PropSheetGroup47.class;
    }
}
