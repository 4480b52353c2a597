package com.torrotix.vfs.store;

import java.io.File;

/**
 * Stages inside the store's own directory, so staged content moves into place by a rename on
 * the same file system, without being copied.
 */
public class NonCopyingStagingDirectoryFactory implements StagingDirectoryFactory {

    static final String STAGING_DIR_NAME = "staging";

    @Override
    public File getStagingDirectory(File storeDir) {
        return new File(storeDir, STAGING_DIR_NAME);
    }
}
