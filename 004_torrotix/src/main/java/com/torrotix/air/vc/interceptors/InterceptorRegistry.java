/*
 * Keeps one process-wide registry holding three lists of hooks. Each intercept method calls every
 * hook of its kind in turn on the given object, and the first hook that throws stops the rest and
 * passes its exception to the caller.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interceptors that run on read, dirty and write, in the order they were registered.
 */
public class InterceptorRegistry {

    /**
     * Created eagerly with a private constructor, so every caller shares these same lists.
     */
    private static final InterceptorRegistry instance = new InterceptorRegistry();

    public static InterceptorRegistry getInstance() {
        return instance;
    }

    /**
     * Copy-on-write lists let hooks be registered while another thread is looping; a loop already
     * running keeps iterating its own snapshot and misses the new hook.
     */
    private final List<ReadInterceptor> readInterceptors = new CopyOnWriteArrayList<ReadInterceptor>();
    private final List<DirtyInterceptor> dirtyInterceptors = new CopyOnWriteArrayList<DirtyInterceptor>();
    private final List<WriteInterceptor> writeInterceptors = new CopyOnWriteArrayList<WriteInterceptor>();

    private InterceptorRegistry() {
    }

    public void registerReadInterceptor(ReadInterceptor interceptor) {
        readInterceptors.add(interceptor);
    }

    public void registerDirtyInterceptor(DirtyInterceptor interceptor) {
        dirtyInterceptors.add(interceptor);
    }

    public void registerWriteInterceptor(WriteInterceptor interceptor) {
        writeInterceptors.add(interceptor);
    }

    public void interceptRead(Persistent persistent) {
        for (ReadInterceptor interceptor : readInterceptors) {
            interceptor.interceptRead(persistent);
        }
    }

    public void interceptDirty(Persistent persistent) {
        for (DirtyInterceptor interceptor : dirtyInterceptors) {
            interceptor.interceptDirty(persistent);
        }
    }

    public void interceptWrite(Persistent persistent) {
        for (WriteInterceptor interceptor : writeInterceptors) {
            interceptor.interceptWrite(persistent);
        }
    }
}
