package com.torrotix.air.vc;

import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The XML helpers of the versioned classes, by the class each one handles.
 */
public class VCHelperRegistry {

    private final Map<String, XMLVCHelper<?>> helpers = new LinkedHashMap<String, XMLVCHelper<?>>();

    public void registerHelper(XMLVCHelper<?> helper) {
        helpers.put(helper.getPersistentClass().getName(), helper);
    }

    /**
     * @return the helper registered under the class name, null if none
     */
    public XMLVCHelper<?> getHelper(String persistentClassName) {
        return helpers.get(persistentClassName);
    }

    /**
     * @return the helper of the nearest class or interface the given class descends from that has
     * one (classes first, then interfaces), null if none
     */
    public XMLVCHelper<?> getHelperForClass(Class<?> type) {
        XMLVCHelper<?> result = null;
        for (Class<?> c = type; c != null && result == null; c = c.getSuperclass()) {
            result = helpers.get(c.getName());
        }
        for (Class<?> c = type; c != null && result == null; c = c.getSuperclass()) {
            result = getHelperForInterfaces(c.getInterfaces());
        }
        return result;
    }

    private XMLVCHelper<?> getHelperForInterfaces(Class<?>[] interfaces) {
        XMLVCHelper<?> result = null;
        for (int i = 0; i < interfaces.length && result == null; i++) {
            result = helpers.get(interfaces[i].getName());
            if (result == null) {
                result = getHelperForInterfaces(interfaces[i].getInterfaces());
            }
        }
        return result;
    }
}
