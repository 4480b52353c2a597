package com.torrotix.air.plugin.runtime;

/**
 * Resolves references against every property the provider has.
 */
public class PluginPropertyResolver extends AbstractPropertyResolver {

    public PluginPropertyResolver(PluginPropertyProvider provider) {
        super(provider);
    }

    @Override
    protected void preResolveWork(String propName) {
    }
}
