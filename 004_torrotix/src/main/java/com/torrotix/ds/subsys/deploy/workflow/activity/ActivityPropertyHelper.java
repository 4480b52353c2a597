package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.air.plugin.runtime.InsecureOnlyPropertyResolver;
import com.torrotix.air.plugin.runtime.PluginPropertyProvider;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resolves property references against a PropertyContext. Iteration properties are read from the
 * execution context's runtime data and staged on the context, then reset after each resolve call,
 * except getInsecureOnlyResolvedProperty.
 */
public class ActivityPropertyHelper {
    private final PropertyContext context;
    private final ExecutionContext executionContext;
    
    /**
     * Merges into the stored iteration data: values passed in replace entries with the same name.
     * Secure values only accumulate and are never removed.
     */
    public static void setIterationProperties(ExecutionContext context, 
                                              Map<String, String> iterationProperties,
                                              Set<String> securePropertyValues) {
        HashMap<String, String> finalProperties = new HashMap<String, String>();
        HashSet<String> finalSecureValues = new HashSet<String>();
        // Start from any existing iteration properties; the passed in properties override
        // same named entries
        Serializable existingProperties = context.getRuntimeDataEntry("iterationProperties");
        if (existingProperties != null) {
            finalProperties.putAll((Map<String, String>) existingProperties);
        }
        finalProperties.putAll(iterationProperties);
        
        Serializable existingSecureValues = context.getRuntimeDataEntry("iterationSecureValues");
        if (existingSecureValues != null) {
            finalSecureValues.addAll((HashSet<String>) existingSecureValues);
        }
        if (securePropertyValues != null) {
            finalSecureValues.addAll(securePropertyValues);
        }
        
        context.setRuntimeDataEntry("iterationProperties", finalProperties);
        context.setRuntimeDataEntry("iterationSecureValues", finalSecureValues);

        // Build the properties to be traced, masking secure values
        try {
            JSONObject traceIterationProperties = new JSONObject();
            for (String key : finalProperties.keySet()) {
                // Masking is by value. Any property whose value equals a secure value shows as
                // "****", even if that property itself is not secure.
                if (finalSecureValues.contains(finalProperties.get(key))) {
                    traceIterationProperties.put("iteration/"+key, "****");
                }
                else {
                    traceIterationProperties.put("iteration/"+key, finalProperties.get(key));
                }
            }
            context.setRuntimeProperty("traceIterationProperties", traceIterationProperties.toString());
        }
        catch (JSONException e) {
            throw new RuntimeException("Failed to store iteration properties on the trace", e);
        }
    }
    /**
     * A prefix such as "env" turns the name "host" into "env/host". A null or empty prefix leaves
     * names unchanged.
     */
    public static void setIterationProperties(ExecutionContext context, 
                                              PropSheet propSheet,
                                              String prefix) {
        Map<String,String> propertyMap = new HashMap<String,String>();
        Set<String> securePropertyValues = new HashSet<String>();
        
        for (PropValue propValue : propSheet.getPropValueList()) {
            String propName = propValue.getName();
            if (!StringUtils.isEmpty(prefix)) {
                propName = prefix + "/" + propName;
            }
            if (propValue.isSecure()) {
                // Secure values are recorded by their value, not by name.
                securePropertyValues.add(propValue.getValue());
            }
            propertyMap.put(propName, propValue.getValue());
        }
        setIterationProperties(context, propertyMap, securePropertyValues);
    }
    
    public ActivityPropertyHelper(PropertyContext context, ExecutionContext executionContext) {
        this.context = context;
        this.executionContext = executionContext;
    }
    public ActivityPropertyHelper(ExecutionContext executionContext) {
        this.executionContext = executionContext;
        this.context = PropertyContextHelper.getInstance().getPropertyContext(executionContext);
    }
    
    /**
     * Get a insecure only, fully resolved property value from the provided string.  Only if
     * the property is insecure will it be returned.  If it is secure an IllegalArgumentException
     * will be thrown.
     * @throws IllegalArgumentException if any secure properties are requested
     */
    public String getInsecureOnlyResolvedProperty(String value)
            throws IllegalArgumentException {
        // This call does not reset the staged extra properties afterwards, so they stay on the
        // context.
        stagePropertyContextForResolution();
        SecurePropMap secureMap = this.context.getPropertyResolutionMap();
        Map<String, String> resolutionMap = secureMap.getUnmodifiableInsecureInnerMap();
        
        // Use the built resolution map on a new resolver using only insecure properties
        // this will throw an exception if any secure properties are used in the value
        Set<String> secureKeys = secureMap.getSecureKeys();
        // The provider sees only insecure values. The resolver is given the secure keys so that
        // referencing one throws.
        PluginPropertyProvider provider = new DefaultPluginPropertyProvider(resolutionMap, null, null);
        InsecureOnlyPropertyResolver resolver = new InsecureOnlyPropertyResolver(provider, secureKeys);
        return resolver.resolve(value);
    }
    
    public String getResolvedProperty(String value) {
        String result = null;
        
        try {
            // The finally block resets the extras even on failure, so iteration values do not leak
            // into later lookups on the same context.
            stagePropertyContextForResolution();
            
            result = this.context.getResolvedProperty(value);
        }
        finally {
            // Clear the context iteration values, so they are not inherited elsewhere
            this.context.setExtraProperties(new HashMap<String, String>());
            this.context.setExtraSecureValues(new HashSet<String>());
        }
        return result;
    }
    
    public String getResolvedProperty(String value, boolean enforceResolution) {
        String result = null;
        
        try {
            stagePropertyContextForResolution();
            
            result = this.context.getResolvedProperty(value, enforceResolution);
        }
        finally {
            // Clear the context iteration values, so they are not inherited elsewhere
            this.context.setExtraProperties(new HashMap<String, String>());
            this.context.setExtraSecureValues(new HashSet<String>());
        }
        return result;
    }
    
    public Map<String, String> getResolvedProperties(Map<String, String> properties) {
        Map<String, String> result = null;
        
        try {
            Map<String, String> finalMap = stagePropertyContextForResolution();
            // Caller entries override staged "iteration/" entries with the same key.
            finalMap.putAll(properties);
    
            result = this.context.getResolvedProperties(finalMap);
        }
        finally {
            // Clear the context iteration values, so they are not inherited elsewhere
            this.context.setExtraProperties(new HashMap<String, String>());
            this.context.setExtraSecureValues(new HashSet<String>());
        }
        return result;
    }

    public Map<String, String> getResolvedProperties(Map<String, String> properties, boolean enforceResolution) {
        Map<String, String> result = null;
        
        try {
            Map<String, String> finalMap = stagePropertyContextForResolution();
            finalMap.putAll(properties);
    
            result = this.context.getResolvedProperties(finalMap, enforceResolution);
        }
        finally {
            // Clear the context iteration values, so they are not inherited elsewhere
            this.context.setExtraProperties(new HashMap<String, String>());
            this.context.setExtraSecureValues(new HashSet<String>());
        }
        return result;
    }
    /**
     * Returns a new set; changing it does not alter the stored data.
     */
    public Set<String> getIterationSecureValues() {
        Set<String> result = new HashSet<String>();
        // Collect any existing iteration secure values
        Serializable existingSecureValues = executionContext.getRuntimeDataEntry("iterationSecureValues");
        if (existingSecureValues != null) {
            result.addAll((HashSet<String>) existingSecureValues);
        }
        return result;
    }
    /**
     * Example: iteration data {host=h1} becomes "iteration/host"=h1. Without iteration data, the
     * context's extra properties are not replaced, but its extra secure values always are.
     */
    private Map<String, String> stagePropertyContextForResolution() {
        Map<String, String> result = new HashMap<String, String>();
        
        // Add any iteration properties to the context extra property map, so that they can be found
        // by nested context lookups.  Prefix them with iteration/, so that they can be resolved
        // explicitly as $p{iteration/prop}.
        Serializable existingProperties = executionContext.getRuntimeDataEntry("iterationProperties");
        if (existingProperties != null) {
            Map<String, String> unprefixedExtraProperties = (Map<String, String>) existingProperties;
            Map<String,String> finalExtraProperties = new HashMap<String,String>();
            for (String key : unprefixedExtraProperties.keySet()) {
                finalExtraProperties.put("iteration/" + key, unprefixedExtraProperties.get(key));
            }
            context.setExtraProperties(finalExtraProperties);
            result.putAll(finalExtraProperties);
            
        }
        // Add any iteration secure property values to the context secure value set
        context.setExtraSecureValues(getIterationSecureValues());
        return result;
    }
}
