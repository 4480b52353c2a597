/*
 * Contract for creating stack execution records, loading them by id and choosing the next pending
 * one; the database implementation saves through the Hibernate session and returns null when
 * nothing is due.
 */
package com.torrotix.ds.pattern.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;

import java.util.UUID;

public interface StackExecutionRecordFactory {

    StackExecutionRecord createStackExecutionRecord(ApplicationProcessRequest applicationProcessRequest,
            Continuation continuation, String stackId, PatternIntegrationProvider integrationProvider);

    StackExecutionRecord getNextRecordToUpdate();

    StackExecutionRecord getStackExecutionRecord(UUID recordId);
    
}
