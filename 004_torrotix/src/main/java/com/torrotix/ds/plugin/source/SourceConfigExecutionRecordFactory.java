/*
 * Declares the persistence operations for SourceConfigExecutionRecord: creation, lookup by id,
 * component-scoped queries split by outcome, agent scheduling queries, and single or bulk
 * deletion. getInstance returns the implementation registered in FactoryLookup, the same one that
 * the listener and the record use.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface SourceConfigExecutionRecordFactory {

    /**
     * Looks the implementation up on each call instead of caching it.
     */
    public static SourceConfigExecutionRecordFactory getInstance() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    public SourceConfigExecutionRecord createSourceConfigExecutionRecord(
        String taskInfo, Component component, Agent agent);

    public void deleteRecord(SourceConfigExecutionRecord record);

    public List<SourceConfigExecutionRecord> getAllCancelledRecordsForComponent(Component component);

    public List<SourceConfigExecutionRecord> getAllExecutionRecordsForComponent(Component component);

    public List<SourceConfigExecutionRecord> getAllFailedRecordsForComponent(Component component);

    public List<SourceConfigExecutionRecord> getAllFinishedRecordsForComponent(Component component);

    public List<SourceConfigExecutionRecord> getAllUnfinishedRecordsForComponent(Component component);

    /**
     * The listener and SourceConfigExecutionRecord.delete treat a null result as no matching
     * record; command and dialogue ids are passed in directly because they equal record ids.
     */
    public SourceConfigExecutionRecord getExecutionRecordForId(UUID sourceConfigExecutionRecordId);

    public List<SourceConfigExecutionRecord> getExpiredRecords();

    public Agent getFreeAgent(List<Agent> agents);

    public SourceConfigExecutionRecord getNextExecutionRecordForAgent(Agent agent);

    public List<SourceConfigExecutionRecord> getNextExecutionRecordsForIdleAgents();

    @Deprecated
    public SourceConfigExecutionRecord getSourceConfigExecutionRecordById(UUID id);

    public boolean isSourceConfigRunningOnAgent(Agent agent);

    public boolean isSourceConfigRunningOnAgent(UUID agentId);

    public void bulkDeleteRecords(Collection<SourceConfigExecutionRecord> records);
    
    public void bulkDeleteRecords(List<UUID> ids);
    
    public boolean isSourceConfigScheduled(Component component);

}
