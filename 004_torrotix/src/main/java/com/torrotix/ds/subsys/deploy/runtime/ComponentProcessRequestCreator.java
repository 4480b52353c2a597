package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * Creates a batch of Component Process Requests in two phases, recording
 * errors on the requests that could not be started.
 */
class ComponentProcessRequestCreator implements Runnable {
    // Constants ----------------------------------------------------------

    private static final Logger log = Logger.getLogger(ComponentProcessRequestCreator.class);

    // Attributes ---------------------------------------------------------

    private final BatchUnit[] units;

    // Constructors -------------------------------------------------------

    /**
     * Constructor.
     */
    ComponentProcessRequestCreator(Collection<ComponentProcessRequestBuilder> builders) {
        // Units follow the iteration order of the builders.
        BatchUnit[] units = new BatchUnit[builders.size()];

        int i = 0;
        for (ComponentProcessRequestBuilder builder : builders) {
            units[i] = new BatchUnit(builder);
            ++i;
        }

        this.units = units;
    }

    // Public methods -----------------------------------------------------

    /**
     * Adds the component process requests.
     */
    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        Exception batchKiller = null;
        try {
            txman.forceBegin();
            try {
                // only flush on commit
                txman.getSession().setFlushMode(FlushMode.COMMIT);

                for (BatchUnit unit : units) {
                    unit.doPhase1();
                }

                // Phase 1 work for every unit is committed before any unit starts phase 2.
                txman.commitAndBegin();

                for (BatchUnit unit : units) {
                    unit.doPhase2();
                }
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
        catch (Exception e) {
            // Any exception escaping the transactions, including a failed commit, marks every unit
            // as failed, even those whose own phases succeeded.
            batchKiller = e;
            log.error("Unexpected Error, failing all component requests in the batch", batchKiller);
        }
        finally {
            // Runs for every unit whether or not the batch failed. Units with no error do nothing.
            for (BatchUnit unit : units) {
                unit.doErrorPhase(batchKiller);
            }
        }
    }

    // Inner Classes ------------------------------------------------------

    /**
     * Creates the request of a single builder.
     */
    private static class BatchUnit {
        private ComponentProcessRequestBuilder builder;
        private DeployService.PrepareComponentProcessRequestPhase1Result phase1Result;
        private Exception exception;

        /**
         * Constructor.
         */
        BatchUnit(ComponentProcessRequestBuilder builder) {
            this.builder = builder;
        }

        /**
         * Does phase 1
         */
        void doPhase1() {
            final DeployService deployService = DeployService.getInstance();

            // force the correct user context
            UserLookup.setUser(builder.getUser());
            // Outside the try, so a reload failure escapes doPhase1 and fails the whole batch.
            builder.reloadObjects();
            try {
                this.phase1Result = deployService.prepareComponentProcessRequestPhase1(builder, true);
            } catch (Exception e) {
                // Only the first exception is kept.
                if (exception == null) {
                    exception = e;
                }
            }
        }

        /**
         * Does phase 2
         */
        void doPhase2() {
            if (exception != null) {
                // skip this one since it failed before
                return;
            }

            try {
                phase1Result.doPhase2();
            } catch (Exception e) {
                if (exception == null) {
                    exception = e;
                }
            }
        }

        /**
         * Emits any necessary error output.
         */
        void doErrorPhase(Exception imposedError) {
            if (exception != null || imposedError != null) {
                // set the error status
                if (exception == null) {
                    exception = imposedError;
                }
                if (imposedError == null) {
                    // only log :error if it is not ":failed" due to some other error
                    log.error("Could not start component process request", exception);
                }
                // Uses its own transaction, because the batch transaction has already ended.
                try {
                    TxManager txman = UDTxManagerLookup.get();
                    txman.forceBegin();
                    try {
                        DeployRuntimeFactory rtFactory = FactoryLookup.getDeployRuntimeFactory();

                        ComponentProcessRequest request = rtFactory.getComponentProcessRequest(builder.getId());

                        // If the requestId was saved and retrieved successfully, then save the error on the request,
                        //  if not just ignore and let the request continue.

                        // set the error status
                        if (request != null) {
                            request.getPropSheet().setPropValue("error", exception.getMessage());
                        }
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                }
                catch (Exception e) {
                    log.error("Could not update request error record", e);
                } finally {
                    // Resumes the waiting workflow for a failed unit, even when recording the
                    // error failed.
                    if (builder.getContinuation() != null) {
                        ServiceRegistry registry = ServiceRegistry.getInstance();
                        WorkflowRuntime runtime = registry.getInstance(WorkflowRuntime.class);
                        runtime.continueWorkflow(builder.getContinuation());
                    }
                }
            }
        }
    }
}
