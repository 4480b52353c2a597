package com.ibm.uclab.csrepl.codestation;

import java.io.File;

/**
 * The directory where uploads of the older, step-by-step protocol are staged.
 */
public final class LegacyStageDirLookup {

    private static volatile File stageDir;

    private LegacyStageDirLookup() {
    }

    public static File get() {
        return stageDir;
    }

    public static void set(File dir) {
        stageDir = dir;
    }
}
