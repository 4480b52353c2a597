package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;

/**
 * A lock manager with a fixed number of locks, each covering many IDs and pages.
 */
public interface PtrStoreLockManager2 extends PtrStoreLockManager {

    int getLockIndexById(UUID id);

    int getLockIndexByPage(int page);

    void lockByLockIndex(int lockIndex);

    void unlockByLockIndex(int lockIndex);
}
