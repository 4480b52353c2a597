/*
 * Runs one automatic-integration pass each time the timer fires, but only when
 * AutoIntegrationLocking says it is time to run. It first starts execution records already waiting
 * for an idle agent. Then, for each component marked for auto import and not yet scheduled, it
 * creates a new record and starts it at once if its agent is idle. Every unit of work gets its own
 * forced transaction from UDTxManagerLookup, so one failing record or component does not roll back
 * the others. Failures go to setIntegrationFailed, which logs the first one at error level and
 * marks the component, then logs later ones at debug level.
 */
package com.torrotix.ds.subsys.deploy.repo.integration;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.synchronization.AutoIntegrationLocking;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

final class AutoIntegrationTask extends TimerTask {

   private static final Logger log = Logger.getLogger(AutoIntegrationTask.class);
    
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    public void run() {
        try {
            if (AutoIntegrationLocking.isTimetoRunAutoIntegration()) {
                if (log.isDebugEnabled()) {
                    log.debug("Scanning for automatic integration opportunities");
                }
                
                // Waiting records from earlier passes are offered to idle agents before this pass
                // creates new records for components.
                startIntegrationTasksOnIdleAgents();
                
                // The list is read and committed in its own short transaction, and each component
                // is then handled in a separate one.
                List<Component> components = getComponentsForAutoImport();
                for (Component component : components) {
                    runAutoIntegration(component);
                }
            }
        }
        catch (Throwable t) {
            // Catching every Throwable keeps the Timer thread alive, because an exception escaping
            // a TimerTask ends the Timer and all later runs.
            log.error(t, t);
        }
    }

    // runs the automatic integration for a single component in its own transaction
    private void runAutoIntegration(Component component) {
        // The error is kept and handled only after forceEnd has closed this transaction, so
        // setIntegrationFailed can open a new one of its own.
        Throwable integrationError = null;
        TxManager txman = UDTxManagerLookup.get();
        try {
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Checking component %s for new versions", component));
                }
                // skip components that already have an integration scheduled
                if (!isIntegrationScheduled(component)) {
                    Agent agent = getIntegrationAgent(component);
                    // The record is created even when the agent is busy, and only an idle agent
                    // gets it started in this pass.
                    SourceConfigExecutionRecord record = createRecord(component, agent);
    
                    if (isAgentIdle(agent.getId())) {
                        startIntegrationTask(record);
                    }
                }
                
                // Commit is reached only when no error was thrown, while forceEnd below ends the
                // transaction on every path.
                txman.commit();
            }
            catch (Throwable t) {
                integrationError = t;
            }
            finally {
                txman.forceEnd();
            }
        }
        finally {
            if (integrationError != null) {
                setIntegrationFailed(component, integrationError);
            }
        }
    }
    
    private List<Component> getComponentsForAutoImport() {
        List<Component> result;
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            result = componentFactory.getComponentsForAutoImport();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        return result;
    }
    
    private Agent getIntegrationAgent(Component component) {
        return SourceConfigExecutionService.getInstance().getIntegrationAgent(component);
    }

    private boolean isIntegrationScheduled(Component component) {
        return getSourceConfigExecutionRecordFactory().isSourceConfigScheduled(component);
    }
    
    private SourceConfigExecutionRecord createRecord(Component component, Agent agent) {
        return getSourceConfigExecutionRecordFactory().createSourceConfigExecutionRecord(
                "Automatic Version Import", component, agent);
    }
    
    /**
     * An exception while loading the record list is not caught here, so it reaches run's catch and
     * skips the component loop for this pass.
     */
    private void startIntegrationTasksOnIdleAgents() throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        List<SourceConfigExecutionRecord> records;
        txman.forceBegin();
        try {
            records = factory.getNextExecutionRecordsForIdleAgents();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("%d idle integration agent(s) detected", records.size()));
        }

        for (SourceConfigExecutionRecord r : records) {
            Throwable integrationError = null;
            // Component stays null if the failure comes before getComponent returns, and
            // setIntegrationFailed then returns without logging.
            Component component = null;
            try {
                txman.forceBegin();
                try {
                    component = r.getComponent();
                    if (isAgentIdle(r.getAgentId())) {
                        if (log.isDebugEnabled()) {
                            log.debug("Kicking autointegration: "+r.getId());
                        }
                        // The record is reloaded inside this transaction, so one deleted or moved
                        // past WAITING since the list was read is skipped.
                        r = reload(r);
                        if (r != null
                                && r.getStatus().equals(SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING)) {
                            startIntegrationTask(r);
                        }
                    }
                    txman.commit();
                }
                catch (Throwable t) {
                    integrationError = t;
                }
                finally {
                    txman.forceEnd();
                }
            }
            finally {
                if (integrationError != null) {
                    setIntegrationFailed(component, integrationError);
                }
            }
        }
    }

    /**
     * A null component is ignored.
     */
    private void setIntegrationFailed(Component component, Throwable error) {
        if (component == null) {
            return;
        }

        // Once a component is marked failed, further errors are logged only at debug level.
        if (component.isIntegrationFailed()) {
            log.debug("Error running autointegration task on component: "+component.getName(),
                      error);
        }
        else {
            // log at error level, but leave the failure flag alone if we are
            // unable to mark the component so.
            log.error(String.format(
                    "Error running autointegration task on component %s. Subsequent errors will be logged at debug level until a successful integration attempt.",
                    component.getName()), error);
            
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                // The component is fetched again by id in this transaction, and the flag is set on
                // that instance rather than on the one passed in.
                Component reloaded = reload(component);
                if (reloaded != null) {
                    reloaded.setIntegrationFailed(true);
                }
                txman.commit();
            }
            catch (Throwable t) {
                // If marking fails, the flag stays unset, so the next failure for this component
                // is again logged at error level.
                log.warn(String.format(
                        "Unable to mark %s as having a failed integration.",
                        component.getName()));
            }
            finally {
                txman.forceEnd();
            }
        }
    }
    
    private void startIntegrationTask(SourceConfigExecutionRecord record) throws Exception {
        // Status becomes EXECUTING before the task is sent, and the caller's transaction commits
        // it afterwards.
        record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);
        SourceConfigExecutionService.getInstance().sendSourceConfigTask(record);
    }
    
    private SourceConfigExecutionRecord reload(SourceConfigExecutionRecord record) {
        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        return factory.getExecutionRecordForId(record.getId());
    }
    
    private Component reload(Component component) {
        return componentFactory.getComponentForId(component.getId());
    }
    
    private boolean isAgentIdle(UUID agentId) {
        // An agent counts as idle when no source config is running on it.
        return !getSourceConfigExecutionRecordFactory().isSourceConfigRunningOnAgent(agentId);
    }
    
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
}
