/*
 * Runs a component process as a child workflow from inside an application process or another
 * component process. Its settings are kept as string properties: the process id or name, the
 * component or template id, allowFailure, and user values stored under a "p:" prefix. The getters
 * parse these settings and resolve them through the config factories, and the resolved process is
 * cached in a transient field. execute, inside a forced transaction, resolves the request, user,
 * component, process, resource and agent. It then either closes with an "activity.not.needed"
 * reason, or builds a ComponentProcessRequest, queues its submission as post-commit work and
 * returns EXECUTING. The child's continuation resumes at workflowFinished, which reads the request
 * back through the id stored in runtime properties, maps the child's property sheet into this
 * context and settles on fault, allowed failure, cancel or success.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RunComponentProcessActivity
    extends AbstractRunProcessActivity
    implements ComponentInformer {
    /**
     * Static logger shared by the outer activity, ProcessRunner and the ActivityFaultHandler built
     * below.
     */
    private static final Logger log = Logger.getLogger(RunComponentProcessActivity.class);
    private static final long serialVersionUID = 0L;
    
    /**
     * Property key read by isAllowFailure. Its value is written with Boolean.toString, so it holds
     * "true" or "false".
     */
    public static final String ALLOW_FAILURE = "allowFailure";
    public static final String RUNTIME_CHILD_WORKFLOW_TRACE_ID = "childWorkflowTraceId";

    /**
     * Submits the built request; execute hands it to queuePostCommitWork rather than running it
     * inline. If submission throws, the error is logged and the workflow is resumed at the
     * builder's continuation, which execute points at workflowFinished. The parent therefore moves
     * on instead of waiting on a child that never started.
     */
    private class ProcessRunner
        implements Runnable {
        final ComponentProcessRequestBuilder builder;
        
        ProcessRunner(ComponentProcessRequestBuilder builder) {
            this.builder = builder;
        }
        
        public void run() {
            try {
                DeployService.getInstance().submitComponentProcessRequestAsync(builder);
            }
            catch (Exception e) {
                log.error("Error submitting process request", e);
                
                WorkflowRuntime runtime =
                    ServiceRegistry.getInstance().getInstance(
                        WorkflowRuntime.class);
                runtime.continueWorkflow(builder.getContinuation());
            }
        }
    }
    
    /**
     * handleFault delegates every fault to this handler, which writes to the class logger.
     */
    private final ActivityFaultHandler faultHandler = 
        new ActivityFaultHandler(log);
    
    /**
     * Lazily filled by getComponentProcess() and cleared by setComponentProcessId. Being
     * transient, it is empty after deserialization and gets resolved again on the next call.
     */
    @SuppressWarnings("squid:S2065")
    private transient ComponentProcess componentProcess;
    /**
     * Filled on the first getAvailableComponents call and reused after that; callers only ever get
     * copies of it.
     */
    @SuppressWarnings("squid:S2065")
    private transient List<Component> components;

    public RunComponentProcessActivity(UUID id) {
        super(id);
    }
    
    /**
     * Stores the process by name. execute resolves a name against the running component through
     * getComponentProcessForNameByMetadata, so one activity can serve any component whose template
     * has a process of that name. The properties map must not be null, because it is iterated
     * directly.
     */
    public RunComponentProcessActivity(String name, String componentProcessName, boolean allowFailure, Map<String, String> properties) {
        super(name);
        setProperty("activity.componentProcess.name", componentProcessName);
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }
    
    /**
     * The two ids are recorded only when both arguments are non-null. Otherwise the activity keeps
     * neither, and execute takes the component from the runtime properties instead.
     */
    public RunComponentProcessActivity(String name, Component component, ComponentProcess componentProcess, 
            boolean allowFailure, Map<String, String> properties) {
        super(name);
        if (component != null && componentProcess != null) {
            setProperty("activity.componentProcess.id", componentProcess.getId().toString());
            setProperty("activity.component.id", component.getId().toString());
        }
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }
    
    /**
     * Template variant: no component id is stored, so getComponentProcess falls back to looking up
     * the process under this template.
     */
    public RunComponentProcessActivity(String name, ComponentTemplate template, ComponentProcess componentProcess, 
            boolean allowFailure, Map<String, String> properties) {
        super(name);
        if (template != null && componentProcess != null) {
            setProperty("activity.componentProcess.id", componentProcess.getId().toString());
            setProperty("activity.component.template.id", template.getId().toString());
        }
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }
    
    /**
     * Returns null when the id is unset. A malformed stored string makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public UUID getComponentId() {
        String idString = getProperty("activity.component.id");
        UUID result = null;

        if (idString != null) {
            result = UUID.fromString(idString);
        }
        
        return result;
    }
    
    /**
     * Looks the component up again on every call; nothing is cached here.
     */
    public Component getComponent() {
        Component component = null;

        UUID componentId = getComponentId();
        if (componentId != null) {
            component = DeployConfigFactory.getInstance().getComponentForId(componentId);
        }
        
        return component;
    }
    
    public UUID getComponentTemplateId() {
        String idString = getProperty("activity.component.template.id");
        UUID result = null;
        
        if (idString != null) {
            result = UUID.fromString(idString);
        }
        
        return result;
    }
    
    public ComponentTemplate getComponentTemplate() {
        ComponentTemplate componentTemplate = null;
        
        UUID componentTemplateId = getComponentTemplateId();
        if (componentTemplateId != null) {
            componentTemplate = ComponentTemplateFactory.getInstance().getComponentTemplateForId(
                    componentTemplateId);
        }
        
        return componentTemplate;
    }
    
    public String getComponentProcessName() {
        return getProperty("activity.componentProcess.name");
    }
    
    public UUID getComponentProcessId() {
        UUID result = null;
        
        String compProcId = getProperty("activity.componentProcess.id");
        if (compProcId != null) {
            result = UUID.fromString(compProcId);
        }
        
        return result;
    }
    
    /**
     * Resolves only when nothing is cached and an id is set. The component's template is tried
     * first, then the stored template id. If neither resolves, null is returned and nothing is
     * cached, so the lookup is tried again on the next call.
     */
    public ComponentProcess getComponentProcess() {
        UUID componentProcessId = getComponentProcessId();

        if (componentProcess == null && componentProcessId != null) {
            Component component = getComponent();
            if (component != null) {
                componentProcess = ComponentProcessFactory.getInstance().getComponentProcessForId(
                    component.getComponentTemplate(), componentProcessId);
            }
            else if (getComponentTemplate() != null) {
                ComponentTemplate componentTemplate = getComponentTemplate();
                componentProcess = ComponentProcessFactory.getInstance().getComponentProcessForId(
                        componentTemplate, componentProcessId);
            }
        }

        return componentProcess;
    }
    
    /**
     * A null request gives a null snapshot, which yields the unpinned process.
     */
    public ComponentProcess getComponentProcess(ApplicationProcessRequest request) {
        return getComponentProcess(request != null ? request.getSnapshot() : null);
    }

    /**
     * The configured process, at the version the snapshot pins for it if there is one.
     */
    public ComponentProcess getComponentProcess(Snapshot snapshot) {
        // Starts from the cached, unpinned process and swaps it only when the snapshot pins a
        // different version of the same path. For example, if the process is at relative version 5
        // and the snapshot pins 3, version 3 is loaded by path. A pinned -1 means the snapshot
        // does not pin this path, so the current version is kept.
        ComponentProcess result = getComponentProcess();
        
        if (snapshot != null && result != null) {
            String path = result.getPersistenceData().getPath();
            Integer version = snapshot.getConfigurationVersionForPath(path);
            
            if (version != -1 && version != result.getPersistenceData().getRelativeVersion()) {
                result = ComponentProcessFactory.getInstance()
                        .getComponentProcessForPath(path, version);
            }
        }

        return result;
    }
    
    /**
     * @return the name of the latest version of the configured process, or the configured process
     *         name when no process is resolved
     */
    public String getComponentProcessLatestVersionName() {
        ComponentProcess process = getComponentProcess();
        return process != null ? process.getName() : getComponentProcessName();
    }

    /**
     * Boolean.valueOf(null) is false, so an unset property, or any value other than "true" in any
     * letter case, means failure is not allowed.
     */
    public boolean isAllowFailure() {
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(ALLOW_FAILURE)));
    }
    
    /**
     * Convenience overload: no snapshot, and an empty set of already-filled activities.
     */
    public PropSheetDefTree getUnfilledProperties(Application application) {
        return getUnfilledProperties(application, null, new HashSet<>());
    }
    
    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot) {
        return getUnfilledProperties(application, snapshot, new HashSet<>());
    }
    /**
     * Two paths. A configured process yields its own tree, minus the names this activity already
     * sets. Without one, each available component adds a subtree named after that component. The
     * result is an empty tree named after the activity when there is no process and the
     * application is null.
     */
    public PropSheetDefTree getUnfilledProperties(Application application, Snapshot snapshot, Set<UUID> filledActivities) {
        ComponentProcess componentProcess = getComponentProcess();
        PropSheetDefTree result = new PropSheetDefTree(getName(), null);

        if (componentProcess != null) {
            // The snapshot version is passed straight to the id lookup, unlike
            // getComponentProcess(Snapshot), which skips the lookup on -1.
            if (snapshot != null) {
                componentProcess = ComponentProcessFactory.getInstance().getComponentProcessForId(
                    getComponentProcess().getId(),
                    snapshot.getConfigurationVersionForPath(getComponentProcess().getPersistenceData().getPath()));
            }
            result = componentProcess.getUnfilledProperties(getName(), snapshot, filledActivities);
            // Every property name is passed to ignoreProperty, including setting keys such as
            // allowFailure. Only names carrying "p:" have the prefix stripped first, so "p:port"
            // hides "port".
            for (String propValueName : getPropertyNames()) {
                if (propValueName.startsWith("p:")) {
                    propValueName = propValueName.substring(2);
                }
                result.ignoreProperty(propValueName);
            }
        }
        else if (application != null) {
            for (Component component : getAvailableComponents(application)) {
                // Uses the deprecated per-component lookup, so a process set by id is the same for
                // every component, while a process set by name is found separately for each.
                componentProcess = getComponentProcessForComponent(component);
                if (snapshot != null && componentProcess != null) {
                    componentProcess = ComponentProcessFactory.getInstance().getComponentProcessForId(
                        componentProcess.getId(),
                        snapshot.getConfigurationVersionForPath(componentProcess.getPersistenceData().getPath()));
                }
                if (componentProcess != null) {
                    result.addPropSheetDefTree(componentProcess.getUnfilledProperties(component.getName(), snapshot, filledActivities));
                }
            }
        }
        return result;
    }

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // runs as the system user until the request's user is set, as the activities beside it do
            UserLookup.setUser(UserLookup.getSystemUser());
            // get needed environment info
            Environment environment;
            ApplicationProcessRequest request;
            ComponentProcessRequest compRequest = null;
            // The presence of an application request id decides the nesting. If it is absent, a
            // component request id must be present, or UUID.fromString(null) throws.
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");

            if (requestIdString != null) {
                // nested inside of another process (usually an application process)
                UUID requestId = UUID.fromString(requestIdString);
                request = DeployRuntimeFactory.getInstance().getApplicationProcessRequest(requestId);
                environment = request.getEnvironment();
                UserLookup.setUser(request.getUser());
            }
            else {
                // nested inside of another component process
                String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
                UUID compRequestId = UUID.fromString(compRequestIdString);
                compRequest = DeployRuntimeFactory.getInstance().getComponentProcessRequest(compRequestId);
                // The parent application request can be null here; the code below checks for that
                // before reading the application.
                request = compRequest.getParentRequest();
                environment = compRequest.getEnvironment();
                UserLookup.setUser(compRequest.getUser());
            }
            
            Application application = null;
            if (request != null) {
                application = request.getApplication();
            }
            
            // get both the component and the component process to run
            Component component = getComponent();
            // With no configured component, the id must come from the runtime properties. It is
            // written back unchanged, as is done below for the resource, environment and version
            // ids.
            if (component == null) {
                String componentIdString = executionContext.getRuntimeProperty("activity.component.id");
                executionContext.setRuntimeProperty("activity.component.id", componentIdString);
                UUID componentId = UUID.fromString(componentIdString);
                component = DeployConfigFactory.getInstance().getComponentForId(componentId);
            }

            ComponentProcess componentProcess;
            String componentProcessName = getComponentProcessName();
            // An id-configured activity uses the version pinned by the application request's
            // snapshot. A name-configured one looks the process up for this component and records
            // the found id in the runtime properties.
            if (componentProcessName == null) {
                componentProcess = getComponentProcess(request);
            }
            else {
                componentProcess = ComponentProcessFactory.getInstance().
                    getComponentProcessForNameByMetadata(component, componentProcessName);
                if (componentProcess != null) {
                    executionContext.setRuntimeProperty("activity.componentProcess.id", componentProcess.getId().toString());
                }
            }
            // A null process passes this check and is closed further down as
            // componentProcessDeleted.
            if (componentProcess != null && !componentProcess.userCanExecute(component)) {
                throw new RuntimeException("User was not in the proper role in order to run this process.");
            }

            // get the appropriate agent
            String agentIdString = executionContext
                    .getRuntimeProperty("agent.id");
            // The resource id is required; if it is missing, UUID.fromString fails and execute
            // throws.
            String resourceIdString = executionContext
                    .getRuntimeProperty("activity.resource.id");
            UUID resourceId = UUID.fromString(resourceIdString);

            // retrieve the resource as the admin user, then restore the current user
            SecurityUser currentUser = UserLookup.getUser();
            // The resource is read as the admin user, and the request's user is restored right
            // after, before the request is built.
            UserLookup.setUser(UserLookup.getAdminUser());

            Resource resource = ResourceFactory.getInstance()
                    .getResourceForId(resourceId);
            UserLookup.setUser(currentUser);

            executionContext.setRuntimeProperty(
                    "activity.resource.id", resourceIdString);
            
            Agent agent = null;
            // A previously captured agent id takes precedence. The resource's own agent resolution
            // is used only when no agent id is set or the lookup returns null.
            if (agentIdString != null) {
                //Use the agent captured earlier in the runtime properties, if any, 
                //instead of resolving it from the resource.
                log.trace("Found Agent ID : " + agentIdString);
                UUID agentId = UUID.fromString(agentIdString);
                
                if (agentId != null) {
                    //Get the Agent from the ID passed in the Runtime Properties.
                    agent = AgentFactory.getInstance().getAgentForId(agentId);
                }
            }
            
            if (agent == null) {
                agent = resource.resolveAgent();
            }
            

            ExecutionStatus result;
            // The checks run in order, and the first match wins: component dropped from the
            // application, agent offline, process missing. Each match closes the activity with a
            // reason in "activity.not.needed" and submits nothing.
            if (application != null && !application.getComponentList().contains(component)) {
                // the component was removed from the application. it needs
                // to be not executed
                executionContext.setRuntimeProperty("activity.not.needed", "componentNotInApp");
                result = ExecutionStatus.CLOSED;
            }
            else if (!agent.isOnline()) {
                // the agent is offline. don't need to run
                executionContext.setRuntimeProperty("activity.not.needed", "offline");
                result = ExecutionStatus.CLOSED;
            }
            else if (componentProcess == null) {
                executionContext.setRuntimeProperty("activity.not.needed", "componentProcessDeleted");
                result = ExecutionStatus.CLOSED;
            }
            else {

                // carry over the environment and get the version if we need it
                String environmentIdString = executionContext
                        .getRuntimeProperty("activity.application.environment.id");
                executionContext.setRuntimeProperty(
                        "activity.application.environment.id", environmentIdString);

                String versionIdString = executionContext
                        .getRuntimeProperty("activity.version.id");
                Version version = null;
                // A version is needed only when the runtime properties carry one. Its prop sheet
                // is locked for the deployment before the request is built.
                if (versionIdString != null) {
                    UUID versionId = UUID.fromString(versionIdString);
                    version = DeployConfigFactory.getInstance().getVersionForId(versionId);
                    version.lockVersionPropSheetForDeployment();
                    executionContext.setRuntimeProperty("activity.version.id", versionIdString);
                }

                
                
                PropertyContext context = PropertyContextHelper.getInstance().getPropertyContext(executionContext);
                // The child's completion resumes this activity at workflowFinished.
                Continuation continuation =
                    executionContext.continueAt("workflowFinished");

                // check for the version needed for this process
                if (componentProcess.isTakesVersion()) {
                    if (version == null) {
                        throw new RuntimeException("No version in the execution context for running " + componentProcess);
                    }
                    if (version.isArchived()) {
                        throw new RuntimeException("Cannot run this process using a version which has been archived.");
                    }
                }
                
                ComponentProcessRequestBuilder builder =
                    new ComponentProcessRequestBuilder(UserLookup.getUser(), component,
                            componentProcess, environment, resource);
                // With an application request, the continuation travels with it; otherwise it is
                // set on the builder directly. compRequest is null in the application case, so the
                // parent component request is set only when nested in a component process.
                if (request != null) {
                    builder.setApplicationProcessRequest(request, continuation);
                }
                else {
                    builder.setContinuation(continuation);
                }

                builder.setParentComponentProcessRequest(compRequest);
                builder.setVersion(version);
                builder.setAgent(agent);

                // set the properties
                
                Map<String, String> requestProperties = getProperties();
                if(getComponent() != null) {
                    requestProperties.putAll(context.getPropertiesByPath(getName()));
                } else {
                    requestProperties.putAll(context.getPropertiesByPath(getName() + "/" + component.getName()));
                }

                // resolving properties from level of component
                PropertyContext transientContext = PropertyContextHelper.getInstance().mapPropertyContext(
                    component, new HashMap<>());
                PropertyContextHelper.getInstance().addResourceAndAgentProperties(
                    transientContext, transientContext.getPropSheet(), resource, agent);
                Map<String, String> props = transientContext.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap();
                context.setExtraProperties(props);
                
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, executionContext);
                requestProperties = propertyHelper.getResolvedProperties(requestProperties, true);

                // A property is sent as secure if its resolved value equals a known secure value,
                // from the context or from iteration, or if the process declares that name secure.
                Set<String> secureValues = new HashSet<>(context.getSecureValues().getUnmodifiableUnencryptedSet());
                secureValues.addAll(propertyHelper.getIterationSecureValues());
                
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    String name = property.getKey();
                    String value = property.getValue();
                    
                    boolean secure = secureValues.contains(value);
                    PropDef propDef = componentProcess.getPropSheetDef().getPropDef(name);
                    
                    if (propDef != null) {
                        secure = secure || propDef.isSecure();
                    }
                    
                    builder.setProperty(name, value, secure);
                }

                // Submission happens as post-commit work. The new request id is stored so that
                // workflowFinished and cancel can load the request later, and EXECUTING keeps the
                // activity waiting for the continuation.
                executionContext.queuePostCommitWork(new ProcessRunner(builder));
                executionContext.setRuntimeProperty("activity.comp.request.id", builder.getId().toString());
                result = ExecutionStatus.EXECUTING;
            }
            txman.commit();
            return result;
        }
        finally {
            txman.forceEnd();
        }
    }

    public synchronized ExecutionStatus workflowFinished(ExecutionContext executionContext)
        throws Exception {

        ExecutionStatus result = ExecutionStatus.CLOSED;
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
          // Runs as the admin user until the finally clears the user to null.
          log.debug("Child workflow of RunComponentProcessActivity " + this.getId() + " COMPLETE");
          ComponentProcessRequest compRequest = null;
          PropertyContext thisPropertyContext = null;
          boolean cancelling = false;
          try {
              UserLookup.setUser(UserLookup.getAdminUser());
  
              String compRequestIdString =
                      executionContext.getRuntimeProperty("activity.comp.request.id");
              UUID compRequestId = UUID.fromString(compRequestIdString);
              compRequest =
                  DeployRuntimeFactory.getInstance().getComponentProcessRequest(compRequestId);
              
              //get the this activity's propContext
              String thisPropertyContextIdString =
                  executionContext.getRuntimeProperty("property.context.id");
              UUID thisPropertyContextId = UUID.fromString(thisPropertyContextIdString);
              thisPropertyContext = DeployRuntimeFactory.getInstance()
                  .getPropertyContextForId(thisPropertyContextId);
  
              // link the child context to the parent property context, with a prefix
              // of <activity>-<resource name of child>
              PropSheet childPropSheet = compRequest.getContext().getPropSheet();
              String resourceName = compRequest.getResource().getName();
              String actName = this.getName();
              String prefix = actName + "-" + resourceName;
              txman.getSession().save(new PropertyContextGroupMapping(thisPropertyContext,
                      prefix, childPropSheet));
  
              // push all mapped properties into the context cache 
              PropertyContextHelper
                  .getInstance()
                  .addPropertiesToCachedMap(executionContext, childPropSheet, prefix);
  
              // A null trace id together with a non-empty "error" property means the child
              // workflow never started.
              UUID traceId = compRequest.getTraceId();
              String propertyError = 
                  compRequest.getPropSheet().getPropValue("error");

              if (traceId == null && propertyError != null && !propertyError.equals("")) {
                  // if the trace id is null, the workflow failed to start.  
                  // get an error property off of prop sheet and log it as a fault
                  setFailurePropertyForParent(executionContext);
                  // With allowFailure, the failure is recorded and marked with
                  // _SYS_FAILURE_CAUGHT, and the activity still closes normally. Without it, the
                  // thrown exception reaches the catch below.
                  if (!isAllowFailure()) {
                      throw new Exception("Execution of child workflow failed.");
                  }    
                  executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
              }
              else if (traceId != null) {
                  if (compRequest.getResult() == ExecutionResult.FAULTED) {
                      setFailurePropertyForParent(executionContext);
                      if (!isAllowFailure()) {
                          throw new Exception("Execution of child workflow failed.");
                      } 
                      executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
                  }
                  else if (compRequest.getResult() == ExecutionResult.CANCELED) {
                      // super.cancel is called rather than this class's cancel, so the
                      // already-canceled child workflow is not canceled a second time. The flag
                      // suppresses the success notification below.
                      cancelling = true;
                      // if the traceId is not null and the result is cancelled, then propagate it down to the parent
                      sendChildNotification(thisPropertyContext, compRequest, ExecutionStatus.CLOSED, ExecutionResult.CANCELED);
                      executionContext.setExecutionStatus(ExecutionStatus.CANCELING);
                      result = super.cancel(executionContext);
                  }
              }
              else {
                  log.error("Got completed event without a trace or error property!");
              }
              // This notification is SUCCEEDED for both real successes and allowed failures, since
              // neither path throws or cancels.
              if (!cancelling) {
                  sendChildNotification(thisPropertyContext, compRequest, ExecutionStatus.CLOSED, ExecutionResult.SUCCEEDED);
              }
          }
          catch (Exception e) {
              // A FAULTED notification is sent only once the request has been loaded. The
              // exception is rethrown wrapped, so commit is skipped and forceEnd ends the
              // transaction.
              if (compRequest != null) {
                  sendChildNotification(thisPropertyContext, compRequest, ExecutionStatus.CLOSED, ExecutionResult.FAULTED);
              }
              throw new Exception(e.getMessage(), e);
          }
          finally {
              UserLookup.setUser(null);
          }
          txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        // CLOSED unless the child was canceled, in which case the result comes from super.cancel.
        return result;
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
            Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * Marks failures in this workflow's property context so that the parent can read them.
     */
    private void setFailurePropertyForParent(
            ExecutionContext executionContext) {
        
        UDTxManagerLookup.get().getSession();
        
        // fetch the property context of this workflow and set a failure
        // property tied to the enclosing iterator, if it exists, as well as
        // a generic 'hasFailures' property

        String contextIdString = executionContext.getRuntimeProperty("property.context.id");
        UUID contextId = UUID.fromString(contextIdString);
        PropertyContext context = DeployRuntimeFactory.getInstance().getPropertyContextForId(contextId);
        
        String iteratorName = executionContext.getRuntimeProperty("resource.iterator.name");
        
        if (iteratorName != null) {
            // Inside a resource iterator named, for example, "servers", this also sets
            // "servers/hasFailures"; the plain "hasFailures" is always set.
            String statusPropertyName = iteratorName + "/" + "hasFailures";
            context.getPropSheet().setPropValue(statusPropertyName, "true");
        }
        
        context.getPropSheet().setPropValue("hasFailures", "true");
    }
    
    @Override
    protected ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {
        ComponentProcessRequest compRequest;
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            String compRequestIdString =
                    executionContext.getRuntimeProperty("activity.comp.request.id");
            UUID compRequestId = UUID.fromString(compRequestIdString);
            compRequest =
                DeployRuntimeFactory.getInstance().getComponentProcessRequest(compRequestId);
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        
        if (compRequest != null) {
            UUID traceId = compRequest.getTraceId();
            WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            workflowRuntime.cancelWorkflow(traceId);
        }
        return super.cancel(executionContext);
    }
    
    /**
     * Sends nothing unless this context's sheet has both "child-status-put-url" and
     * "child-status-message". The event carries the child request's context and the given status
     * and result.
     */
    private void sendChildNotification(PropertyContext context, ComponentProcessRequest newCompRequest, ExecutionStatus status, ExecutionResult result) {
        if (context != null && context.getPropSheet() != null) {
            String childPutUrl = context.getPropSheet().getPropValue("child-status-put-url");
            String childMessage = context.getPropSheet().getPropValue("child-status-message");
            
            if (childPutUrl != null && childMessage != null) {  
                Event notificationEvent = new ChildWorkflowNotificationEvent(newCompRequest.getContext(), childPutUrl, 
                        childMessage, status, result);
                
                NotificationService.getInstance().sendEvent(notificationEvent);
            }
        }
    }
    
    /**
     * Returns the component named by this activity, or otherwise the components
     * reported by the enclosing component informers.
     */
    public List<Component> getAvailableComponents(Application application) {
        if (components == null) {
            components = new ArrayList<>();
    
            Component component = getComponent();
            if (component != null) {
                components.add(component);
            }
            else {
                // try and walk up the tree
                Activity parent = getParentActivity();
                while (parent != null) {
                    if (parent instanceof ComponentInformer) {
                        ComponentInformer informer = (ComponentInformer) parent;
                        components.addAll(informer.getAvailableComponents(application));
                    }
                    
                    parent = parent.getParentActivity();
                }
            }
        }
        
        return new ArrayList<>(components);
    }
    
    /**
     * Looks up the process by the activity.componentProcess.id property if set,
     * otherwise by the configured process name for the given component.
     */
    @Deprecated
    public ComponentProcess getComponentProcessForComponent(Component component) {
        ComponentProcess result = null;
        
        if (getComponentProcessId() != null) {
            result = getComponentProcess();
        }
        else {
            result = ComponentProcessFactory.getInstance().
                getComponentProcessForNameByMetadata(component, getComponentProcessName());
        }
        
        return result;
    }

    /**
     * @return each component with its process to run, as getComponentProcessForComponent finds it
     */
    public Map<Component, ComponentProcess> getComponentProcessForComponents(List<Component> components) {
        Map<Component, ComponentProcess> result = new HashMap<>();
        for (Component component : components) {
            result.put(component, getComponentProcessForComponent(component));
        }
        return result;
    }

    /**
     * Only an activity with no component of its own takes its components from the enclosing
     * informers, and so may run for several.
     */
    @Override
    public boolean canInformForMultipleComponents() {
        return getComponentId() == null;
    }

    /**
     * Calls id.toString(), so a null id throws.
     */
    public void setComponentId(UUID id) {
        setProperty("activity.component.id", id.toString());
    }

    /**
     * The cached process is dropped so that the next getComponentProcess call resolves the new id.
     */
    public void setComponentProcessId(UUID id) {
        setProperty("activity.componentProcess.id", id.toString());
        componentProcess = null;
    }
}
