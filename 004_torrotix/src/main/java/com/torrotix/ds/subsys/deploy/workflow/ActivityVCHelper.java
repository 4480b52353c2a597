/*
 * Serializes an Activity tree to DOM elements and rebuilds it from them. toXML writes the id, name
 * and concrete class name as attributes, then a properties element with one property per name,
 * encrypting values marked secure, then a children element built by recursing through the same
 * method. toObject reverses this: it loads the class by name, calls its public constructor taking
 * a UUID, restores the name and properties, registers the secure ones again, then recurses into
 * each child element and links each child to its parent.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActivityVCHelper
extends XMLVCHelper<Activity> {
    public static final String ACTIVITY_ELEMENT = "activity";
    public static final String CHILDREN_ELEMENT = "children";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String CLASS_ATTRIBUTE = "class";
    public static final String PROPERTIES_ELEMENT = "properties";
    public static final String PROPERTY_ELEMENT = "property";
    public static final String PROPERTY_NAME_ATTRIBUTE = "name";
    public static final String PROPERTY_VALUE_ATTRIBUTE = "value";
    public static final String PROPERTY_SECURE_ATTRIBUTE = "secure";
    
    @Override
    public Activity toObject(Element element) {
        Activity result;
        
        // Get the constructor(UUID) for the activity class
        String className = element.getAttribute(CLASS_ATTRIBUTE);
        Class<?> clazz;
        
        try {
            // The class name comes from the XML, so the named class must be on the classpath. If
            // it is not an Activity, the cast at newInstance fails inside the wrapped try below.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to find class " + className, e);
        }

        Constructor<?> constructor;
        
        try {
            // getConstructor finds only public constructors, so an Activity subclass without a
            // public constructor taking a UUID cannot be restored.
            constructor = clazz.getConstructor(UUID.class);
        }
        catch (SecurityException e) {
            throw new RuntimeException("Error finding a constructor(UUID) for " + className, e);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException("Unable to find constructor(UUID) for " + className, e);
        }
        
        // Instantiate the activity object
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        
        try {
            // Any failure from the constructor, including a ClassCastException when the class is
            // not an Activity, is rethrown as a RuntimeException that names the class.
            result = (Activity) constructor.newInstance(id);
        } catch (Exception e) {
            throw new RuntimeException("Error creating an instance of " + className, e);
        }
        
        // set the name
        result.setName(element.getAttribute(NAME_ATTRIBUTE));
        
        // add the properties
        Element propertiesElement = getVCDOMFactory().getFirstChild(element, PROPERTIES_ELEMENT);
        List<Element> propertyElementList = getVCDOMFactory().getChildElementList(propertiesElement, PROPERTY_ELEMENT);
        
        for (Element propertyElement : propertyElementList) {
            String propName = propertyElement.getAttribute(PROPERTY_NAME_ATTRIBUTE);
            String propValue = propertyElement.getAttribute(PROPERTY_VALUE_ATTRIBUTE);
            
            boolean secure = false;
            // DOM getAttribute returns an empty string for a missing attribute, so an absent
            // attribute means not secure. Boolean.valueOf gives true only for "true" in any letter
            // case, so values such as "yes" or "1" also count as not secure.
            String propSecureString = propertyElement.getAttribute(PROPERTY_SECURE_ATTRIBUTE);
            if (!StringUtils.isEmpty(propSecureString)) {
                secure = Boolean.valueOf(propSecureString);
            }
            
            if (secure) {
                result.registerSecureProperty(propName);
            }
            
            // The value is stored as read; for secure properties that is the encrypted text toXML
            // wrote, which Activity keeps as the stored form of a restored secure value.
            result.setProperty(propName, propValue);
        }
        
        // add the children
        Element childrenElement = getVCDOMFactory().getFirstChild(element, getObjectCollectionElementName());
        // Leaf activities are written without a children element, so its absence is expected and
        // leaves the activity with no children.
        if (childrenElement != null) {
            List<Element> childElementList = getVCDOMFactory().getChildElementList(childrenElement, getObjectElementName());
            
            for (Element child : childElementList) {
                Activity childActivity = toObject(child);
                
                // Each child gets its parent set before it is added, so the rebuilt tree is linked
                // in both directions.
                childActivity.setParentActivity(result);
                
                result.addChild(childActivity);
            }
        }
        
        return result;
    }
    
    @Override
    public Element toXML(Activity target, Document doc) {
        // The class attribute holds the runtime class name that toObject later passes to
        // Class.forName, so renaming or moving an Activity subclass stops XML written under the
        // old name from loading.
        Element result = doc.createElement(getObjectElementName());
        
        // add the id
        result.setAttribute(ID_ATTRIBUTE, target.getId().toString());
        
        // add the name
        result.setAttribute(NAME_ATTRIBUTE, target.getName());
        
        // add the class name
        result.setAttribute(CLASS_ATTRIBUTE, target.getClass().getName());
        
        // properties
        Element propertiesElement = doc.createElement(PROPERTIES_ELEMENT);
        
        for (String propName : target.getPropertyNames()) {
            String propValue = target.getProperty(propName);
            Element propertyElement;

            // encrypt secure properties
            propertyElement = doc.createElement(PROPERTY_ELEMENT);
            if (target.isPropertySecure(propName)) {
                propertyElement.setAttribute(PROPERTY_SECURE_ATTRIBUTE, Boolean.TRUE.toString());
                try {
                    // The isEncrypted check keeps a value that is already encrypted, such as a
                    // secure property restored by toObject, from being encrypted a second time.
                    // Any encryption failure aborts the whole conversion.
                    if (!CryptStringUtil.isEncrypted(propValue)) {
                        propValue = CryptStringUtil.encrypt(propValue);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Error encrypting a property on converting an activity to XML", e);
                }
            }

            propertyElement.setAttribute(PROPERTY_NAME_ATTRIBUTE, propName);
            propertyElement.setAttribute(PROPERTY_VALUE_ATTRIBUTE, propValue);

            propertiesElement.appendChild(propertyElement);
        }
        
        result.appendChild(propertiesElement);
        
        // add the children
        List<Activity> children = target.getChildren();
        
        // An empty child list produces no children element rather than an empty one.
        if (!children.isEmpty()) {
            Element childrenElement = doc.createElement(getObjectCollectionElementName());
            
            for (Activity child : children) {
                Element childElement = toXML(child, doc);
                
                childrenElement.appendChild(childElement);
            }
            
            result.appendChild(childrenElement);
        }
        
        return result;
    }
    
    @Override
    public String getObjectElementName() {
        return ACTIVITY_ELEMENT;
    }

    public String getObjectCollectionElementName() {
        return CHILDREN_ELEMENT;
    }

    public Class<Activity> getPersistentClass() {
        return Activity.class;
    }
    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }
}
