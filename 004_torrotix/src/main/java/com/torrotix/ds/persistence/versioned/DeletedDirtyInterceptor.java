/*
 * Blocks any change to an object whose persistence data is marked deleted, throwing a translatable
 * error that names the object's path.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.DirtyInterceptor;

/**
 * A dirty Interceptor which ensures that no deleted object is modified.
 */
public class DeletedDirtyInterceptor implements DirtyInterceptor {

    public void interceptDirty(Persistent obj) {
        PersistenceData persistenceData = obj.getPersistenceData();
        // Persistence data is used without a null check, so it must be present.
        if (persistenceData.isDeleted()) {
            throw new TranslatableException("Cannot change deleted object: %s", persistenceData.getPath());
        }
    }

}
