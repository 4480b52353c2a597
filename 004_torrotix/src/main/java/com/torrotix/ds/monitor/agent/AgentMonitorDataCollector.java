/*
 * Runs each agent count query from the factory inside its own transaction, so that monitor reads
 * have a session to run in. Every public method repeats one pattern: fetch the transaction
 * manager, begin, call one factory count, commit, then end in a finally block and return the
 * count. The only state shared between calls is the factory fetched at construction. Because each
 * count commits separately, two counts read one after another may see different database states.
 */
package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

/*******************************************************************************
 * Business Layer between the Monitor and Factory
 * Provides methods for determining Agent states
 *******************************************************************************/
public class AgentMonitorDataCollector {

    /**
     * Final and set once in the constructor; every count method sends its query to this factory.
     */
    private final AgentMonitorFactory agentFactory;
    
    public AgentMonitorDataCollector() {
        agentFactory = FactoryLookup.getAgentMonitorFactory();
    }   

    /**
     * @return total # of agents that are not ghosted
     */
    public long getTotalAgentCount() {
        // The manager is looked up on every call rather than stored, so each count uses whatever
        // manager the lookup supplies at that moment.
        TxManager txman = UDTxManagerLookup.get();
        // begin is called before the try, so if it throws, end is not called for that attempt.
        txman.begin();
        long result;
        try {
            result = agentFactory.getTotalAgentCount();
            // Commit runs only after the factory has returned a count; if the query throws, commit
            // is skipped and the exception propagates to the caller.
            txman.commit();
        } finally {
            // Being in finally, end is reached on both the success and the failure path.
            txman.end();
        }
        // result is definitely assigned here, because any exception inside the try leaves the
        // method before this return.
        return result;
    }
    
    /**
     * Get the number of connecting agents 
     * @return long
     */
    public long getConnectingAgentCount() {
        // Same begin, count, commit, end sequence as above; only the factory call differs.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getConnectingAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }
    
    public long getOnlineAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getOnlineAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    public long getUpgradeRecommendAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getUpgradeRecommendAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    public long getUpgradeRequiredAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getUpgradeRequiredAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    public long getErrorAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getErrorAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    public long getOfflineAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getOfflineAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    public long getInstallableAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getInstallableAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    public long getActiveAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result = agentFactory.getActiveAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    public long getInactiveAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result =  agentFactory.getInactiveAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }
    
    /**
     * Unlicensed and licensed counts come from separate calls and separate transactions, so a
     * caller that adds them and compares the sum with the total may see a mismatch if agents
     * change in between.
     */
    public long getUnlicensedAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result =  agentFactory.getUnlicensedAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }
    
    public long getLicensedAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result =  agentFactory.getLicensedAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }
    
    /**
     * Each call opens its own transaction, so reading all thirteen attributes in a row runs
     * thirteen separate begin and commit cycles.
     */
    public long getPreFIPSAgentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        long result;
        try {
            result =  agentFactory.getPreFIPSAgentCount();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }
}
