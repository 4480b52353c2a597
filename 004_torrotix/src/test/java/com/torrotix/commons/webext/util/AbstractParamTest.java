/*
 * Tests AbstractParam through NumberParam, a subclass whose parse counts its calls. The tests
 * check that the raw text is kept and parsing waits for getValue, that throwNotFoundException
 * inside parse reaches the caller as a 404 carrying its message, that any other failure also gives
 * a 404 whose body is "Invalid parameter: " plus the failure's message, and that a parsed value is
 * cached.
 */
package com.torrotix.commons.webext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.air.i18n.TranslatableException;

import javax.ws.rs.WebApplicationException;

import org.junit.Test;

/**
 * How a parameter that names nothing reaches the resource.
 */
public class AbstractParamTest {

    /**
     * Names an integer by its decimal text; "none" names nothing.
     */
    private static class NumberParam extends AbstractParam<Integer> {
        /**
         * Counts parse calls, so the tests can check when parsing happens and that it happens only
         * once.
         */
        int parses = 0;

        NumberParam(String param) {
            super(param);
        }

        @Override
        protected Integer parse(String param) throws Throwable {
            parses++;
            if ("none".equals(param)) {
                throwNotFoundException("No number for " + param);
            }
            // The test expects the %s format to be filled, giving "Negative number -3".
            if (param.startsWith("-")) {
                throw new TranslatableException("Negative number %s", param);
            }
            // For "x" this throws NumberFormatException, whose message "For input string: \"x\""
            // reaches the response body.
            return Integer.valueOf(param);
        }
    }

    @Test
    public void notFoundReachesTheResourceAs404WithItsMessage() {
        NumberParam param = new NumberParam("none");
        // resources may look at the text before resolving it
        assertEquals("none", param.getOriginalParam());
        // Zero parses after construction means parsing waits for the first getValue.
        assertEquals(0, param.parses);
        try {
            param.getValue();
            fail();
        }
        catch (WebApplicationException e) {
            assertEquals(404, e.getResponse().getStatus());
            assertEquals("No number for none", e.getResponse().getEntity());
        }
    }

    @Test
    public void otherFailuresBecomeInvalidParameter() {
        try {
            new NumberParam("-3").getValue();
            fail();
        }
        catch (WebApplicationException e) {
            // This failure is also reported as 404, with the prefixed message as the body.
            assertEquals(404, e.getResponse().getStatus());
            assertEquals("Invalid parameter: Negative number -3", e.getResponse().getEntity());
        }
        try {
            new NumberParam("x").getValue();
            fail();
        }
        catch (WebApplicationException e) {
            assertEquals("Invalid parameter: For input string: \"x\"", e.getResponse().getEntity());
        }
    }

    @Test
    public void valueIsLookedUpOnce() {
        NumberParam param = new NumberParam("7");
        assertEquals(Integer.valueOf(7), param.getValue());
        assertEquals(Integer.valueOf(7), param.getValue());
        // The second getValue returns the cached value without parsing again.
        assertEquals(1, param.parses);
    }
}
