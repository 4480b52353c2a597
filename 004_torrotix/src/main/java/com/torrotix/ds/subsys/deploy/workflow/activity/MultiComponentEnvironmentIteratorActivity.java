/*
 * Runs one named component process over several components of an application request. execute
 * loads the request as the system user and then acts as the request's user. It narrows the
 * application's components to those carrying the optional component tag and then to those that
 * define the named component process. It also evaluates the precondition script, all inside a
 * single forced transaction. After that transaction ends, it builds one child execution context
 * per surviving component from the single child activity and passes them to the inherited
 * startIterations with the maxCompIteration limit. The same tag filter backs
 * getAvailableComponents, which caches its result in a transient field.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * This activity iterates over the components of the request's application and creates a
 * child execution for each component that has the named component process.
 */
public class MultiComponentEnvironmentIteratorActivity extends ThrottledParallelActivity
                                                              implements WithPrecondition, 
                                                                         ComponentInformer {
    /*************************
     * Constants
     *************************/

    /** The logger. */
    private static final Logger log = 
            Logger.getLogger(MultiComponentEnvironmentIteratorActivity.class);

    /** The serial version ID. */
    private static final long serialVersionUID = 0L;
    
    /** The runtime property used to hold this iterator's name */
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";

    /*************************
     * Member variables
     *************************/

    /** Fault handler for this activity. */
    private final ActivityFaultHandler faultHandler =
        new ActivityFaultHandler(log);

    /** Cached list of components to be serviced */
    private transient List<Component> availableComponents;

    /*************************
     * Constructors
     *************************/

    /**
     * Constructs the activity with the given ID.
     *
     * @param id This object's UUID.
     */
    public MultiComponentEnvironmentIteratorActivity(UUID id) {
        super(id);
    }
     

    /**
     * Constructs an instance of MultiComponentEnvironmentIteratorActivity. 
     * @param componentTag The component tag
     * @param resourceTag The resource tag
     * @param componentProcessName The component process name
     * @param properties Properties to be set in the context
     * @param preconditionScript A script that determines if an activity is needed.
     */
    public MultiComponentEnvironmentIteratorActivity(Tag componentTag, 
                                                     Tag resourceTag,
                                                     String componentProcessName,
                                                     Map<String, String> properties, 
                                                     String preconditionScript) {
        // The ID is a fresh random UUID string; the remaining settings are kept as string
        // properties so they can be read back by the getters below.
        super(UUID.randomUUID().toString());
        setProperty("activity.componentProcess.name", 
                    componentProcessName);

        // Either tag may be null; then no property is written, the matching getter returns null,
        // and no filtering by that tag happens.
        if (resourceTag != null) {
            setProperty("activity.tag.id", resourceTag.getId().toString());
        }
        
        if (componentTag != null) {
            setProperty("activity.component.tag.id",
                    componentTag.getId().toString());
        }

        // The caller's entries are applied after the fixed keys, so an entry named like
        // "activity.tag.id" replaces the value set above; a null map throws NullPointerException.
        for (Map.Entry<String, String> ent : properties.entrySet()) {
            setProperty(ent.getKey(), ent.getValue());
        }
        
        // Stored as given, even when null or empty; getPreconditionScript turns an empty string
        // into null.
        setProperty("preconditionScript", preconditionScript);
    }
    
    public UUID getComponentTagId() {
        UUID result = null;
        String compTagId = getProperty("activity.component.tag.id");
        
        if (compTagId != null) {
            // A malformed stored value makes UUID.fromString throw IllegalArgumentException.
            result = UUID.fromString(compTagId);
        }
        
        return result;
    }
    
    public Tag getComponentTag() {
        Tag result = null;
        UUID compTagId = getComponentTagId();
        
        if (compTagId != null) {
            result = 
                getTagFactory().getTagForId(getComponentTagId());
        }
     
        return result;
    }

    public UUID getResourceTagId() {
        UUID result = null;
        String tagIdString = getProperty("activity.tag.id");
        // fall back to the older property name
        if (tagIdString == null) {
            tagIdString = getProperty("activity.role.id");
        }

        // The newer "activity.tag.id" wins when both properties are present.
        if (tagIdString != null) {
            result = UUID.fromString(tagIdString);
        }
        
        return result;
    }
    
    public Tag getResourceTag() {
        Tag result = null;
        UUID tagId = getResourceTagId();
        
        if (tagId != null) {
            result = 
                getTagFactory().getTagForId(tagId);
        }
     
        return result;
    }

    public String getComponentProcessName() {
        return getProperty("activity.componentProcess.name");
    }
    
    /*************************
     * Public methods
     *************************/

    /**
     * Execute the activity and generate children.
     *      
     * @param executionContext The context for the execution.
     * @return The execution status.
     */
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) 
            throws Exception {
        // Stays EXECUTING unless no component qualifies or the precondition rejects the run, in
        // which case it becomes CLOSED.
        ExecutionStatus result = ExecutionStatus.EXECUTING;
        
        List<Component> components = new ArrayList<Component>();
        
        Tag resourceTag;
        Activity childActivity;
        Environment environment;
        
        // Defaults to true so that only an explicit false from isNeeded skips the children.
        boolean needed = true;
        
        ActivityPropertyHelper propertyHelper = null;
        
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin is paired with forceEnd in the finally block, so the transaction is closed
        // even when a lookup below throws.
        txman.forceBegin();

        try {
            executionContext.setRuntimeProperty(RESOURCE_ITERATOR_NAME, getName());

            // get the application process request
            String requestIdString = 
                executionContext.getRuntimeProperty("activity.app.request.id");
            // A missing request ID reaches UUID.fromString as null and throws, which sends the
            // failure to handleFault.
            UUID requestId = UUID.fromString(requestIdString);
            // load the request as the system user, then act as the request's user
            UserLookup.setUser(UserLookup.getSystemUser());
            ApplicationProcessRequest request =
                getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            UserLookup.setUser(request.getUser());
            // Runs after switching to the request's user, so the read check applies to that user
            // and not to the system user.
            request.assertRead();
            
            Tag componentTag = getComponentTag();
            resourceTag = getResourceTag();
            environment = request.getEnvironment();
            String componentProcessName = getComponentProcessName();
            
            Application app = request.getApplication();
            RuntimeCacheLookup.getApplicationCache().getCached(app);
            List<Component> filterList = app.getComponentList();

            // Matching uses Component equality; for example, application components A, B, C with
            // tagged components B, C, D leave B and C, still in application order.
            if (componentTag != null) {
                List<Component> taggedComponents =
                    getComponentFactory().getComponentsForTag(componentTag, false);
                ListIterator<Component> it = filterList.listIterator();
                while (it.hasNext()) {
                    Component component = it.next();
                    if (!taggedComponents.contains(component)) {
                        it.remove();
                    }
                }
            }
            
            
            // keep only the components that have the named component process
            Session sess = UDTxManagerLookup.get().getSession();
            // Pending changes are flushed first and the mode is then set to COMMIT so the
            // per-component lookups below do not trigger flushes; the earlier mode is restored in
            // the finally block.
            sess.flush();
            FlushMode curMode = sess.getFlushMode();
            sess.setFlushMode(FlushMode.COMMIT);
            try {
                for (Component component : filterList) {
                    ComponentProcess process = getComponentProcessFactory()
                            .getComponentProcessForNameByMetadata(component, componentProcessName);
                    // A null process means the component lacks the named process, so it gets no
                    // child execution.
                    if (process != null) {
                        components.add(component);
                    }
                }
            }
            finally {
                sess.setFlushMode(curMode);
            }
            
            List<Activity> children = getChildren();

            // Every component is run through the same single child activity, so any other child
            // count is treated as a configuration error.
            if (children.size() != 1) {
                throw new RuntimeException("Unexpected number of children for " + this + ": "
                        + children.size());
            }

            childActivity = children.get(0);
            
            //get the precondition properties
            PropertyContext context = getPropertyContextHelper().getPropertyContext(executionContext); 
            propertyHelper = new ActivityPropertyHelper(context, executionContext);

            // The precondition script sees the resolved values of the whole property context, not
            // only this activity's properties.
            Map<String, String> preconditionProperties = propertyHelper.getResolvedProperties(context
                    .getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
            
            needed = isNeeded(preconditionProperties);
            
            txman.commit();
        }
        finally {
            // The thread's user is cleared whether or not the block above succeeded.
            UserLookup.setUser(null);
            txman.forceEnd();
        }
        
        // Child contexts are created only after the transaction has ended, using values captured
        // inside it.
        if (needed) {
            
            // set up an execution context for each iteration
            Integer maxIterations = getMaxIterations(executionContext);
            // Unlike maxIterations, this value has no default; it is copied onto the child
            // activity as a string.
            Integer maxChildIterations = getMaxChildIterations(executionContext);
            
            List<ExecutionContext> childContexts = new ArrayList<ExecutionContext>();
            // One child context per qualifying component, in filtered order; each gets the
            // request, environment, component and agent pool values it needs.
            for (Component component : components) {
                ExecutionContext childContext =
                    executionContext.createChild(childActivity);

                // copy the parent runtime properties
                childContext.setRuntimeProperty("activity.app.request.id", 
                    executionContext.getRuntimeProperty("activity.app.request.id"));
                childContext.setRuntimeProperty("activity.application.environment.id",
                        environment.getId().toString());
                childContext.setRuntimeProperty("activity.component.id", 
                    component.getId().toString());
                childContext.setRuntimeProperty("activity.agent.pool.id", 
                        executionContext.getRuntimeProperty("activity.agent.pool.id"));
                childContext.setRuntimeProperty("activity.agent.pool.name", 
                        executionContext.getRuntimeProperty("activity.agent.pool.name"));
                
                // The resource tag is passed down only when one was configured.
                if (resourceTag != null) {
                    childContext.setRuntimeProperty("activity.tag.id", 
                            resourceTag.getId().toString());
                }

                // push the maxIterations property to be used by children
                childContext.getActivity().setProperty("maxIteration", 
                        String.valueOf(maxChildIterations));
                
                childContexts.add(childContext);
            }
            
            // With no components the activity closes itself and records the reason, while
            // startIterations is still called with the empty list.
            if (components.size() == 0) {
                executionContext.setRuntimeProperty("activity.not.needed", "noComponents");
                result = ExecutionStatus.CLOSED;
            }
            
            startIterations(childContexts, maxIterations);
        }
        else {
            // When the precondition returns false, no child contexts are created at all.
            executionContext.setRuntimeProperty("activity.not.needed", "precondition");
            result = ExecutionStatus.CLOSED;
        }
        return result;
    }
    
    @Override
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
    
    @Override
    public String getPreconditionScript() {
        String result = this.getProperty("preconditionScript");
        
        // An empty script is treated the same as having no script.
        if (result != null && result.length() == 0) {
            result = null;
        }
        
        return result;
    }
    
    // implementation of WithPrecondition
    
    @Override
    public boolean isNeeded(Map<String, String> properties) {
        // The script and the resolved properties are handed to a fresh PreconditionRuntime each
        // call; its evaluate result decides whether children run.
        PreconditionRuntime preconditionRuntime = 
                new PreconditionRuntime(getPreconditionScript(), properties);
        return preconditionRuntime.evaluate();
    }

    /**
     * Handle a fault caused by the execution of this activity.
     * 
     * @param executionContext The execution context for this activity.
     * @param fault The exception which was thrown.
     * @return The execution status.
     */
    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
                                       Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * Returns the list of components available to be serviced by
     *     this iterator
     */
    @Override
    public List<Component> getAvailableComponents(Application application) {
        // The list is computed once per instance and reused; later calls ignore the application
        // argument, and the field is transient, so it is rebuilt after deserialization.
        if (availableComponents == null) {
            List<Component> applicationComponents = application.getComponentList();
            Tag tag = getComponentTag();
            if (tag != null) {
                availableComponents = new ArrayList<Component>();
                // Here the result follows tag order, not application order; for example, tagged D,
                // B and application B, D give D, B.
                List<Component> taggedComponents = getComponentFactory().getComponentsForTag(tag, false);
                for (Component component : taggedComponents) {
                    if (applicationComponents.contains(component)) {
                        availableComponents.add(component);
                    }
                }
            } else {
                // Without a component tag, the application's own list is cached as is.
                availableComponents = applicationComponents;
            }
        }
        // A new list is returned each time, so callers can change it without touching the cache.
        return new ArrayList<Component>(availableComponents);
    }
    
    @Override
    public boolean canInformForMultipleComponents() {
        return true;
    }

    @Override
    protected Integer getMaxIterations(ExecutionContext exeCon) {
        // Falls back to 100 when the context does not supply "maxCompIteration".
        return getIntegerPropertyFromContext(exeCon, "maxCompIteration", 100);
    }

    protected Integer getMaxChildIterations(ExecutionContext executionContext) {
        return getIntegerPropertyFromContext(executionContext, "maxIteration");
    }


    
    /**
     * Returns the component process for the component.
     * @param  component The component
     * @return The component process
     */
    @Override
    public ComponentProcess getComponentProcessForComponent(Component component) {
        // The same lookup that execute uses to decide which components qualify.
        return getComponentProcessFactory().getComponentProcessForNameByMetadata(
                component, getComponentProcessName());
    }


    
    /**
     * Get the DeployRuntimeFactory.
     * 
     * @return The DeployRuntimeFactory.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    /**
     * Gets the Factory responsible for managing ComponentProcess objects.
     * 
     * @return The ComponentProcessFactory.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
