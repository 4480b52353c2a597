/*
 * Holds the PropSheetDefFactory in use, which PropSheetDef calls to resolve template handles. It
 * starts as PropSheetDefFactoryImpl, and volatile makes a setFactory swap visible to later reads.
 */
package com.torrotix.air.property.prop_sheet_def;

/**
 * The property sheet definition factory in use.
 */
public class PropSheetDefFactoryRegistry {

    private static volatile PropSheetDefFactory factory = new PropSheetDefFactoryImpl();

    private PropSheetDefFactoryRegistry() {
    }

    public static PropSheetDefFactory getFactory() {
        return factory;
    }

    public static void setFactory(PropSheetDefFactory newFactory) {
        factory = newFactory;
    }
}
