/*
 * Converts a component template to and from a DOM element for version-controlled XML storage.
 * toObject reads the template's attributes and fills defaults when the type or ignoreQualifiers
 * attribute is missing. It then either looks up the security resource by id or creates a new one,
 * and loads tag objects from the ids under the element's first child. toXML writes the same
 * attributes plus a tags element holding one tag child per tag id. Both directions share the
 * attribute name constants, so changing one changes the stored format for reading and writing
 * alike.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Helper used to marshal a {@link ComponentTemplate} object to and from a version
 * controlled XML file.
 *
 */
public class ComponentTemplateVCHelper extends XMLVCHelper<ComponentTemplate> {

    /**
     * Element names for a single template and for a collection of them, returned by
     * getObjectElementName and getObjectCollectionElementName.
     */
    public static final String COMPONENT_TEMPLATE_ELEMENT = "componentTemplate";
    public static final String COMPONENT_TEMPLATES_ELEMENT = "componentTemplates";

    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String IGNORE_QUALIFIER_ATTRIBUTE = "ignoreQualifiers";
    public static final String SOURCE_CONFIG_PLUGIN_NAME_ATTRIBUTE = "sourceConfigPluginName";
    public static final String ACTIVE_ATTRIBUTE = "active";
    public static final String DATE_CREATED_ATTRIBUTE = "dateCreated";
    public static final String USER_ID_ATTRIBUTE = "userId";
    
    public static final String TAGS_ELEMENT_NAME = "tags";
    public static final String TAG_ELEMENT_NAME = "tag";
    
    /**
     * The component type is stored under the plain attribute name "type", not a name ending in
     * _ATTRIBUTE like the others.
     */
    public static final String COMPONENT_TYPE_ATTRIBUTE_NAME = "type";

    
    @Override
    public ComponentTemplate toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        // DOM getAttribute returns an empty string for an absent attribute, so a missing or
        // malformed id makes UUID.fromString throw IllegalArgumentException here.
        UUID id = UUID.fromString(idString);
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String componentType = element.getAttribute(COMPONENT_TYPE_ATTRIBUTE_NAME);
        // Under the DOM contract an absent attribute comes back as "", so the empty check is the
        // one that applies.
        if (componentType == null || componentType.equals("")) {
            // older documents carry no type; treat them as standard
            componentType = Component.ComponentType.STANDARD.toString();
        }
        String userId = element.getAttribute(USER_ID_ATTRIBUTE);

        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);
        SecurityResource resource = null;
        
        // A missing ignoreQualifiers attribute leaves the value at 0. A present but non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        String ignoreQualifiersString = element.getAttribute(IGNORE_QUALIFIER_ATTRIBUTE);
        int ignoreQualifiers = 0;
        if (!StringUtils.isEmpty(ignoreQualifiersString)) {
            ignoreQualifiers = Integer.parseInt(ignoreQualifiersString);
        }
        
        // check for resourceId - if not present, create it
        if (StringUtils.isEmpty(resourceId)) {
            // With no resourceId, a new resource is created with the type registered for
            // ComponentTemplate and named after the template. toXML writes the template's security
            // resource id, so a document saved again carries an id.
            SecurityResourceType type = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(ComponentTemplate.class);
            resource = SecurityConfiguration.getResourceFactory().createResource(type, name);
        } else {
            // check for resourceId - if present, try to find it and attach to component template.
            resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceId);
        }
        
        ComponentTemplate result = new ComponentTemplate(resource, id);
        
        // The type string must match an enum constant name exactly, such as STANDARD, or valueOf
        // throws IllegalArgumentException.
        result.type = Component.ComponentType.valueOf(componentType);
        result.name = name;
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.sourceConfigPluginName = element.getAttribute(SOURCE_CONFIG_PLUGIN_NAME_ATTRIBUTE);
        // getBooleanAttribute and getLongAttribute are helpers inherited from XMLVCHelper.
        result.active = getBooleanAttribute(element, ACTIVE_ATTRIBUTE);
        result.dateCreated = getLongAttribute(element, DATE_CREATED_ATTRIBUTE);
        result.userId = userId;
        result.ignoreQualifiers = ignoreQualifiers;

        // Tags
        List<UUID> tagIds = new ArrayList<UUID>();
        // Only the first child element is read as the tags container. This matches toXML, which
        // appends the tags element as the only child.
        List<Element> childElements = getVCDOMFactory().getChildElementList(element);
        if (childElements != null && !childElements.isEmpty()) {
            List<Element> tagElements = getVCDOMFactory().getChildElementList(childElements.get(0));
            if (tagElements != null) {
                for (Element tagElement : tagElements) {
                    // Each tag child supplies one id, and a malformed id throws from
                    // UUID.fromString.
                    String tagIdStr = getVCDOMFactory().getAttribute(tagElement, ID_ATTRIBUTE);
                    UUID tagId = UUID.fromString(tagIdStr);
                    tagIds.add(tagId);
                }
                
                // With an empty tags element the tag factory is not called, and result.tags stays
                // as the constructor set it.
                if (!tagIds.isEmpty()) {
                    List<Tag> tags = getTagFactory().getTagsForIds(tagIds);
                    result.tags = tags;
                }
            }
        }

        return result;
    }

    @Override
    public Element toXML(ComponentTemplate object, Document doc) {
        // The element name comes from getObjectElementName, the same name the collection handling
        // expects for each entry.
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(COMPONENT_TYPE_ATTRIBUTE_NAME, object.getComponentType().toString());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        element.setAttribute(SOURCE_CONFIG_PLUGIN_NAME_ATTRIBUTE, object.sourceConfigPluginName);
        element.setAttribute(ACTIVE_ATTRIBUTE, Boolean.toString(object.active));
        element.setAttribute(DATE_CREATED_ATTRIBUTE, Long.toString(object.dateCreated));
        element.setAttribute(USER_ID_ATTRIBUTE, object.userId);
        element.setAttribute(IGNORE_QUALIFIER_ATTRIBUTE, Integer.toString(object.ignoreQualifiers));

        // Tags
        Element tagsElement = doc.createElement(TAGS_ELEMENT_NAME);
        for (Tag tag : object.getTags()) {
            Element tagElement = doc.createElement(TAG_ELEMENT_NAME);
            tagElement.setAttribute(ID_ATTRIBUTE, tag.getId().toString());
            tagsElement.appendChild(tagElement);
        }
        element.appendChild(tagsElement);

        return element;
    }
    
    @Override
    public String getObjectElementName() {
        return COMPONENT_TEMPLATE_ELEMENT;
    }
    
    public String getObjectCollectionElementName() {
        return COMPONENT_TEMPLATES_ELEMENT;
    }

    /**
     * Tells the generic version-control layer which class this helper marshals.
     */
    public Class<ComponentTemplate> getPersistentClass() {
        return ComponentTemplate.class;
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
