/*
 * Base for workflow steps that run a child process, whose properties meant for that process are
 * stored under keys starting with "p:". Every property getter strips that prefix before returning.
 * The variant that takes a child process first drops prefixed entries that the child's property
 * sheet does not define, then strips the prefix.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.process.BaseProcess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractRunProcessActivity extends Activity {
    private static final long serialVersionUID = 0L;
    
    public static final String PROP_PREFIX = "p:";

    public AbstractRunProcessActivity(UUID id) {
        super(id);
    }

    public AbstractRunProcessActivity(String name) {
        super(name);
    }

    /**
     * Renamed entries go into a separate map and are added after the loop, because putting into
     * the map while iterating its entry set would break the iterator. For example, "p:port"
     * becomes "port". If a plain "port" key already exists, the prefixed value overwrites it
     * because putAll runs last.
     */
    private void cleanPropertyPrefixes(Map<String, String> properties) {
        Map<String, String> newEntries = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            
            String key = entry.getKey();
            if (key.startsWith(PROP_PREFIX)) {
                String newKey = key.substring(PROP_PREFIX.length());
                newEntries.put(newKey, entry.getValue());
                it.remove();
            }
        }
        properties.putAll(newEntries);
    }

    /**
     * Only prefixed keys are checked against the child's definitions; unprefixed entries are
     * always kept.
     */
    private void filterOutUnneededPropertyReferences(BaseProcess childProcess,
        Map<String, String> properties) {
        
        PropSheetDef childPropDefs = childProcess.getPropSheetDef();
        
        Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String propName = entry.getKey();
            if (propName.startsWith(PROP_PREFIX)) {
                String normalizedPropName = propName.substring(PROP_PREFIX.length());
                if (childPropDefs.getPropDef(normalizedPropName) == null) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Filtering must come before cleaning, since the filter only tests prefixed keys. With a child
     * defining "port", "p:port" survives as "port" while an undefined "p:debug" is dropped.
     */
    public Map<String, String> getProperties(BaseProcess childProcess) {
        Map<String, String> result = super.getProperties();
        filterOutUnneededPropertyReferences(childProcess, result);
        cleanPropertyPrefixes(result);
        return result;
    }
    
    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = super.getProperties();
        cleanPropertyPrefixes(result);
        return result;
    }
    
    @Override
    public Map<String, String> getRawProperties() {
        Map<String, String> result = super.getRawProperties();
        cleanPropertyPrefixes(result);
        return result;
    }
    
    @Override
    public Map<String, String> getSafeProperties() {
        Map<String, String> result = super.getSafeProperties();
        cleanPropertyPrefixes(result);
        return result;
    }
}
