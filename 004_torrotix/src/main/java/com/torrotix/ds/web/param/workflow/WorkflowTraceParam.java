/*
 * Resolves a workflow trace from a request parameter holding its UUID, and checks that the caller
 * may read it before handing it back. parse looks the trace up through the workflow factory.
 * assertRead then follows the ids stored on the trace's root activity to the generic, component
 * and application process requests, and calls assertRead on each request it finds. A missing or
 * unparseable id ends in an HTTP 404 instead of a null value.
 */
package com.torrotix.ds.web.param.workflow;

import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class WorkflowTraceParam extends AbstractParam<WorkflowTrace> {

    public WorkflowTraceParam(WorkflowTrace value) {
        super(value);
    }

    public WorkflowTraceParam(String param) throws WebApplicationException {
        super(param);
    }

    /**
     * Delegates to the string constructor, so a UUID argument goes through the same text form as a
     * raw parameter.
     */
    public WorkflowTraceParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    @Override
    protected WorkflowTrace parse(String param) throws Throwable {
        WorkflowTrace result = null;

        // A value that is not a UUID leaves id null, which skips the lookup and falls through to
        // the 404 below.
        UUID id = JSONUtilities.attemptUUIDConversion(param);

        if (id != null) {
            result = getWorkflowFactory().getWorkflowTraceById(id);
        }

        if (result != null) {
            // Read access is checked before the trace is returned, so a caller who cannot read the
            // linked requests gets no trace at all.
            assertRead(result);
            return result;
        }

        throw new WebApplicationException(
                Response.status(Response.Status.NOT_FOUND)
                .entity("No workflow trace with id " + param)
                .build());
    }

    private void assertRead(WorkflowTrace workflowTrace) {

        ActivityTrace rootActivity =
            workflowTrace.getRoot();

        // With no root activity there are no linked request ids, so the trace passes without any
        // request check.
        if (rootActivity != null) {

            String processRequestId =
                rootActivity.getPropertyValue(
                    "process.request.id");

            // isEmpty treats both a null and an empty property as absent. Each of the three ids is
            // checked on its own, so a root carrying two of them must pass both checks.
            if (!StringUtils.isEmpty(processRequestId)) {

                ProcessRequest request =
                    ProcessRequestFactory.getInstance().getProcessRequest(
                        UUID.fromString(processRequestId));

                request.assertRead();
            }

            String compRequestId =
                rootActivity.getPropertyValue(
                    "activity.comp.request.id");

            if (!StringUtils.isEmpty(compRequestId)) {

                ComponentProcessRequest request =
                    getDeployRuntimeFactory().getComponentProcessRequest(
                        UUID.fromString(compRequestId));

                request.assertRead();
            }

            String appRequestId =
                rootActivity.getPropertyValue(
                    "activity.app.request.id");

            if (!StringUtils.isEmpty(appRequestId)) {

                ApplicationProcessRequest request =
                    getDeployRuntimeFactory().getApplicationProcessRequest(
                        UUID.fromString(appRequestId));

                request.assertRead();
            }
        }
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
