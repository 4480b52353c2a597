/*
 * Resolves properties against a property context. A lookup first goes through the superclass,
 * backed by the context's plugin property provider. If that finds nothing, the context is cached
 * and child properties are not copied to the parent, it falls back to the context's prop sheet.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.plugin.runtime.AbstractPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;

public class PropertyContextPropertyResolver
    extends AbstractPropertyResolver {
    
    private final PropertyContext context;

    public PropertyContextPropertyResolver(PropertyContext context) {
        super(new PropertyContextPluginPropertyProvider(context));
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
    }

    protected void preResolveWork(String propName) {
    }

    @Override
    protected String getProperty(String propName) {
        String result = super.getProperty(propName);
        if (result == null && context.isFromCache() && 
            SystemConfiguration.getInstance().shouldCopyChildPropertiesToParentContext() == false) {
            result = context.tryGetDirectlyFromPropSheet(propName);
        }
        return result;
    }
}
