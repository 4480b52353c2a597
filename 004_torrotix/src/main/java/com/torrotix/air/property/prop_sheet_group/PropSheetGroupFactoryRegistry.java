/*
 * Holds the one PropSheetGroupFactory in use, which can be replaced at run time.
 */
package com.torrotix.air.property.prop_sheet_group;

/**
 * The property sheet group factory in use.
 */
public class PropSheetGroupFactoryRegistry {

    /**
     * The field is volatile, so a factory set by one thread is seen by every later getFactory call
     * in other threads.
     */
    private static volatile PropSheetGroupFactory factory = new PropSheetGroupFactory();

    private PropSheetGroupFactoryRegistry() {
    }

    public static PropSheetGroupFactory getFactory() {
        return factory;
    }

    public static void setFactory(PropSheetGroupFactory newFactory) {
        factory = newFactory;
    }
}
