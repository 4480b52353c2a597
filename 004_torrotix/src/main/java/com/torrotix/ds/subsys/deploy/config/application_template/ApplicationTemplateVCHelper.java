/*
 * Turns an ApplicationTemplate into a DOM element and back for versioned XML storage. toXML writes
 * the scalar fields as attributes and each tag requirement as a componentTag child under one
 * componentTags element. toObject reads the same names back and resolves the security resource,
 * notification scheme and tags by id through factories. Because it sits in the same package, it
 * reads and assigns the template's protected fields directly. This skips the setters' permission
 * checks, name validation and dirty marking, so a loaded template starts clean.
 */
package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.TagRequirement.TagRequirementType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * @see ApplicationTemplate
 *
 */
public class ApplicationTemplateVCHelper extends XMLVCHelper<ApplicationTemplate> {
    //----------------------------------------------------------------------------------------------
    // Statics
    //----------------------------------------------------------------------------------------------
    public static final String APPLICATION_TEMPLATE_ELEMENT = "applicationTemplate";
    /**
     * Name of the wrapping element, returned by getObjectCollectionElementName.
     */
    public static final String APPLICATION_TEMPLATES_ELEMENT = "applicationTemplates";
    public static final String COMPONENT_TAGS_ELEMENT_NAME = "componentTags";
    public static final String COMPONENT_TAG_ELEMENT_NAME = "componentTag";
    /**
     * Used both for the template's own id and for each componentTag's tag id.
     */
    public static final String ID_ATTRIBUTE = "id";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String DATE_CREATED_ATTRIBUTE = "dateCreated";
    public static final String USER_ID_ATTRIBUTE = "userId";
    public static final String NOTIFICATION_ID_ATTRIBUTE = "notificationSchemeId";
    public static final String ENFORCE_COMPLETE_SNAPSHOTS_ATTRIBUTE = "enforceCompleteSnapshots";
    public static final String TAG_REQUIREMENT_NUMBER_ATTRIBUTE = "number";
    public static final String TAG_REQUIREMENT_TYPE_ATTRIBUTE = "type";
    public static final String VERSION_ATTRIBUTE = "version";
    
    //----------------------------------------------------------------------------------------------
    // Public
    //----------------------------------------------------------------------------------------------
    @Override
    public ApplicationTemplate toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        // UUID.fromString throws IllegalArgumentException when the attribute is absent, since DOM
        // getAttribute then returns an empty string.
        UUID id = UUID.fromString(idString);
        
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String userId = element.getAttribute(USER_ID_ATTRIBUTE);
        // This value is tested for null below, and a scheme is resolved only when an id is
        // present.
        UUID notificationSchemeId = getUUIDAttribute(element, NOTIFICATION_ID_ATTRIBUTE);
        Boolean enforceCompleteSnapshots = getBooleanAttribute(element, ENFORCE_COMPLETE_SNAPSHOTS_ATTRIBUTE);
        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);
        
        SecurityResource resource = null;
        // With no stored resource id, a fresh resource is created, named after the template, of
        // the type mapped for ApplicationTemplate. Otherwise the existing resource is fetched by
        // id.
        if (StringUtils.isEmpty(resourceId)) {
            SecurityResourceType type = SecuritySchemaHelper.getInstance()
                .getResourceTypeForSecuredClass(ApplicationTemplate.class);
            resource = SecurityConfiguration.getResourceFactory().createResource(type, name);
        }
        else {
            resource = SecurityConfiguration.getResourceFactory().getResourceById(resourceId);
        }
        
        // This constructor clears the dirty flag, and the direct field assignments below leave it
        // clear.
        ApplicationTemplate result = new ApplicationTemplate(resource, id);
        
        // Assigned directly, so the stored name is neither trimmed, length-checked nor tested for
        // duplicates.
        result.name = name;
        result.userId = userId;
        // DOM getAttribute returns an empty string for a missing attribute, so an absent
        // description loads as "" rather than null.
        result.description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        result.enforceCompleteSnapshots = enforceCompleteSnapshots;
        result.dateCreated = getLongAttribute(element, DATE_CREATED_ATTRIBUTE);
        
        if (notificationSchemeId != null) {
            NotificationScheme scheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
            result.notificationScheme = scheme;
        }
       
        Set<TagRequirement> tagRequirements = new HashSet<TagRequirement>();
        Element tagsElement = getVCDOMFactory().getFirstChild(element, COMPONENT_TAGS_ELEMENT_NAME);
        // Gets the componentTag children of the componentTags element; the null check below
        // handles the case where none are returned.
        List<Element> elements = getVCDOMFactory().getChildElementList(
                tagsElement, COMPONENT_TAG_ELEMENT_NAME);
        if (elements != null) {
            for (Element tagElement : elements) {
                UUID tagId = getUUIDAttribute(tagElement, ID_ATTRIBUTE);
                Integer number = getIntegerAttribute(tagElement, TAG_REQUIREMENT_NUMBER_ATTRIBUTE);
                // valueOf needs the exact constant name, such as "GREATER_THAN", which is what
                // toXML writes. Any other text throws IllegalArgumentException.
                TagRequirementType type = TagRequirementType.valueOf(
                        tagElement.getAttribute(TAG_REQUIREMENT_TYPE_ATTRIBUTE));
                Tag tag = getTagFactory().getTagForId(tagId);
                tagRequirements.add(new TagRequirement(tag, number, type));
            }
            
            // An empty list keeps the set created by the constructor. Requirements equal by tag,
            // type and number collapse here.
            if (!tagRequirements.isEmpty()) {
                result.tagRequirements = tagRequirements;
            }
        }
        
        return result;
    }

    @Override
    public Element toXML(ApplicationTemplate object, Document doc) {
        // The element is named by getObjectElementName, so toXML and toObject agree on
        // "applicationTemplate".
        Element element = doc.createElement(getObjectElementName());
        
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, object.name);
        // Writing the resource id lets toObject reuse the same resource instead of creating a new
        // one.
        element.setAttribute(RESOURCE_ID_ATTRIBUTE, object.getSecurityResourceId());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, object.description);
        // Long.toString unboxes the creation time; toObject reads it back with getLongAttribute.
        element.setAttribute(DATE_CREATED_ATTRIBUTE, Long.toString(object.dateCreated));
        element.setAttribute(USER_ID_ATTRIBUTE, object.userId);
        element.setAttribute(ENFORCE_COMPLETE_SNAPSHOTS_ATTRIBUTE, 
                Boolean.toString(object.enforceCompleteSnapshots));
        
        String notificationSchemeId = null;
        if (object.getNotificationScheme() != null) {
            notificationSchemeId = object.getNotificationScheme().getId().toString();
        }
        
        // notificationSchemeId is left null when the template has no scheme.
        element.setAttribute(NOTIFICATION_ID_ATTRIBUTE, notificationSchemeId);
        
        Set<TagRequirement> tagRequirements = object.getTagRequirements();
        Element tagsElement = doc.createElement(COMPONENT_TAGS_ELEMENT_NAME);
        for (TagRequirement tagRequirement : tagRequirements) {
            Element tagElement = doc.createElement(COMPONENT_TAG_ELEMENT_NAME);
            Tag tag = tagRequirement.getTag();
            int number = tagRequirement.getNumber();
            TagRequirementType type = tagRequirement.getType();
            
            tagElement.setAttribute(ID_ATTRIBUTE, tag.getId().toString());
            tagElement.setAttribute(TAG_REQUIREMENT_NUMBER_ATTRIBUTE, Integer.toString(number));
            // Writes the enum constant name, for example "EQUALS", which toObject passes back to
            // valueOf.
            tagElement.setAttribute(TAG_REQUIREMENT_TYPE_ATTRIBUTE, type.toString());
            tagsElement.appendChild(tagElement);
        }
        
        // Appended even when there are no requirements, so each written template carries a
        // componentTags element.
        element.appendChild(tagsElement);
        
        return element;
    }

    public String getObjectCollectionElementName() {
        // Plural element name for a collection of templates, alongside the single-item name below.
        return APPLICATION_TEMPLATES_ELEMENT;
    }

    @Override
    public String getObjectElementName() {
        return APPLICATION_TEMPLATE_ELEMENT;
    }

    /**
     * Tells the versioning framework which class this helper reads and writes.
     */
    public Class<ApplicationTemplate> getPersistentClass() {
        return ApplicationTemplate.class;
    }
    
    //----------------------------------------------------------------------------------------------
    // Private
    //----------------------------------------------------------------------------------------------
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
    
    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
}
