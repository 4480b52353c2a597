package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;

/**
 * Serializes changes to the pointer store, by ID or by page. A page holds the IDs whose high
 * 16 bits are its number. A thread holds at most one lock at a time.
 */
public interface PtrStoreLockManager {

    void lockById(UUID id);

    void unlockById(UUID id);

    void lockByPage(int page);

    void unlockByPage(int page);

    void start();

    void stop();
}
