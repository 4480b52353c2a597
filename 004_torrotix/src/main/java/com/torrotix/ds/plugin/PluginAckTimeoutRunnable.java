/*
 * Runs a background loop that fails plugin command requests whose agent never acknowledged them in
 * time. run sleeps for a configurable interval, then runs doCleanup as the system user and
 * restores the previous user; only an InterruptedException ends the loop, and any other error is
 * logged and the loop goes on. doCleanup gathers expired records from source config executions,
 * discovery executions and automation task requests in one transaction, then handles each record
 * outside it. A record whose dialogue is missing, has no listener, or has a listener that is not a
 * PluginExecutionListener is deleted; otherwise the listener is told the command failed and the
 * dialogue is deleted.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Handles the timeout of acks for plugin command requests.
 */
public class PluginAckTimeoutRunnable implements Runnable {
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(PluginAckTimeoutRunnable.class);
    
    /**
     * Check for unacked, over-time command requests roughly every minute.
     */
    public static final String TIMEOUT_INTERVAL_PROP = "com.torrotix.ds.plugin.PluginAckTimeoutRunnable.TIMEOUT_INTERVAL";
    /**
     * Read once at class load from the system property; when the property is absent or not a valid
     * long, Long.getLong falls back to 64000 ms.
     */
    public static final long TIMEOUT_INTERVAL = Long.getLong(TIMEOUT_INTERVAL_PROP, 64000);

    /**
     * Key for the automated error message output parameter value.
     */
    public static final String ACK_TIMEOUT_OUTPUT_PROP = "ackTimeout";
    
    /**
     * Value for the automated error message output parameter value.
     */
    public static final String ACK_TIMEOUT_OUTPUT_PROP_VALUE = "This step has timed out because the " +
    		"agent did not respond with an acknowledgement within the specified time.";

    /**
     * Store used to look up the dialogue that belongs to each expired record.
     */
    private final SaDialogueStore dialogueStore;
    private final DiscoveryExecutionRecordFactory discoveryExecutionRecordFactory;

    public PluginAckTimeoutRunnable(final SaDialogueStore dialogueStoreIn) {
        super();
        this.dialogueStore = dialogueStoreIn;
        
        // The discovery factory is fetched once here, while the other two factories are looked up
        // through FactoryLookup on every cleanup pass.
        discoveryExecutionRecordFactory = FactoryLookup.getDiscoveryExecutionRecordFactory();
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        while (true) {
            try {
                // The sleep comes before the work, so the first cleanup runs one full interval
                // after the thread starts.
                Thread.sleep(TIMEOUT_INTERVAL);
                
                final SecurityUser originalUser = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    
                    // do the unacked cleanup
                    doCleanup();
                }
                finally {
                    // Restores whichever user was set before, even when doCleanup throws.
                    UserLookup.setUser(originalUser);
                }
            }
            catch (final InterruptedException e) {
                // An InterruptedException, whether from the sleep or thrown out of doCleanup, is
                // the only way out of the loop, and it ends run.
                break;
            }
            catch (final Throwable t) {
                // Catching Throwable keeps the loop running after any other failure, Errors
                // included.
                log.error("An error occurred while timing out unacked plugin task requests.", t);
            }
        }
    }

    /**
     * @throws Exception
     */
    public void doCleanup()
    throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("Looking for expirable plugin command records...");
        }
        final List<PluginExecutionRecord> expiredRecords = new ArrayList<PluginExecutionRecord>();
        
        final TxManager txman = UDTxManagerLookup.get();
        // All three expired-record queries share this one transaction, which is committed and then
        // closed in the finally; each record is handled after it has ended.
        txman.forceBegin();
        try {
            for (final SourceConfigExecutionRecord rec : getSourceConfigExecutionRecordFactory().getExpiredRecords()) {
                expiredRecords.add(rec);
            }
            
            for (final DiscoveryExecutionRecord rec : discoveryExecutionRecordFactory.getExpiredRecords()) {
                expiredRecords.add(rec);
            }
            
            for (final PluginTaskRequest rec : getAutomationPluginFactory().getExpiredRequests()) {
                expiredRecords.add(rec);
            }
            
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        
        // Logs, for example, "Found 3 expirable record(s). Automatically failing them." only when
        // at least one was found.
        if (!expiredRecords.isEmpty()) {
            log.warn(String.format("Found %s expirable record(s). " +
                    "Automatically failing them.", expiredRecords.size()));
        }
        
        for (final PluginExecutionRecord expiredRecord : expiredRecords) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Expiring dialogue with ID " + expiredRecord.getDialogueId());
                }
                
                // The dialogue is looked up by the record's dialogue id.
                final SaDialogue dialogue = dialogueStore.getDialogue(expiredRecord.getDialogueId());
                if (dialogue == null) {
                    log.debug("Plugin dialogue does not exist. Deleting record.");
                    // Each delete runs in its own short transaction, so a failure on one record
                    // leaves deletions for the others unaffected.
                    txman.forceBegin();
                    try {
                        expiredRecord.delete();
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                    continue;
                }
                
                final SaDialogueEventListener listener = dialogue.getListener();
                if (listener == null) {
                    log.debug("Plugin dialogue had no listener. Deleting record.");
                    txman.forceBegin();
                    try {
                        expiredRecord.delete();
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                    continue;
                }
                
                // These three cases are handled the same way: there is no listener to notify, so
                // the record is deleted and the loop moves on.
                if (!(listener instanceof PluginExecutionListener)) {
                    log.debug("Plugin dialogue's listener was not a PluginExecutionListener: "
                            + listener.getClass() + ". Deleting record.");
                    txman.forceBegin();
                    try {
                        expiredRecord.delete();
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                    continue;
                }
                
                final PluginExecutionListener pluginListener = (PluginExecutionListener) listener;

                final Properties ackTimeoutProperties = new Properties();
                // The failure output carries one property, ackTimeout, holding the fixed timeout
                // message.
                ackTimeoutProperties.setProperty(ACK_TIMEOUT_OUTPUT_PROP, ACK_TIMEOUT_OUTPUT_PROP_VALUE);
                
                // The listener is notified before the dialogue is deleted; if pluginCommandFailed
                // throws, the dialogue is not deleted and the catch below logs the error.
                pluginListener.pluginCommandFailed(dialogue, ackTimeoutProperties);
                dialogue.delete();
            }
            catch (final Exception e) {
                // The catch is per record, so an error on one record is logged with its dialogue
                // id and the remaining records are still processed.
                final UUID dialogueId = expiredRecord.getDialogueId();
                log.error("Error cleaning up expired command for dialogue: "
                    + dialogueId, e);
            }
        }
    }

    /**
     * @return the factory
     */
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    /**
     * @return the factory
     */
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
