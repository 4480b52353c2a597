/*
 * Holds the one PropSheetFactory in use for the process, a PropSheetFactoryImpl until setFactory
 * swaps it; volatile makes the swap visible to later getFactory calls on any thread.
 */
package com.torrotix.air.property.prop_sheet;

/**
 * The property sheet factory in use.
 */
public class PropSheetFactoryRegistry {

    private static volatile PropSheetFactory factory = new PropSheetFactoryImpl();

    private PropSheetFactoryRegistry() {
    }

    public static PropSheetFactory getFactory() {
        return factory;
    }

    public static void setFactory(PropSheetFactory newFactory) {
        factory = newFactory;
    }
}
