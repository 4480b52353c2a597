package com.torrotix.commons.util.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps result sets in proxies that restrict what their users may do.
 */
public class ResultSetProxyGenerator {

    /**
     * The ResultSet methods that move the cursor or close the result set.
     */
    private static final Set<String> MOVING_METHODS = new HashSet<String>(Arrays.asList(
            "next", "previous", "first", "last", "beforeFirst", "afterLast", "absolute", "relative",
            "moveToInsertRow", "moveToCurrentRow", "close"));

    /**
     * Returns a view of the result set that reads the current row but throws
     * UnsupportedOperationException from any method that moves the cursor or closes the result
     * set, so a reader cannot skip rows that its caller counts.
     */
    public static ResultSet nonMoving(final ResultSet rs) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (MOVING_METHODS.contains(method.getName())) {
                    throw new UnsupportedOperationException("ResultSet." + method.getName()
                        + "() is not allowed here");
                }
                try {
                    return method.invoke(rs, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };

        return (ResultSet) Proxy.newProxyInstance(ResultSetProxyGenerator.class.getClassLoader(),
            new Class<?>[] { ResultSet.class }, handler);
    }

    private ResultSetProxyGenerator() {
    }
}
