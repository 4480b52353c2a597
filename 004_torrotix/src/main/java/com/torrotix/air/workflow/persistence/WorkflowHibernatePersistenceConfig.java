/*
 * Adds the workflow trace and metadata entity classes to a Hibernate configuration, before its
 * session factory is built.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;

import org.hibernate.cfg.Configuration;

/**
 * Registers the workflow engine's entities with a Hibernate configuration.
 */
public class WorkflowHibernatePersistenceConfig {

    public void configurePersistentClasses(Configuration configuration) {
        // This registers the entity name WorkflowTraceRecord, which the runtime store's HQL query
        // for traces names.
        configuration.addAnnotatedClass(WorkflowTrace.class);
        configuration.addAnnotatedClass(WorkflowMetadata.class);
    }
}
