package com.torrotix.air.inventory;

import org.hibernate.Session;

/**
 * The work an inventory updater leaves for the end of its transaction, run just before the commit
 * in the session the updater worked in.
 */
public interface UpdaterExecutionHandle {

    public void execute(Session session);
}
