package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Called for each changed object when a transaction commits, just before its new version is
 * written. Throwing aborts the commit.
 */
public interface WriteInterceptor {

    public void interceptWrite(Persistent persistent);
}
