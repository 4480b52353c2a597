/*
 * Converts a versioned PropSheet to and from a DOM element in the XML store. toXML writes the
 * sheet's identifying attributes and a propValues child with one propValue element per value.
 * toObject reads the same layout back, rebuilds each PropValue with PropValue.restore, links it to
 * the new sheet and marks the sheet clean. The element-name getters tell the base helper which tag
 * wraps one sheet and which wraps a collection of sheets. The definition helper also uses
 * getHandleAttribute to read its handle references.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML of a versioned property sheet: its id, name, the references to its definition,
 * template and group, and its own values, secure ones in their encrypted form.
 */
public class PropSheetVCHelper extends XMLVCHelper<PropSheet> {

    public static final String PROP_SHEET_ELEMENT = "propSheet";
    public static final String PROP_SHEETS_ELEMENT = "propSheets";

    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    public static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";
    public static final String TEMPLATE_HANDLE = "templatePropSheetHandle";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";

    public static final String PROP_VALUE_ELEMENT = "propValue";
    public static final String PROP_VALUES_ELEMENT = "propValues";
    public static final String VALUE_ELEMENT = "value";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String SECURE_ATTRIBUTE = "secure";

    @Override
    public PropSheet toObject(Element element) {
        PropSheet result = new PropSheet();
        // Only versioned sheets are kept in this XML, so every sheet read from it is flagged
        // versioned.
        result.versioned = true;
        result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        result.name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        result.propSheetDefId = getUUIDAttribute(element, PROP_SHEET_DEF_ID);
        // toXML leaves out null handle references, so a missing attribute here reads back as a
        // null handle.
        result.propSheetDefHandle = getHandleAttribute(element, PROP_SHEET_DEF_HANDLE);
        result.templateHandle = getHandleAttribute(element, TEMPLATE_HANDLE);
        result.propSheetGroupHandle = getHandleAttribute(element, PROP_SHEET_GROUP_HANDLE);

        // A missing propValues element leaves the sheet with no values instead of failing,
        // although toXML always writes one.
        Element valuesElement = DOMUtils.getFirstChild(element, PROP_VALUES_ELEMENT);
        if (valuesElement != null) {
            for (Element valueElement : DOMUtils.getChildElementList(valuesElement, PROP_VALUE_ELEMENT)) {
                // Boolean.TRUE.equals turns a missing or non-true secure flag into false. The text
                // of the value child is passed to restore as read, in the same form getRawValue
                // gave when writing.
                PropValue propValue = PropValue.restore(getUUIDAttribute(valueElement, ID_ATTRIBUTE),
                        valueElement.getAttribute(NAME_ATTRIBUTE),
                        DOMUtils.getFirstChildText(valueElement, VALUE_ELEMENT),
                        getNullableStringAttribute(valueElement, LABEL_ATTRIBUTE),
                        getNullableStringAttribute(valueElement, DESCRIPTION_ATTRIBUTE),
                        Boolean.TRUE.equals(getBooleanAttribute(valueElement, SECURE_ATTRIBUTE)));
                // Each value is linked back to the sheet being built as well as being added to its
                // list.
                propValue.setPropSheet(result);
                result.propValues.add(propValue);
            }
        }
        // Cleared last, after every field and value is set, so a sheet that has just been read
        // starts as unchanged.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    @Override
    public Element toXML(PropSheet object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        // The id is the only attribute always written and must be set. The optional attributes
        // below are written only when non-null.
        element.setAttribute(ID_ATTRIBUTE, object.id.toString());
        if (object.name != null) {
            element.setAttribute(NAME_ATTRIBUTE, object.name);
        }
        if (object.propSheetDefId != null) {
            element.setAttribute(PROP_SHEET_DEF_ID, object.propSheetDefId.toString());
        }
        if (object.propSheetDefHandle != null) {
            element.setAttribute(PROP_SHEET_DEF_HANDLE, object.propSheetDefHandle.toString());
        }
        if (object.templateHandle != null) {
            element.setAttribute(TEMPLATE_HANDLE, object.templateHandle.toString());
        }
        if (object.propSheetGroupHandle != null) {
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, object.propSheetGroupHandle.toString());
        }

        // The propValues element is appended even when the sheet has no values, and the values are
        // written in list order.
        Element valuesElement = doc.createElement(PROP_VALUES_ELEMENT);
        for (PropValue propValue : object.propValues) {
            Element valueElement = doc.createElement(PROP_VALUE_ELEMENT);
            valueElement.setAttribute(ID_ATTRIBUTE, propValue.getId().toString());
            valueElement.setAttribute(NAME_ATTRIBUTE, propValue.getName());
            // secure is always written as true or false. Label, description and the value child
            // are written only when non-null.
            valueElement.setAttribute(SECURE_ATTRIBUTE, Boolean.toString(propValue.isSecure()));
            if (propValue.getLabel() != null) {
                valueElement.setAttribute(LABEL_ATTRIBUTE, propValue.getLabel());
            }
            if (propValue.getDescription() != null) {
                valueElement.setAttribute(DESCRIPTION_ATTRIBUTE, propValue.getDescription());
            }
            if (propValue.getRawValue() != null) {
                valueElement.appendChild(createTextElement(doc, VALUE_ELEMENT, propValue.getRawValue()));
            }
            valuesElement.appendChild(valueElement);
        }
        element.appendChild(valuesElement);
        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_SHEET_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEETS_ELEMENT;
    }

    @Override
    public Class<PropSheet> getPersistentClass() {
        return PropSheet.class;
    }

    /**
     * @return the handle the attribute holds, null when it is absent or empty
     */
    public static Handle getHandleAttribute(Element element, String name) {
        // Parses the text written by Handle.toString in toXML. DOM getAttribute returns an empty
        // string for a missing attribute, so the single isEmpty test covers both the absent and
        // the empty case.
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : new Handle(value);
    }
}
