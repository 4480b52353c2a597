/*
 * Takes one sample of agent usage and stores it as two usage records, one counting agents whose
 * status is ONLINE and one counting agents in use by deployments. run opens a forced transaction,
 * takes a cluster lock shared through the HA lock manager, writes both records and commits. A run
 * that loses the lock writes nothing, and a run that fails part way skips the commit. Failures are
 * logged rather than thrown.
 */
package com.torrotix.ds.rcl.tracking;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public class AgentUsageCollector implements Runnable {
    private final Logger log = Logger.getLogger(AgentUsageCollector.class);

    public static final String AGENT_USAGE_DELAY = "com.torrotix.ds.rcl.tracking.delay";
    public static final String AGENT_USAGE_INTERVAL = "com.torrotix.ds.rcl.tracking.interval";

    static final UUID AGENT_USAGE_GATHERING_LOCK =
            UUID.fromString("1d34091c-0192-ccb7-d4af-001cd7b89aab");

    @Override
    public void run() {
        // Every exception, including a failed commit, is caught and logged, so the caller of run
        // never sees it.
        try {
            TxManager txMan = UDTxManagerLookup.get();
            txMan.forceBegin();
            try {
                getLockAndRun();
                txMan.commit();
            }
            finally {
                // forceEnd runs whether or not commit was reached, so the transaction opened by
                // forceBegin is always closed.
                txMan.forceEnd();
            }
        }
        catch (Exception e) {
            log.error("Error occurred attempting to collect agent usage", e);
        }
    }

    private void getLockAndRun() {
        HALockManager lockManager = UDHALockManagerLookup.get();
        lockManager.createLock(AGENT_USAGE_GATHERING_LOCK);
        // tryLock does not wait: if another holder has the lock, this run only logs and returns.
        // The unlock in the finally block is reached only when the lock was acquired.
        if (lockManager.tryLock(AGENT_USAGE_GATHERING_LOCK)) {
            try {
                gatherAndStoreUsage();
            }
            finally {
                lockManager.unlock(AGENT_USAGE_GATHERING_LOCK);
            }
        }
        else {
            log.debug("Cannot collect agent usage. Another server may already be collecting this information");
        }
    }

    private void gatherAndStoreUsage() {
        trackAuthorizedAgentUsage();
        trackFloatingAgentUsage();
    }

    private void trackAuthorizedAgentUsage() {
        int count = getAgentFactory().getAgentCountForStatus(Agent.AgentStatus.ONLINE);
        if (log.isDebugEnabled()) {
            log.debug("total online agents is " + count);
        }
        getAgentUsageFactory().createAgentUsage(WaterMarkType.ONLINE, count);
    }

    private void trackFloatingAgentUsage() {
        int count = getAgentRequestRecordFactory().getCountOfInUseAgents();
        if (log.isDebugEnabled()) {
            log.debug("total agents running deployments is " + count);
        }
        getAgentUsageFactory().createAgentUsage(WaterMarkType.RUNNING_DEPLOYMENTS, count);
    }

    private AgentUsageFactory getAgentUsageFactory() {
        return FactoryLookup.getAgentUsageFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return FactoryLookup.getAgentRequestRecordFactory();
    }
}
