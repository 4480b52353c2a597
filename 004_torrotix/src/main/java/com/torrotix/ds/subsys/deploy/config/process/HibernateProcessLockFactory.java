package com.torrotix.ds.subsys.deploy.config.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;

import java.util.UUID;

import org.hibernate.Query;

/**
 * Class used for retrieving, creating, or deleting ProcessLock for existing ComponentProcess.
 */
public class HibernateProcessLockFactory extends DatabaseFactory implements ProcessLockFactory {

    /**
     * Creates a new ProcessLock for the ComponentProcess, held by the current user
     * @param process the process to create a ProcessLock for
     * @return a ProcessLock for the ComponentProcess
     */
    public ProcessLock createProcessLock(ComponentProcess process) {

        // The check lets callers get a translatable message. The unique constraint on process_id
        // in ds_process_lock still rejects a second lock row for the same process.
        if (getLockForProcess(process) != null) {
            throw new TranslatableException("This component process is already locked.");
        }

        // The lock is owned by the user making this call, not by whoever owns the process.
        ProcessLock lock = new ProcessLock(process.getId(), UserLookup.getUser());

        getSession().save(lock);

        return lock;
    }

    /**
     * Gets the ProcessLock for a process
     * @param process process to lookup lock for
     * @return the process lock found, null if not found
     */
    public ProcessLock getLockForProcess(ComponentProcess process) {
        return getLockForProcessId(process.getId());
    }

    /**
     * Gets a ProcessLock by process id
     * @param processId the process id to check if a lock exists for
     * @return the process lock found, null if not found
     */
    public ProcessLock getLockForProcessId(UUID processId) {

        Query query = getSession().createQuery("   from ProcessLock "
                + "where processId = :processId");

        query.setParameter("processId", processId);
        // Limiting to one row means uniqueResult returns that row, or null when the process has no
        // lock.
        query.setMaxResults(1);

        return (ProcessLock) query.uniqueResult();
    }

    /**
     * deletes the process lock for a process
     * @param process delete any process lock found for this process
     */
    public void deleteProcessLock(ComponentProcess process) {
        // This native SQL bypasses the session. ProcessLock objects already loaded are left
        // unchanged, and a process with no lock deletes zero rows.
        Query query = getSession().createSQLQuery("   delete from ds_process_lock "
                + "where process_id = :componentProcessId");

        // The column is stored as uuid-char, so the id is bound as its string form.
        query.setParameter("componentProcessId", process.getId().toString());

        query.executeUpdate();

    }
}
