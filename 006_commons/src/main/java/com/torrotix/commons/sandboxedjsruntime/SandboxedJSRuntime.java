package com.torrotix.commons.sandboxedjsruntime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

/**
 * Runs JavaScript supplied by users with no access to Java beyond the objects handed to it.
 * The scope holds only the standard JavaScript objects (no {@code Packages}, {@code java} or
 * {@code importClass}), and scripts may use Java objects only of the classes of the context
 * objects and of strings, numbers and booleans; anything else, including {@code getClass()},
 * fails with an EvaluatorException.
 * <p>
 * Creating a runtime enters a Rhino context on the current thread; the same thread must call
 * {@link #exit()} when done, normally in a finally block.
 */
public class SandboxedJSRuntime {

    private static final Set<String> ALWAYS_VISIBLE = new HashSet<String>(Arrays.asList(
            String.class.getName(),
            Boolean.class.getName(),
            Character.class.getName(),
            Byte.class.getName(),
            Short.class.getName(),
            Integer.class.getName(),
            Long.class.getName(),
            Float.class.getName(),
            Double.class.getName()));

    private final Set<String> visibleClasses = new HashSet<String>(ALWAYS_VISIBLE);
    private final Context context;
    private final ScriptableObject scope;

    public SandboxedJSRuntime() {
        context = Context.enter();
        try {
            context.setClassShutter(new ClassShutter() {
                @Override
                public boolean visibleToScripts(String className) {
                    synchronized (visibleClasses) {
                        return visibleClasses.contains(className);
                    }
                }
            });
            WrapFactory wrapFactory = new WrapFactory();
            // Java strings, numbers and booleans come back as JavaScript values, so that
            // properties.get("a") === "b" works as a script writer expects.
            wrapFactory.setJavaPrimitiveWrap(false);
            context.setWrapFactory(wrapFactory);
            scope = context.initSafeStandardObjects();
        }
        catch (RuntimeException e) {
            Context.exit();
            throw e;
        }
    }

    /**
     * Makes the object available to scripts under the name, and lets scripts call the public
     * members of its class.
     */
    public void addContextObject(String name, Object value) {
        if (value != null) {
            synchronized (visibleClasses) {
                visibleClasses.add(value.getClass().getName());
            }
        }
        ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
    }

    /**
     * Runs the script and returns the value of its last statement: a Boolean, Number or String
     * for JavaScript primitives, the Java object itself for a wrapped Java object, null for
     * undefined or null.
     *
     * @param sourceName the name used for the script in error messages
     * @throws org.mozilla.javascript.EvaluatorException on syntax errors and denied Java access
     * @throws org.mozilla.javascript.EcmaError on errors the script raises while running
     */
    public Object evaluateString(String script, String sourceName) {
        Object result = context.evaluateString(scope, script, sourceName, 1, null);
        if (result instanceof Wrapper) {
            result = ((Wrapper) result).unwrap();
        }
        if (result instanceof Undefined) {
            result = null;
        }
        else if (result instanceof CharSequence) {
            result = result.toString();
        }
        return result;
    }

    /**
     * Leaves the Rhino context entered by the constructor.
     */
    public void exit() {
        Context.exit();
    }
}
