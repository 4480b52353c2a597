package com.ibm.uclab.csrepl.bm;

/**
 * The blob manager of this process, published when the artifact store starts.
 */
public final class BlobManagerLookup {

    private static volatile BlobManager instance;

    private BlobManagerLookup() {
    }

    /**
     * The blob manager, or null before one is set.
     */
    public static BlobManager get() {
        return instance;
    }

    public static void set(BlobManager bm) {
        instance = bm;
    }
}
