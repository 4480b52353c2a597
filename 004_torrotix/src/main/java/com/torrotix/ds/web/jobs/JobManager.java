package com.torrotix.ds.web.jobs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs Jobs on one shared thread pool. Each `new JobManager()` gets its own pool, separate from
 * getInstance().
 */
public class JobManager {
    /**
     * Created eagerly when the class loads, so getInstance() never returns null.
     */
    private static JobManager instance = new JobManager();
    public static JobManager getInstance() {
        return instance;
    }
    
    private final ExecutorService pool;
    
    
    public JobManager() {
        // A cached pool has no thread limit. Idle threads are reused, so a burst of submits starts
        // one thread per job still running. They are daemons, so that a stopped server's JVM ends
        // without waiting for idle ones to expire.
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }
    

    /**
     * Anything call() throws comes back as ExecutionException from Future.get(), not from this
     * method.
     */
    public Future<JobStatus> submit(Job work) {
        return pool.submit(work);
    }
}
