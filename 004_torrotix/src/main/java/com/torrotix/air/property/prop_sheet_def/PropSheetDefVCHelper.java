/*
 * Converts a versioned PropSheetDef to and from a DOM element in the XML store. toXML writes the
 * definition's attributes and a propDefs child with one propDef element per property definition.
 * Each propDef element carries the type, flags, pattern, default, allowed values and optional HTTP
 * lookup settings. toObject and toPropDef read that layout back and add PropDefs owned by the new
 * definition straight to its list. Handle attributes are parsed with
 * PropSheetVCHelper.getHandleAttribute, and setIfNotNull leaves null values out of the XML.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML of a versioned property sheet definition: its id, name, description, the references to
 * its template and group, and its property definitions, secure defaults in their encrypted form.
 */
public class PropSheetDefVCHelper extends XMLVCHelper<PropSheetDef> {

    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";

    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String TEMPLATE_HANDLE = "templatePropSheetDefHandle";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";

    public static final String PROP_DEF_ELEMENT = "propDef";
    public static final String PROP_DEFS_ELEMENT = "propDefs";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String PATTERN_ATTRIBUTE = "pattern";
    public static final String DEFAULT_VALUE_ELEMENT = "defaultValue";
    public static final String ALLOWED_VALUES_ELEMENT = "allowedValues";
    public static final String ALLOWED_VALUE_ELEMENT = "allowedValue";
    public static final String VALUE_ATTRIBUTE = "value";

    public static final String HTTP_ELEMENT = "httpPropInfo";
    public static final String HTTP_URL = "url";
    public static final String HTTP_USERNAME = "username";
    public static final String HTTP_PASSWORD = "password";
    public static final String HTTP_BASE_PATH = "basePath";
    public static final String HTTP_VALUE_KEY = "valueKey";
    public static final String HTTP_LABEL_KEY = "labelKey";
    public static final String HTTP_RESOLVE_URL = "resolveHttpValuesUrl";

    @Override
    public PropSheetDef toObject(Element element) {
        PropSheetDef result = new PropSheetDef();
        // Fields are assigned directly instead of through setters, so no changed() call happens
        // while the definition is being built.
        result.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        result.name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        result.description = getNullableStringAttribute(element, DESCRIPTION_ATTRIBUTE);
        result.templateHandle = PropSheetVCHelper.getHandleAttribute(element, TEMPLATE_HANDLE);
        result.propSheetGroupHandle = PropSheetVCHelper.getHandleAttribute(element, PROP_SHEET_GROUP_HANDLE);

        Element defsElement = DOMUtils.getFirstChild(element, PROP_DEFS_ELEMENT);
        if (defsElement != null) {
            for (Element defElement : DOMUtils.getChildElementList(defsElement, PROP_DEF_ELEMENT)) {
                // Adding to the list directly bypasses addPropDef, so no dirty mark is set and
                // same-named entries in the XML are all kept.
                result.propDefs.add(toPropDef(result, defElement));
            }
        }
        // marked versioned only now, so that building it ran no dirty interceptor
        result.versioned = true;
        // Cleared after everything has been read, so a loaded definition starts as unchanged.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    private PropDef toPropDef(PropSheetDef owner, Element element) {
        // The owner goes to the constructor, and the stored id is then put back with restoreId.
        PropDef result = new PropDef(owner, element.getAttribute(NAME_ATTRIBUTE));
        result.restoreId(getUUIDAttribute(element, ID_ATTRIBUTE));
        // A missing or empty type attribute leaves the type the constructor set. Otherwise valueOf
        // needs the exact enum constant name written by name() in toXML, and it throws
        // IllegalArgumentException on any other text.
        String type = element.getAttribute(TYPE_ATTRIBUTE);
        if (!type.isEmpty()) {
            result.setType(PropDef.PropDefType.valueOf(type));
        }
        result.setLabel(getNullableStringAttribute(element, LABEL_ATTRIBUTE));
        result.setDescription(getNullableStringAttribute(element, DESCRIPTION_ATTRIBUTE));
        // required is handed over just as getBooleanAttribute returns it, while hidden goes
        // through Boolean.TRUE.equals, so anything other than true becomes false.
        result.setRequired(getBooleanAttribute(element, REQUIRED_ATTRIBUTE));
        result.setHidden(Boolean.TRUE.equals(getBooleanAttribute(element, HIDDEN_ATTRIBUTE)));
        result.setPattern(getNullableStringAttribute(element, PATTERN_ATTRIBUTE));
        result.setRawDefaultValue(DOMUtils.getFirstChildText(element, DEFAULT_VALUE_ELEMENT));
        Element allowedElement = DOMUtils.getFirstChild(element, ALLOWED_VALUES_ELEMENT);
        if (allowedElement != null) {
            // Allowed values are added in document order, each with its value attribute and
            // optional label.
            for (Element valueElement : DOMUtils.getChildElementList(allowedElement, ALLOWED_VALUE_ELEMENT)) {
                result.addAllowedValue(valueElement.getAttribute(VALUE_ATTRIBUTE),
                        getNullableStringAttribute(valueElement, LABEL_ATTRIBUTE));
            }
        }
        Element httpElement = DOMUtils.getFirstChild(element, HTTP_ELEMENT);
        if (httpElement != null) {
            // The password goes through setEncryptedPassword, which matches the
            // getEncryptedPassword call that toXML uses to write it.
            HttpPropInfo info = new HttpPropInfo();
            info.setUrl(getNullableStringAttribute(httpElement, HTTP_URL));
            info.setUsername(getNullableStringAttribute(httpElement, HTTP_USERNAME));
            info.setEncryptedPassword(getNullableStringAttribute(httpElement, HTTP_PASSWORD));
            info.setBasePath(getNullableStringAttribute(httpElement, HTTP_BASE_PATH));
            info.setValueKey(getNullableStringAttribute(httpElement, HTTP_VALUE_KEY));
            info.setLabelKey(getNullableStringAttribute(httpElement, HTTP_LABEL_KEY));
            info.setResolveHttpValuesUrl(getNullableStringAttribute(httpElement, HTTP_RESOLVE_URL));
            result.setHttpPropInfo(info);
        }
        return result;
    }

    @Override
    public Element toXML(PropSheetDef object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.id.toString());
        setIfNotNull(element, NAME_ATTRIBUTE, object.name);
        setIfNotNull(element, DESCRIPTION_ATTRIBUTE, object.description);
        if (object.templateHandle != null) {
            element.setAttribute(TEMPLATE_HANDLE, object.templateHandle.toString());
        }
        if (object.propSheetGroupHandle != null) {
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, object.propSheetGroupHandle.toString());
        }
        // Only the definition's own property definitions are written, not those inherited from the
        // template, which stays a handle reference. The element is appended even when the list is
        // empty.
        Element defsElement = doc.createElement(PROP_DEFS_ELEMENT);
        for (PropDef propDef : object.propDefs) {
            // Resolves to the private PropDef overload below, not the public override.
            defsElement.appendChild(toXML(propDef, doc));
        }
        element.appendChild(defsElement);
        return element;
    }

    private Element toXML(PropDef propDef, Document doc) {
        Element element = doc.createElement(PROP_DEF_ELEMENT);
        element.setAttribute(ID_ATTRIBUTE, propDef.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, propDef.getName());
        // Written with name(), the form that valueOf in toPropDef parses back. required and hidden
        // are always written.
        element.setAttribute(TYPE_ATTRIBUTE, propDef.getType().name());
        setIfNotNull(element, LABEL_ATTRIBUTE, propDef.getLabel());
        setIfNotNull(element, DESCRIPTION_ATTRIBUTE, propDef.getDescription());
        element.setAttribute(REQUIRED_ATTRIBUTE, Boolean.toString(propDef.isRequired()));
        element.setAttribute(HIDDEN_ATTRIBUTE, Boolean.toString(propDef.isHidden()));
        setIfNotNull(element, PATTERN_ATTRIBUTE, propDef.getPattern());
        if (propDef.getRawDefaultValue() != null) {
            element.appendChild(createTextElement(doc, DEFAULT_VALUE_ELEMENT, propDef.getRawDefaultValue()));
        }
        // Written only when there are allowed values; toPropDef treats a missing element as none.
        if (!propDef.getAllowedValues().isEmpty()) {
            Element allowedElement = doc.createElement(ALLOWED_VALUES_ELEMENT);
            for (PropDefAllowedValue allowedValue : propDef.getAllowedValues()) {
                Element valueElement = doc.createElement(ALLOWED_VALUE_ELEMENT);
                valueElement.setAttribute(VALUE_ATTRIBUTE, allowedValue.getValue());
                setIfNotNull(valueElement, LABEL_ATTRIBUTE, allowedValue.getLabel());
                allowedElement.appendChild(valueElement);
            }
            element.appendChild(allowedElement);
        }
        // With no HTTP settings no element is written, and toPropDef then leaves the PropDef's
        // info unset.
        HttpPropInfo info = propDef.getHttpPropInfo();
        if (info != null) {
            Element httpElement = doc.createElement(HTTP_ELEMENT);
            setIfNotNull(httpElement, HTTP_URL, info.getUrl());
            setIfNotNull(httpElement, HTTP_USERNAME, info.getUsername());
            setIfNotNull(httpElement, HTTP_PASSWORD, info.getEncryptedPassword());
            setIfNotNull(httpElement, HTTP_BASE_PATH, info.getBasePath());
            setIfNotNull(httpElement, HTTP_VALUE_KEY, info.getValueKey());
            setIfNotNull(httpElement, HTTP_LABEL_KEY, info.getLabelKey());
            setIfNotNull(httpElement, HTTP_RESOLVE_URL, info.getResolveHttpValuesUrl());
            element.appendChild(httpElement);
        }
        return element;
    }

    /**
     * Keeps absent fields out of the XML instead of storing them as empty attributes.
     */
    private static void setIfNotNull(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    @Override
    public String getObjectElementName() {
        return PROP_SHEET_DEF_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEET_DEFS_ELEMENT;
    }

    @Override
    public Class<PropSheetDef> getPersistentClass() {
        return PropSheetDef.class;
    }
}
