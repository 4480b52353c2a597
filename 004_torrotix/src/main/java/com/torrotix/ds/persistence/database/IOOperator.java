/*
 * Runs blocking operations on a separate thread pool and reports each outcome through a Netty
 * Promise made by the caller's event executor. run creates the promise, hands the operation to the
 * pool and returns at once. A pool thread then runs the operation and completes the promise with
 * success or with whatever it threw. If the promise is already complete by then, the late outcome
 * is only logged.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class IOOperator  {
    private static final Logger log = Logger.getLogger(IOOperator.class);
    
    /**
     * Shared by every run call and non-null after construction.
     */
    private Executor ioExecutor;
    
    public IOOperator() {
        // Default pool has a fixed size of one thread per available processor, so at most that
        // many operations run at once and the rest wait in the pool's queue.
        this(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
                new NamedThreadFactory("io-operator", NamedThreadFactory.ThreadMode.DAEMON)));
    }
    
    IOOperator(Executor ioExecutor) {
        this.ioExecutor = Objects.requireNonNull(ioExecutor);
    }
    
    public Promise<Void> run(EventExecutor executor, IOOperation op) {
        // With no executor given, the immediate executor is used, so listeners on the promise run
        // on the pool thread that completes it.
        executor = (executor != null ? executor : ImmediateEventExecutor.INSTANCE);
        
        Promise<Void> promise = executor.newPromise();
        
        // The promise exists before submission so the caller can attach listeners. If the pool
        // rejects the task, the exception reaches the caller and the promise is never completed.
        ioExecutor.execute(() -> doGenericIO0(op, promise));
        
        return promise;
    }
    
    private void doGenericIO0(IOOperation op, Promise<Void> promise) {
        try {
            op.run();
            succeeded(promise, null);
        } catch (Throwable t) {
            failed(promise, t);
        }
    }

    private void failed(Promise<?> promise, Throwable cause) {
        // tryFailure returns false when the promise was already completed, for example by
        // cancellation; the cause would otherwise be lost, so it is logged at error level.
        if (!promise.tryFailure(cause)) {
            log.error("Exception thrown after promise completed: success=" + promise.isSuccess(), cause);
        }
    }

    private <T> void succeeded(Promise<T> promise, T value) {
        if (!promise.trySuccess(value)) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot set success on completed promise: success=" + promise.isSuccess());
            }
        }
    }

    /**
     * A normal return counts as success; any thrown Exception becomes the promise's failure cause.
     */
    public interface IOOperation {
        public abstract void run() throws Exception;
    }

}
