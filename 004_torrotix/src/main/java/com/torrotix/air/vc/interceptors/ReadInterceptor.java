package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Called for an object a session restores by handle or path, before it is handed out. Throwing
 * refuses the read.
 */
public interface ReadInterceptor {

    public void interceptRead(Persistent persistent);
}
