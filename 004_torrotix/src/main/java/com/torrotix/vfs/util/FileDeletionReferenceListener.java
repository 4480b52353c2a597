/*
 * Removes a hash's content file from the file store when the factory reports that no change set
 * refers to it any more.
 */
package com.torrotix.vfs.util;

import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Deletes content from the file store once no change set refers to it.
 */
public class FileDeletionReferenceListener implements RepositoryFactory.ReferenceListener {

    private static final Logger log = Logger.getLogger(FileDeletionReferenceListener.class);

    private final FileStore fileStore;

    public FileDeletionReferenceListener(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    @Override
    public void contentUnreferenced(Hash hash) {
        try {
            // delete returns false when no file was stored, so the debug line appears only for
            // content actually removed.
            if (fileStore.delete(hash) && log.isDebugEnabled()) {
                log.debug("Deleted unreferenced content " + hash);
            }
        }
        catch (IOException e) {
            // The IOException is logged and not passed on, so the factory's loop over listeners
            // and hashes continues.
            log.warn("Cannot delete unreferenced content " + hash + ": " + e.getMessage());
        }
    }
}
