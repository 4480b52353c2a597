package com.torrotix.vfs.store;

import java.io.File;

/**
 * Chooses where the file store writes new content before moving it into place.
 */
public interface StagingDirectoryFactory {

    /**
     * The staging directory of a file store whose files live in storeDir.
     */
    File getStagingDirectory(File storeDir);
}
