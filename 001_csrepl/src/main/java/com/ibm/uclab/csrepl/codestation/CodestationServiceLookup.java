package com.ibm.uclab.csrepl.codestation;

/**
 * The artifact store of this process, published when it starts.
 */
public final class CodestationServiceLookup {

    private static volatile CodestationService instance;

    private CodestationServiceLookup() {
    }

    /**
     * The service, or null before one is set.
     */
    public static CodestationService get() {
        return instance;
    }

    public static void set(CodestationService service) {
        instance = service;
    }
}
