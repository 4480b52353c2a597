/*
 * Tracks which helper, and so which SecurityUser, is bound to each thread, so the persistence
 * layer can ask for the acting user through getAgent. The static thread2uow map holds the
 * thread-to-helper binding for the whole process, and each instance also keeps its own threadSet
 * of the threads it has bound. A thread joins through the user constructor or bindCurrentThread
 * and leaves through unbindThread or close. Binding a thread that already belongs to a different
 * helper fails with AuthenticationException.
 */
package com.torrotix.security.authentication;

import com.torrotix.persistence.hibernate.audit.IAgentHelper;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * CurrentUserHelper is the actor/invoking agent that is allowed
 * to access this persistence context.
 * This allows the persistence layer to track modification by the current user.
 */
public class CurrentUserHelper implements IAgentHelper {

    private static final Logger log = Logger.getLogger(CurrentUserHelper.class);

    /**
     * Shared by every instance and every thread; a thread maps to at most one helper, and a lookup
     * for an unbound thread gives null.
     */
    protected static final Map<Thread, CurrentUserHelper> thread2uow
            = CurrentUserHelper.<Thread, CurrentUserHelper>createSyncHashMap();

    private static <K,V> Map<K,V> createSyncHashMap() {
        return Collections.<K,V>synchronizedMap(new HashMap<K,V>());
    }

    public static CurrentUserHelper getCurrent() {
        final Thread thread = Thread.currentThread();
        return getForThread(thread);
    }

    public static boolean hasCurrent() {
        final Thread thread = Thread.currentThread();
        return CurrentUserHelper.getForThread(thread) != null;
    }

    protected static CurrentUserHelper getForThread(Thread thread) {
        return thread2uow.get(thread);
    }

    protected static void bind2thread(CurrentUserHelper helper, Thread thread) {
        thread2uow.put(thread, helper);
    }

    /**
     * Removes the entry by thread key alone, whichever helper currently owns it.
     */
    protected static void unbindFromThread(CurrentUserHelper helper, Thread thread) {
        thread2uow.remove(thread);
    }


    /**
     * The threads this instance has bound. close walks it to release all of them, so it must stay
     * in step with thread2uow.
     */
    protected final Set<Thread> threadSet = new HashSet<Thread>();
    protected boolean isClosed = false;
    protected Thread writerThread = null;

    protected SecurityUser user = null;
    protected boolean locked = false;

    public CurrentUserHelper() {
        // do nothing
    }

    /**
     * CurrentUserHelper constructor.
     * @param user The current user.
     */
    public CurrentUserHelper(SecurityUser user) throws AuthenticationException {
        // The thread is bound before the user is stored, so if the thread already belongs to
        // another helper the constructor throws and no helper is created.
        this.bindThread(Thread.currentThread());

        this.user = user;

        log.trace(this.hashCode() + " init()");
    }

    public SecurityUser getUser() {
        return this.user;
    }

    /**
     * Joins the current thread to this helper.
     * @throws AuthenticationException If the thread is already bound with a different helper.
     */
    public void bindCurrentThread() throws AuthenticationException {
        final Thread thread = Thread.currentThread();

        this.bindThread(thread);
    }

    /**
     * Binding the same thread to this helper again is accepted: the set keeps one copy and the map
     * entry is just rewritten.
     */
    private synchronized void bindThread(Thread thread) throws AuthenticationException {
        log.trace(this.hashCode() + " bindThread() " + thread.getName() +
                ", threadCount: " + this.threadSet.size());

        CurrentUserHelper existing = getForThread(thread);

        if (existing != this && existing != null) {
            throw new AuthenticationException
                    ("Thread " + thread.getName() + " already bound");
        }

        this.threadSet.add(thread);
        bind2thread(this, thread);
    }

    public void unbindThread() {
        final Thread thread = Thread.currentThread();

        this.unbindThread(thread);
    }

    public synchronized void unbindThread(Thread thread){
        this.threadSet.remove(thread);

        // A writer thread that leaves is cleared, so getBoundThreadName stops naming it.
        if (thread == this.writerThread) {
            this.writerThread = null;
        }

        log.trace(this.hashCode() + " unbindThread() " +
                thread.getName() +
                ", threadCount: " + this.threadSet.size());

        unbindFromThread(this, thread);
    }

    public synchronized String getBoundThreadName() {
        String threadName = null;

        if (writerThread != null) {
            threadName = this.writerThread.getName();
        }
        else {
            // Callers get the literal text "null", not a null reference, when no writer thread is
            // set.
            threadName = "null";
        }

        return threadName;

    }


    /**
     * The calling thread and every other thread in threadSet are unbound from this helper.
     */
    public synchronized void close() {
        unbindThread();
        // Iterates over an array copy because unbindThread removes each thread from threadSet,
        // which would break a direct loop over the set.
        for (Thread thread : this.threadSet.toArray(new Thread[0])) {
            unbindThread(thread);
        }
        isClosed = true;
    }

    public final synchronized boolean isClosed() {
        return this.isClosed;
    }

    /**
     * @see IAgentHelper#getAgent()
     */
    public Object getAgent() {
        // Looks up the helper bound to the calling thread, which need not be this instance, and
        // gives null when that thread has none.
        SecurityUser agent = null;
        if (CurrentUserHelper.hasCurrent()) {
            agent = CurrentUserHelper.getCurrent().getUser();
        }
        return agent;
    }
}
