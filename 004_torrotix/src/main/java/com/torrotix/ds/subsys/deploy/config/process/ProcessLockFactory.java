package com.torrotix.ds.subsys.deploy.config.process;

import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;

import java.util.UUID;

/**
 * Used for retrieving, creating, or deleting ProcessLock for existing ComponentProcess.
 */
public interface ProcessLockFactory {

    /**
     * Creates a new ProcessLock for the ComponentProcess
     * @param process the process to create a ProcessLock for
     * @return a ProcessLock for the ComponentProcess
     */
    public ProcessLock createProcessLock(ComponentProcess process);

    /**
     * Gets the ProcessLock for a process
     * @param process process to lookup lock for
     * @return the process lock found, null if not found
     */
    public ProcessLock getLockForProcess(ComponentProcess process);

    /**
     * Gets a ProcessLock by process id
     * @param processId the process id to check if a lock exists for
     * @return the process lock found, null if not found
     */
    public ProcessLock getLockForProcessId(UUID processId);

    /**
     * deletes the process lock for a process
     * @param process delete any process lock found for this process
     */
    public void deleteProcessLock(ComponentProcess process);
}
