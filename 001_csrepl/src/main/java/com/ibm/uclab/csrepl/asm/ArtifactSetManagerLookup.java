package com.ibm.uclab.csrepl.asm;

/**
 * The artifact set manager of this process, published when the artifact store starts.
 */
public final class ArtifactSetManagerLookup {

    private static volatile ArtifactSetManagerImpl instance;

    private ArtifactSetManagerLookup() {
    }

    /**
     * The artifact set manager, or null before one is set.
     */
    public static ArtifactSetManagerImpl get() {
        return instance;
    }

    public static void set(ArtifactSetManagerImpl asm) {
        instance = asm;
    }
}
