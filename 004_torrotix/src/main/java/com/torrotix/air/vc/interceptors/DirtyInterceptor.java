package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Called each time an object is marked as changed, before the mark is set. Throwing refuses the
 * change.
 */
public interface DirtyInterceptor {

    public void interceptDirty(Persistent persistent);
}
