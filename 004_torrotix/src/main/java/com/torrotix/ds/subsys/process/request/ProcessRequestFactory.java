/*
 * Creates, looks up and deletes plain ProcessRequest entities on the session inherited from
 * ProcessRequestBaseFactory, and loads WorkflowMetadata by trace id. Deletion reuses the base
 * class's batched cascade with the generic type.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ProcessRequestFactory extends ProcessRequestBaseFactory {

    @Deprecated
    public static ProcessRequestFactory getInstance() {
        return FactoryLookup.getProcessRequestFactory();
    }


    /**
     * The request is saved on the current session before it is returned.
     */
    public ProcessRequest createProcessRequest(SecuredPersistentProcess process, PropertyContext context) {
        ProcessRequest result = new ProcessRequest(process, context);

        this.getSession().save(result);
        return result;
    }
    /**
     * Differs from getProcessRequest only in calling getEntityForIdWithoutSecurity instead of
     * getEntityForId.
     */
    public ProcessRequest getProcessRequestWithoutSecurity(UUID requestId) {
        return (ProcessRequest) getEntityForIdWithoutSecurity(ProcessRequest.class, requestId,
                                                              ProcessRequest.class.getSimpleName());
    }

    public ProcessRequest getProcessRequest(UUID requestId) {
        return (ProcessRequest) getEntityForId(ProcessRequest.class, requestId, ProcessRequest.class.getSimpleName());
    }


    /**
     * Matches requests on the process's persisted path and returns them newest submission first,
     * by descending submittedTime.
     */
    public List<ProcessRequest> getProcessRequestsForProcess(SecuredPersistentProcess process) {
        Criteria criteria = this.getSession().createCriteria(ProcessRequest.class);
        criteria.add(Restrictions.eq("processPath", process.getPersistenceData().getPath()));
        criteria.addOrder(Order.desc("submittedTime"));
        return criteria.list();
    }

    public WorkflowMetadata getMetadataForTraceId(UUID traceId) {
        // Session.get returns null when no metadata row has that id.
        return (WorkflowMetadata) this.getSession().get(WorkflowMetadata.class, traceId);
    }

    /**
     * The generic type skips the calendar-entry lookup and deletion in the base class.
     */
    public void deleteProcessRequests(List<UUID> requestIds) {
        deleteProcessRequestsBase(requestIds, ProcessRequestType.GENERIC_PROCESS_REQUEST);
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

}
