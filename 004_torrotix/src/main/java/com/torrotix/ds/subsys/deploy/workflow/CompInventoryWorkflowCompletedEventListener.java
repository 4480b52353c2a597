/*
 * Updates a resource's inventory records after a component process workflow finishes. The
 * constructor stores only the request id. onCompleted reloads the request inside a transaction
 * while running as the system user, then takes a lock kept per resource. Under that lock, it adds
 * or removes the component version entry according to the process's inventory action and status,
 * and records configuration entries for property sheets and config templates. Afterward the
 * previous user is restored and the transaction committed, and the transaction is ended even on
 * failure.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceConfigInventoryUpdater;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CompInventoryWorkflowCompletedEventListener 
extends WorkflowEventListener {

    private static final long serialVersionUID = 0L;

    /**
     * Request id property name
     */
    private static final String REQUEST_ID_PROPERTY = "requestId";
    
    /**
     * Holds one lock object per resource id, created on first use and shared by every listener
     * instance. Updates for the same resource therefore run one at a time, while different
     * resources proceed in parallel. The map itself is guarded by synchronizing on it.
     */
    private static final Map<UUID, Object> resourceLocks = new HashMap<UUID, Object>();
    
    private static final Logger log = Logger.getLogger(CompInventoryWorkflowCompletedEventListener.class);

    public CompInventoryWorkflowCompletedEventListener() {
    }

    public CompInventoryWorkflowCompletedEventListener(ComponentProcessRequest request) {
        // Only the id is kept, as a string property, so onCompleted must reload the request by
        // that id.
        setProperty(REQUEST_ID_PROPERTY, request.getId().toString());
    }

    public void onCompleted(EventObject e) {
    	TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {

			// Find the deployment request
	        String requestIdString = getProperty(REQUEST_ID_PROPERTY);
	        UUID requestId = UUID.fromString(requestIdString);
			
			SecurityUser currentUser;
	        // The caller's user is saved and the system user installed for the lookups and updates
	        // below. The finally block puts the saved user back even when an update throws.
	        currentUser = UserLookup.getUser();
	        UserLookup.setUser(UserLookup.getSystemUser());
			try {
				ComponentProcessRequest request = getDeployRuntimeFactory()
						.getComponentProcessRequest(requestId);
				Resource resource = request.getResource();
				Version version = request.getComponentVersion();
				Component component = request.getComponent();
				ComponentProcess componentProcess = request.getComponentProcess();
				UUID resourceId = resource.getId();
				UUID componentId = component.getId();
				
				// synchronized around this resource's lock so only one thread
				// updates its inventory at a time
				Object lock = null;
				synchronized(resourceLocks) {
				    // Creation and lookup both happen under the map's monitor, so two threads
				    // working on the same resource always receive the same lock object.
				    if (!resourceLocks.containsKey(resourceId)) {
				        resourceLocks.put(resourceId, new Object());
				    }
				    lock = resourceLocks.get(resourceId);
				}
				synchronized(lock) {
					{ // get the inventory updater
						ResourceInventoryUpdater resourceUpdater = getResourceInventoryUpdater();
						
						{ // handle inventory updates for this resource
							InventoryChange.ChangeType changeType = componentProcess.getInventoryActionType();
							// With no inventory action or no component version there is nothing to
							// record here, and only the config updates follow.
							if (null != changeType
							        && null != version) {						
								UUID versionId = version.getId();
								Workflow workflow = (Workflow) e.getSource();
								ExecutionResult executionResult = workflow.getExecutionResult();
								// Version entries change only when the workflow succeeded, while
								// the config updates further down run whatever the result.
								if (ExecutionResult.SUCCEEDED.equals(executionResult)) {
		                            // Inventory updates depend on whether the status is unique
		                            // and whether the version type is full
		                            String statusName = componentProcess.getStatus();
		                            Status status = getStatusFactory().getInventoryStatus(statusName);
									// Any action other than ADD is treated as a removal.
									if (InventoryChange.ChangeType.ADD.equals(changeType)) {
									    // Example: a unique status with a FULL version calls
									    // addUniqueEntry, while a non-unique status, or any other
									    // version type, calls addEntry.
									    if (status.isUnique()
												&& version.getType().equals(Version.VersionType.FULL)) {
									        if (log.isTraceEnabled()) {
									            log.trace("Adding unique inventory entry for resource id "
									                    + resourceId
	                                                    + " component id " + componentId
	                                                    + " version id " + versionId
	                                                    + " statusName " + statusName
									                    + " and request id " + requestId);
									        }
	                                        resourceUpdater.addUniqueEntry(resourceId, componentId,
									                versionId, statusName, requestId);
									    }
									    else {
	                                        if (log.isTraceEnabled()) {
	                                            log.trace("Adding inventory entry for resource id "
	                                                    + resourceId
	                                                    + " component id " + componentId
	                                                    + " version id " + versionId
	                                                    + " statusName " + statusName
	                                                    + " and request id " + requestId);
	                                        }
	                                        resourceUpdater.addEntry(resourceId, componentId,
	                                                versionId, statusName, requestId);
									    }
									}
									else {
		                                if (log.isTraceEnabled()) {
                                            log.trace("Removing inventory entry for resource id "
                                                    + resourceId
                                                    + " version id " + versionId
                                                    + " and statusName " + statusName);
		                                }
										// Removal is keyed by resource, version and status only,
										// not by component or request.
										resourceUpdater.removeEntry(resourceId, 
												versionId, statusName);
									}
								}
							}
						}
						
						{ // handle config inventory updates for this resource
							ResourceConfigInventoryUpdater configUpdater = getResourceConfigInventoryUpdater();
							InventoryChange.ChangeType configActionType = componentProcess
									.getConfigActionType();
							// Only an ADD config action records property sheet versions. Mappings
							// with no handle, or with a handle that has no version, are skipped.
							if (null != configActionType
									&& InventoryChange.ChangeType.ADD.equals(configActionType)) {
								PropertyContext context = request.getContext();
								List<PropertyContextGroupMapping> mappings = context
										.getPropSheetMappings();
								// Tracks the paths already recorded so each path gets one entry.
								// For example, mappings for one path at version 3 and then at
								// version 5 record only version 3.
								List<String> pathsAdded = new ArrayList<String>();
								for (PropertyContextGroupMapping mapping : mappings) {
									Handle handle = mapping.getPropSheetHandle();
									if (handle != null) {
										String path = handle.getPath();
										Integer propSheetVersion = handle
												.getVersion();
										if (propSheetVersion != null
												&& !pathsAdded.contains(path) ) {
										    if (log.isTraceEnabled()) {
										        log.trace("Adding config inventory entry for resource id "
										                + resourceId
		                                                + " path " + path
		                                                + " propSheetVersion " + propSheetVersion
										                + " and request id " + requestId);
										    }
											configUpdater.addEntry(resourceId, path,
													propSheetVersion, requestId);
											pathsAdded.add(path);
									    }
									}
								}
							}
							
							// A request without a parent has no snapshot, so the template loop
							// below records nothing for it.
							ApplicationProcessRequest parentRequest = request.getParentRequest();
							Snapshot snapshot = null;
							if (parentRequest != null) {
								snapshot = parentRequest.getSnapshot();
							}
		
							// add config inventory entries for the component's config templates
							// when the parent request has a snapshot
							List<ConfigTemplate> configTemplates = getConfigTemplateFactory().getConfigTemplatesForComponent(component);
							// Config templates are recorded whatever configActionType is, but only
							// when a snapshot exists.
							for (ConfigTemplate template : configTemplates) {
								String path = template.getPersistenceData().getPath();
								int templateVersion = template.getPersistenceData().getRelativeVersion();
								
								if (snapshot != null) {
								    // Example: a template at relative version 2 whose path the
								    // snapshot holds at version 4 is recorded as version 4. When
								    // the snapshot returns -1 for the path, version 2 is kept.
								    int snapshotVersion = snapshot.getConfigurationVersionForPath(path);
		                            // if this config was part of the snapshot, use that snapshot's version
								    if (snapshotVersion != -1) {
                                        templateVersion = snapshotVersion;
								    }
								    if (log.isTraceEnabled()) {
                                        log.trace("Adding config inventory entry for resource id "
                                                + resourceId
                                                + " path " + path
                                                + " templateVersion " + templateVersion
                                                + " and request id " + requestId);
                                    }
									configUpdater.addEntry(resourceId, path, templateVersion, requestId);
								}
							}
						}
					}
				}
			}
			finally {
				UserLookup.setUser(currentUser);
			}

        	// The commit is reached only after the user has been restored and every update
        	// finished without throwing. Otherwise only forceEnd below runs.
        	txman.commit(); // Just committing the transaction
        }
		finally {
			txman.forceEnd();
		}
        if (log.isTraceEnabled()) {
            log.trace("Component Inventory updates complete.");
        }
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    /**
     * Gets the status factory
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    /**
     * Gets the config template factory
     */
    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }
    
	/**
	 * Protected, so a subclass can supply a different updater. Both getters fetch the updater from
	 * InventoryService.getInstance() on each call.
	 */
	protected ResourceInventoryUpdater getResourceInventoryUpdater() {
		InventoryService inventoryService = InventoryService.getInstance();
		return inventoryService.getResourceInventoryUpdater();
	}
	
	protected ResourceConfigInventoryUpdater getResourceConfigInventoryUpdater() {
		InventoryService inventoryService = InventoryService.getInstance();
		return inventoryService.getResourceConfigInventoryUpdater();
	}
}
