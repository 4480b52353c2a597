package com.torrotix.air.workflow;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One step of a workflow. An activity holds its definition: id, name, string properties (some of
 * them registered as secure) and child activities. Everything that belongs to one run of it lives
 * in the ExecutionContext the runtime passes to its methods, so one activity may run in many
 * contexts.
 * <p>
 * The runtime calls execute; it returns CLOSED when the step is done, or EXECUTING when it will be
 * closed later, by a continuation (continueAt) or by its context's closeActivity. An exception
 * from execute or from a continuation puts the context into FAULTING and calls handleFault; a
 * cancel puts it into CANCELING and calls cancel. A context closed while FAULTING ends FAULTED,
 * while CANCELING ends CANCELED, and otherwise SUCCEEDED. When a child context closes, the
 * parent's activity is told through childClosed.
 */
public abstract class Activity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The value getSafeProperties shows for a secure property. */
    private static final String SECURE_MASK = "****";

    private final UUID id;
    private String name;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final Set<String> securePropertyNames = new HashSet<String>();
    private final List<Activity> children = new ArrayList<Activity>();
    private Activity parentActivity;

    /**
     * For an activity restored with the id it was saved with; the name is set afterwards.
     */
    public Activity(UUID id) {
        this.id = id;
    }

    /**
     * For a new activity: it gets a new random id.
     */
    public Activity(String name) {
        this(UUID.randomUUID());
        this.name = name;
    }

    //**********************************************************************************************
    // Execution
    //**********************************************************************************************

    /**
     * Runs this activity in the given context.
     *
     * @return CLOSED when done, EXECUTING when the context is closed later
     */
    public abstract ExecutionStatus execute(ExecutionContext executionContext) throws Exception;

    /**
     * Called after execute or a continuation threw, with the context already FAULTING. Returning
     * CLOSED closes the context as FAULTED; EXECUTING leaves it to be closed later.
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return ExecutionStatus.CLOSED;
    }

    /**
     * Called when the run is cancelled, with the context already CANCELING. This cancels the
     * child contexts that are still running and returns CLOSED when none is left running, so the
     * context closes as CANCELED; otherwise it returns CANCELING and the context closes when
     * childClosed closes it.
     */
    protected ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {
        ExecutionStatus result = ExecutionStatus.CLOSED;
        for (ExecutionContext childContext : executionContext.getChildExecutionContexts()) {
            if (childContext.isRunning()) {
                childContext.cancelActivity();
            }
            if (childContext.isRunning()) {
                result = ExecutionStatus.CANCELING;
            }
        }
        return result;
    }

    /**
     * Called in the parent's context each time one of its child contexts has closed. An activity
     * that starts children decides here whether to start more or to close itself.
     */
    protected void childClosed(ExecutionContext myContext, ExecutionContext childExecutionContext) {
    }

    //**********************************************************************************************
    // Definition
    //**********************************************************************************************

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the value as stored: a secure value restored from storage is still encrypted
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        }
        else {
            properties.put(name, value);
        }
    }

    /**
     * @return the names in the order they were first set
     */
    public String[] getPropertyNames() {
        return properties.keySet().toArray(new String[properties.size()]);
    }

    /**
     * Marks the property as secure: it is stored encrypted and never shown.
     */
    public void registerSecureProperty(String name) {
        securePropertyNames.add(name);
    }

    public boolean isPropertySecure(String name) {
        return securePropertyNames.contains(name);
    }

    /**
     * @return a new map of the properties with secure values decrypted
     */
    public Map<String, String> getProperties() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String value = entry.getValue();
            if (isPropertySecure(entry.getKey())) {
                try {
                    value = CryptStringUtil.decrypt(value);
                }
                catch (GeneralSecurityException e) {
                    throw new RuntimeException("Unable to decrypt secure property " + entry.getKey()
                            + " of activity " + getName(), e);
                }
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /**
     * @return a new map of the properties as stored
     */
    public Map<String, String> getRawProperties() {
        return new LinkedHashMap<String, String>(properties);
    }

    /**
     * @return a new map of the properties with every secure value shown as "****"
     */
    public Map<String, String> getSafeProperties() {
        Map<String, String> result = new LinkedHashMap<String, String>(properties);
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (isPropertySecure(entry.getKey())) {
                entry.setValue(SECURE_MASK);
            }
        }
        return result;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * @return the children in the order they were added; the list cannot be changed
     */
    public List<Activity> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Adds the child at the end and makes this activity its parent.
     */
    public void addChild(Activity child) {
        children.add(child);
        child.setParentActivity(this);
    }

    /**
     * The children the activity runs. No activity can be disabled, so these are all the children.
     */
    protected List<Activity> getEnabledChildren() {
        return getChildren();
    }

    /**
     * @return the direct child with the given id, or null
     */
    protected Activity getChildActivity(UUID id) {
        for (Activity child : children) {
            if (child.getId().equals(id)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the first activity below this one, depth first, with the given id, or null
     */
    public Activity getDescendantWithId(UUID id) {
        for (Activity child : children) {
            if (child.getId().equals(id)) {
                return child;
            }
            Activity result = child.getDescendantWithId(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * @return the first activity below this one, depth first, with the given name, or null
     */
    public Activity getDescendantWithName(String name) {
        for (Activity child : children) {
            if (name.equals(child.getName())) {
                return child;
            }
            Activity result = child.getDescendantWithName(name);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * @return the activities below this one, depth first, that are instances of any of the
     *         classes
     */
    public List<Activity> getDescendantsWithClass(Class<?>... classes) {
        List<Activity> result = new ArrayList<Activity>();
        addDescendantsWithClass(classes, result);
        return result;
    }

    private void addDescendantsWithClass(Class<?>[] classes, List<Activity> result) {
        for (Activity child : children) {
            for (Class<?> clazz : classes) {
                if (clazz.isInstance(child)) {
                    result.add(child);
                    break;
                }
            }
            child.addDescendantsWithClass(classes, result);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + id + "]";
    }
}
