/*
 * Supplies the PatternIntegrationProvider type to the generic IntegrationProviderFactory
 * machinery. getInstance returns the instance held by FactoryLookup rather than creating one, so
 * callers share one factory. The two overrides tell the base class which entity class to query and
 * how to build a new empty provider.
 */
package com.torrotix.ds.domain.integration.pattern;

import com.torrotix.ds.domain.integration.IntegrationProviderFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

/**
 * Factory to create PatternIntegrationProvider Objects
 */
public class PatternIntegrationProviderFactory extends IntegrationProviderFactory<PatternIntegrationProvider> {
    
//  INSTANCE -------------------------------------------------------------------------------------

    /**
     * @return the factory registered with FactoryLookup
     */
    public static PatternIntegrationProviderFactory getInstance() {
        // Delegates to the same lookup that PatternIntegrationProvider.getProviderFactory uses, so
        // both paths return the same registered object.
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

//  IMPLEMENTATION -------------------------------------------------------------------------------

    /*************************************************************************
     * @see com.torrotix.ds.domain.integration.IntegrationProviderFactory
     *      #getIntegrationProviderClass()
     */
    @Override
    public Class<PatternIntegrationProvider> getIntegrationProviderClass() {
        return PatternIntegrationProvider.class;
    }
    
    /*************************************************************************
     * @see com.torrotix.ds.domain.integration.IntegrationProviderFactory
     *      #constructProviderInstance()
     */
    @Override
    public PatternIntegrationProvider constructProviderInstance() {
        // Returns an unsaved provider with an empty property sheet; its connection values must be
        // set before checkConnection is useful.
        return new PatternIntegrationProvider();
    }
}
