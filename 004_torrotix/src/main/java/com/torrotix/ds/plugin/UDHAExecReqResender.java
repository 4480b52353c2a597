/*
 * Keeps exec request messages on their plugin task requests and resends them from a background
 * daemon thread. scheduleExecReqResendAndTimeout stores a message on the request for its dialogue,
 * and cancelExecReqResends clears it. On each pass the thread queries the automation plugin
 * factory for requests due a resend. It then reloads each one in its own transaction and either
 * sends the message or lets it lapse. A shared HA lock decides which node resends, and nodes
 * without it check again once a minute. start must run once to create the lock and launch the
 * thread; stop interrupts the thread, waits for it, then releases the lock if held.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.apps.plugin.ExecReqResender;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Resends exec request messages stored on plugin task requests until they are acked
 * or the maximum resend time has passed. Only the holder of the HA lock does the resending.
 */
public class UDHAExecReqResender implements ExecReqResender, Runnable, SaStartable {

    private static final Logger log = Logger.getLogger(UDHAExecReqResender.class);

    /**
     * Fixed identifier of the HA lock, the same in every instance, so all nodes running this
     * resender contend for one lock.
     */
    private static final UUID EXEC_RESENDER_LOCK_ID = UUID.fromString("f2eee4fd-7d0f-4e1d-b45e-2c3dc8127944");
    
    /**
     * Read once from a system property when the class loads, defaulting to 10; it sets both the
     * pause between passes and how far back a pass looks for requests to resend.
     */
    public static final int RESEND_INTERVAL_SECONDS = Integer.getInteger("com.torrotix.ds.plugin.exec_req_resend.command_resend_interval_seconds", 10);

    /**
     * Also a system property, defaulting to 60; it is measured from the request's own request
     * time, not from its last resend.
     */
    public static final int MAX_RESEND_TIME_SECONDS = Integer.getInteger("com.torrotix.ds.plugin.exec_req_resend.max_resend_time_seconds", 60);

    private SaMessageSender sender;

    private Thread resendThread;

    /**
     * Written by start and by the resend thread, read by stop on another thread; volatile so stop
     * sees the latest lock attempt before deciding whether to unlock.
     */
    private volatile boolean lockOwner = false;

    
    /**
     * The thread is built but not started here; as a daemon it won't keep the JVM alive, and since
     * a Java thread can be started only once, start can succeed only once per instance.
     */
    public UDHAExecReqResender() {
        resendThread = new Thread(this, "ACKResendThread");
        resendThread.setDaemon(true);
    }

    public void setDialogueStore(SaDialogueStore dialogueStore) {
    }

    public void setMessageSender(SaMessageSender sender) {
        this.sender = sender;
    }


    /**
     * Attaches the message to the plugin task request of its dialogue so a later pass of the
     * resend thread finds it. If no request exists, nothing is stored but the transaction still
     * commits; an IOException skips the commit and is only logged.
     */
    public void scheduleExecReqResendAndTimeout(SaOutgoingMsg execReqMessage) {
        TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();
        try {
            UUID dialogueId = execReqMessage.getDialogueId();
            AutomationPluginFactory factory = getAutomationPluginFactory();
            PluginTaskRequest req = factory.getLockedRequestForDialogueId(dialogueId);
            if (req != null) {
                req.setResendMessage(execReqMessage);
            }

            txMan.commit();
        }
        catch (IOException e) {
            log.error("Error setting the messsage to be resent!", e);
        }
        finally {
            txMan.end();
        }
    }


    /**
     * Clearing the stored message is enough to stop resends, because tryResend skips any request
     * whose message is null.
     */
    public void cancelExecReqResends(UUID dialogueId) {
        TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();
        try {
            AutomationPluginFactory factory = getAutomationPluginFactory();
            PluginTaskRequest req = factory.getLockedRequestForDialogueId(dialogueId);
            if (req != null) {
                req.setResendMessage(null);
            }
            txMan.commit();
        }
        catch (IOException e) {
            log.error("Error setting the messsage to be resent!", e);
        }
        finally {
            txMan.end();
        }
    }


    @Override
    public void run() {
        try {
            while (true) {
                try {
                    // Each pass retries the lock, so a node that was not the owner at start can
                    // take over later; the result is kept for stop.
                    lockOwner = UDHALockManagerLookup.get().tryLockIfNotOwner(EXEC_RESENDER_LOCK_ID);
                    if (lockOwner) {
                        List<PluginTaskRequest> itemsToHandle = null; 
                        long startTime = System.currentTimeMillis();
                        TxManager txMan = UDTxManagerLookup.get();
                        // The query runs in its own short transaction, ended before any resend, so
                        // each item is reloaded and handled in a separate transaction of its own.
                        txMan.forceBegin();
                        try {
                            itemsToHandle = getItemsToHandle(startTime);
                        }
                        finally {
                            txMan.forceEnd();
                        }
                        
                        // Exceptions are caught per item so one failing request does not stop the
                        // rest of the pass.
                        for (PluginTaskRequest item : itemsToHandle) {
                            try {
                                tryResend(item);
                            }
                            catch (Exception e) {
                                log.error("Got exception trying to resend exec req", e);
                            }
                        }
                        // With the default of 10 this pauses 10000 ms between passes.
                        Thread.sleep(RESEND_INTERVAL_SECONDS * 1000);                        
                    } else {
                        // check every minute in case we become the owner
                        Thread.sleep(60000);
                    }
                }
                catch (Exception e) {
                    // Thread.sleep is inside this try, so an interrupt from stop lands here and is
                    // rethrown to leave the loop; any other exception is logged and the loop goes
                    // on.
                    if (e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    }
                    else {
                        log.error("Exception in exec resend handler.", e);
                    }
                }
            }
        }
        catch (InterruptedException e) {
            return;
        }
    }

    public boolean isStarted() {
        // Reports false as soon as stop has interrupted the thread, even before the loop has
        // exited.
        return resendThread.isAlive() && !resendThread.isInterrupted();
    }

    public void stop() {
        // Interrupt and wait for the loop to exit before the lock is released.
        this.resendThread.interrupt();
        try {
            this.resendThread.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (lockOwner) {
            UDHALockManagerLookup.get().unlock(EXEC_RESENDER_LOCK_ID);
        }
    }

    /**
     * The lock is created before the first attempt to take it, and that attempt happens before the
     * thread starts, so lockOwner is set even if stop runs before the first pass.
     */
    public void start() {
        UDHALockManagerLookup.get().createLock(EXEC_RESENDER_LOCK_ID);
        lockOwner = UDHALockManagerLookup.get().tryLockIfNotOwner(EXEC_RESENDER_LOCK_ID);
        resendThread.start();
    }

    private List<PluginTaskRequest> getItemsToHandle(long time) {
        // Shifts the cutoff back one interval: a pass starting at 100000 ms with the default 10 s
        // queries with 90000 ms.
        time = time - (RESEND_INTERVAL_SECONDS * 1000);
        return getAutomationPluginFactory().getRequestsNeedingResend(time);
    }


    /**
     * Reloads the item from the db so that changes made since it was selected are seen before resending.
     */
    private void tryResend(PluginTaskRequest item) throws Exception {
        // One transaction covers the whole decision and is committed only after a new last resend
        // time is set; every skip path ends it without a commit.
        TxManager txMan = UDTxManagerLookup.get();
        txMan.forceBegin();
        try {
            // Captured before the reload so that a change made by another pass or node since the
            // query shows up as a different time.
            long origTime = item.getLastResendTime();
            item = reloadRequest(item);
            if (item != null) {
                SaOutgoingMsg msg = item.getResendMessage();
                if (msg != null) {
                    if ((origTime != item.getLastResendTime()) || item.isAcked()) {
                        // something else already modified the last resend time, don't resend
                        log.trace("Resend has occurred since we determined it was necessary. Not resending.");
                    }
                    else {
                        // Don't resend if it would exceed the requests timeout
                        long maxWaitTime = item.getRequestTime() + MAX_RESEND_TIME_SECONDS * 1000;

                        // Example: a request made at 1000000 ms with the default 60 s gives
                        // 1060000, so a pass at 1055000 sends and one at 1065000 does not.
                        if (maxWaitTime > System.currentTimeMillis()) {
                            if (log.isTraceEnabled()) {
                                log.trace("Resending msg: " + msg.getId());
                            }
                            sender.sendMessage(msg);
                        } else {
                            log.trace("Hit max delay time. Not resending.");
                        }
                        // Stamped whether or not the message went out, then committed; any other
                        // pass still holding the old time will see it differ at the check above
                        // and skip.
                        item.setLastResendTime(System.currentTimeMillis());
                        txMan.commit();
                    }
                }
                else {
                    // A null message here means the resend was cleared, as cancelExecReqResends
                    // does, after the query selected this item.
                    log.trace("Resend has occurred since we determined it was necessary. Not resending.");
                }
            }
            else {
                log.trace("Plugin Task Request was null after reloading it.");
            }
        }
        finally {
            txMan.forceEnd();
        }
    }


    private PluginTaskRequest reloadRequest(PluginTaskRequest item) {
        // Looks the request up again by dialogue id through the same lookup the schedule and
        // cancel methods use; tryResend handles a null result.
        return getAutomationPluginFactory().getLockedRequestForDialogueId(item.getDialogueId());
    }


    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
    
}
